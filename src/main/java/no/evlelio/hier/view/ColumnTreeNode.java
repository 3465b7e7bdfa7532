/*
 * The node contract that ColumnJTreeModel forwards child and leaf queries to.
 */
package no.evlelio.hier.view;

abstract class ColumnTreeNode {
	public abstract ColumnTreeNode getChild(int index);
	public abstract int getChildCount();
	public abstract boolean isLeaf();
}
