/*
 * Shows a sheet's columns as a tree of checkboxes whose expansion follows column visibility.
 * setSheet detaches the old model and builds a new one for the sheet. It also registers a
 * listener, so every structure change reruns expansions over the whole tree from the root. The
 * model set in the constructor gets no such listener, so its changes trigger no re-expansion.
 */
package no.evlelio.hier.view;

import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import no.evlelio.hier.model.WorkSheet;

public class ColumnJTree extends JTree {
    public ColumnJTree() {
    	setModel(new ColumnJTreeModel(new WorkSheet()));
    	setCellRenderer(new ColumnJTreeRenderer());
    	setCellEditor(new ColumnJTreeEditor(this));
    	setEditable(true);
    }
    
    /**
     * Recurses depth-first. A shown column's subtree is handled before that column is expanded,
     * and a hidden column is collapsed without visiting its children. The root only recurses and
     * is never expanded or collapsed here.
     */
    private void expandAll(TreePath parent) {
    	ColumnTreeNode node = (ColumnTreeNode) parent.getLastPathComponent();
        if(node instanceof NonRootColumnTreeNode) {
        	if(((NonRootColumnTreeNode) node).isShown()) {
                for(int i = 0; i < node.getChildCount(); ++i) {
                    ColumnTreeNode n = node.getChild(i);
                    TreePath path = parent.pathByAddingChild(n);
                    expandAll(path);
                }
    			expandPath(parent);
        	} else {
        		collapsePath(parent);
        	}
        } else {
            for(int i = 0; i < node.getChildCount(); ++i) {
                ColumnTreeNode n = node.getChild(i);
                TreePath path = parent.pathByAddingChild(n);
                expandAll(path);
            }
        }
    }
    
    public void expansions() {
    	expandAll(new TreePath(getModel().getRoot()));
    }
    
    public void setSheet(WorkSheet sheet) {
    	// The old model stops observing its sheet, so the sheet no longer keeps it and its listener.
    	((ColumnJTreeModel) getModel()).detach();
    	setModel(new ColumnJTreeModel(sheet));
    	// Only treeStructureChanged does work, since ColumnJTreeModel fires no other event.
    	getModel().addTreeModelListener(new TreeModelListener() {
			public void treeNodesChanged(TreeModelEvent e) {}
			public void treeNodesRemoved(TreeModelEvent e) {}
			public void treeNodesInserted(TreeModelEvent e) {}
			public void treeStructureChanged(TreeModelEvent e) {
				expansions();
			}
    	});
    }
  }
