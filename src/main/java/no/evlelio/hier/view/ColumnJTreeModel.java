/*
 * Adapts a WorkSheet to Swing's TreeModel, handing child and leaf queries to the node classes,
 * starting from a RootColumnTreeNode for the sheet. An Observer is registered on the sheet at
 * construction. Any sheet notification is relayed to every listener as a structure change of the
 * whole tree. The observer stays on the sheet until detach or finalize removes it.
 */
package no.evlelio.hier.view;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import no.evlelio.hier.model.Instrumentation;
import no.evlelio.hier.model.WorkSheet;

class ColumnJTreeModel implements TreeModel {
	private WorkSheet sheet;
	private RootColumnTreeNode root;
	private List<TreeModelListener> listeners = new ArrayList<TreeModelListener>();
	private Observer obs;
	
	public ColumnJTreeModel(WorkSheet sheet) {
		obs = new Observer() {
			public void update(Observable o, Object arg) {
				fireModelChange();		
			}
		};
		this.sheet = sheet;
		sheet.addObserver(obs);
		root = new RootColumnTreeNode(sheet);
	}

	public Object getRoot() {
		return root;
	}
	
	/**
	 * The observer is removed from the sheet when ColumnJTree replaces this model (detach), or
	 * when this model is finalized.
	 */
	@Override
	protected void finalize() throws Throwable {
		sheet.deleteObserver(obs);
		super.finalize();
	}
	
	void detach() {
		sheet.deleteObserver(obs);
	}
	
	public Object getChild(Object parent, int index) {
		return ((ColumnTreeNode)parent).getChild(index);
	}
	
	public int getChildCount(Object parent) {
		return ((ColumnTreeNode)parent).getChildCount();
	}

	public boolean isLeaf(Object node) {
		return ((ColumnTreeNode)node).isLeaf();
	}
	
	/**
	 * Edits are not written back through the model; the new value is only logged.
	 */
	public void valueForPathChanged(TreePath path, Object newValue) {
		Instrumentation.instrumentMessage("Column visibility changed: "+path.toString()+" = "+(newValue==null?"null":newValue.toString()));
	}
	
	/**
	 * Matches with equals, because nodes are built anew on each getChild call and are never the
	 * same instances. A child that is not found throws.
	 */
	public int getIndexOfChild(Object parent, Object child) {
		for(int i = 0; i < getChildCount(parent); ++i) {
			if(child.equals(getChild(parent, i))) {
				return i;
			}
		}
		throw new IllegalArgumentException();
	}
	
	private void fireModelChange() {
		for(TreeModelListener l : listeners) {
			// The path holds a freshly built root, which still equals the held root because
			// RootColumnTreeNode compares by sheet.
			l.treeStructureChanged(new TreeModelEvent(this, new TreePath(new RootColumnTreeNode(sheet))));
		}
	}
	
	public void addTreeModelListener(TreeModelListener l) {
		listeners.add(l);
	}
	
	public void removeTreeModelListener(TreeModelListener l) {
		listeners.remove(l);
	}
}
