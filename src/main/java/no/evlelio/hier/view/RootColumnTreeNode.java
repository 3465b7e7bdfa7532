/*
 * The tree's root for one sheet. It is never a leaf and has one child per headered column of the
 * sheet.
 */
package no.evlelio.hier.view;

import no.evlelio.hier.model.WorkSheet;

class RootColumnTreeNode extends ColumnTreeNode {
	private WorkSheet sheet;

	public RootColumnTreeNode(WorkSheet sheet) {
		this.sheet = sheet;
	}
	
	@Override
	public String toString() {
		return sheet.getName();
	}
	
	@Override
	public ColumnTreeNode getChild(int index) {
		// Children share the sheet's shown tree, so toggling one of them changes that sheet's
		// column visibility.
		return new NonRootColumnTreeNode(new WorkSheet.OuterColCursor(sheet, new WorkSheet.ColumnTree(), index),sheet.getShown());
	}
	
	@Override
	public int getChildCount() {
		return sheet.visualHeaderedColCount(new WorkSheet.ColumnTree());
	}
	
	@Override
	public boolean isLeaf() {
		return false;
	}

    @Override
    public boolean equals(Object obj) {
    	// Comparing by sheet lets the fresh roots built for change events match the model's root.
    	if(obj instanceof RootColumnTreeNode) {
    		return sheet.equals(((RootColumnTreeNode)obj).sheet);
    	} else {
    		return false;
    	}
    }
    
    @Override
    public int hashCode() {
    	return sheet.hashCode();
    }
}
