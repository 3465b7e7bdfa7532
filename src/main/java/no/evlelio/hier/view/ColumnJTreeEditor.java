package no.evlelio.hier.view;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreePath;

/**
 * Edits a column node of the Show/Hide Columns tree with the renderer's own check box: a single
 * click ticks or unticks it, shows or hides the column and ends the edit. The root is not
 * editable.
 */
class ColumnJTreeEditor extends AbstractCellEditor implements TreeCellEditor {
	private JTree tree;
	private JCheckBox box;
	private NonRootColumnTreeNode node;

	public ColumnJTreeEditor(JTree tree) {
		this.tree = tree;
		// The renderer must be a ColumnJTreeRenderer and must be set before this editor is built,
		// as ColumnJTree does. Otherwise the cast fails.
		box = ((ColumnJTreeRenderer) tree.getCellRenderer()).getNonRootRenderer();
		// The box only receives clicks while it is the editing component, so this listener acts
		// on the node being edited.
		box.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// node is the one passed to the latest getTreeCellEditorComponent call.
				node.setShown(box.isSelected());
				stopCellEditing();
			}
		});
	}

	public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {
		// The cast holds because isCellEditable only starts edits on NonRootColumnTreeNode values.
		node = (NonRootColumnTreeNode) value;
		// The renderer sets the box's text, tick and colours for this node.
		return tree.getCellRenderer().getTreeCellRendererComponent(tree, value, isSelected, expanded, leaf, row, true);
	}

	public Object getCellEditorValue() {
		// This returns a Boolean holding the box's tick state.
		return box.isSelected();
	}

	@Override
	public boolean isCellEditable(EventObject e) {
		// Keyboard starts and double clicks are refused, so only a single mouse click on a column
		// node opens the editor.
		if (!(e instanceof MouseEvent) || ((MouseEvent) e).getClickCount() != 1) {
			return false;
		}
		TreePath path = tree.getPathForLocation(((MouseEvent) e).getX(), ((MouseEvent) e).getY());
		return path != null && path.getLastPathComponent() instanceof NonRootColumnTreeNode;
	}
}
