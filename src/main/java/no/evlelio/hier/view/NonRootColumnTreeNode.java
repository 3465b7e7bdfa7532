/*
 * A column node that pairs a column cursor with the ColumnTree recording its visibility. A column
 * whose schema is a Reference has one child per headered column of the target sheet. Any other
 * column is a leaf with no children.
 */
package no.evlelio.hier.view;

import no.evlelio.hier.model.ColumnSchema;
import no.evlelio.hier.model.WorkSheet;

class NonRootColumnTreeNode extends ColumnTreeNode {
	private WorkSheet.OuterColCursor col;
	private WorkSheet.ColumnTree tree;
	
	public NonRootColumnTreeNode(WorkSheet.OuterColCursor col, WorkSheet.ColumnTree tree) {
		this.col = col;
		this.tree  = tree;
	}
	
	@Override
	public String toString() {
		return col.getColumnName();
	}
	
	public boolean isShown() {
		return !tree.isHidden(col);
	}
	
	public void setShown(boolean shown) {
		tree.setHidden(col, !shown);
	}
	    
	@Override
	public ColumnTreeNode getChild(int index) {
		if(col.getOuterColumnSchema() instanceof ColumnSchema.Reference) {
			ColumnSchema.Reference ref = (ColumnSchema.Reference)col.getOuterColumnSchema();
			WorkSheet.OuterColCursor newCol = new WorkSheet.OuterColCursor
				(ref.getReferenceTarget().getSheet(), new WorkSheet.ColumnTree(), index);
			// The child's visibility is looked up in tree.getChild(col), so a column reached
			// through different references keeps separate shown states.
			return new NonRootColumnTreeNode(newCol, tree.getChild(col));
		} else {
			// Callers must check isLeaf first, because asking a leaf for a child throws.
			throw new IllegalArgumentException();
		}
	}
	
	@Override
	public int getChildCount() {
		if(col.getOuterColumnSchema() instanceof ColumnSchema.Reference) {
			return ((ColumnSchema.Reference)col.getOuterColumnSchema()).getReferenceTarget().getSheet().visualHeaderedColCount(new WorkSheet.ColumnTree());
		} else {
			return 0;
		}
	}
			
	@Override
	public boolean isLeaf() {
		return !(col.getOuterColumnSchema() instanceof ColumnSchema.Reference);
	}
	
    @Override
    public boolean equals(Object obj) {
    	if(obj instanceof NonRootColumnTreeNode) {
    		return tree == ((NonRootColumnTreeNode)obj).tree && col.equals(((NonRootColumnTreeNode)obj).col);
    	} else {
    		return false;
    	}
    }
    
    @Override
    public int hashCode() {
    	// Hashes only the tree. This stays consistent with equals, which also requires the very
    	// same tree instance.
    	return tree.hashCode();
    }
}
