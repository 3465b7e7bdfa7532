package no.evlelio.hier.model;

public abstract class InnerCellValue
{
	public String toString() { return ""; }

	public abstract String stringRep(WorkSheet.ColumnTree locallyShown);
	public static class ReferenceValue extends InnerCellValue
	{
		private WorkSheet.InnerCellCursor target;
		/**
		 * The old value is cleared first. If fromInnerCell sits in the target's reverse column, it
		 * then counts as empty while the search for a slot runs.
		 */
		public static void setReference(WorkSheet.InnerCellCursor fromInnerCell, WorkSheet.OuterRowCursor toRow)
		{
			// Make fromInnerCell refer to toRow, with a back-reference stored in toRow.
			
			fromInnerCell.setInnerCellValue(new EmptyValue());
			
			// Find a location for the back-reference: the first empty inner cell,
			// or the slot right after the non-empty ones.
			WorkSheet.OuterCellCursor toOuterCell = new WorkSheet.OuterCellCursor(toRow.getSheet().getReverseColumn(fromInnerCell.getCellCursor().getColCursor()), toRow);
			int i;
			for(i = 0; i < toOuterCell.nonEmptyInnerRowCount(); i++)
			{
				// this loop searches for an empty inner cell in toOuterCell. It counts
				// up untill it either finds an empty cell or reaches the maximum of
				// the length of non-empty cells in toOuterCell.
				WorkSheet.InnerCellCursor candidate = new WorkSheet.InnerCellCursor(toOuterCell, i);
				if(candidate.getInnerCellValue() instanceof EmptyValue)
				{
					// we found it!
					break;
				}
			}
			// If no empty cell was found, i equals nonEmptyInnerRowCount(), so the back-reference
			// goes into the slot just after the last non-empty one.
			WorkSheet.InnerCellCursor toInnerCell = new WorkSheet.InnerCellCursor(toOuterCell, i);
			ReferenceValue forwardReference = new ReferenceValue(toInnerCell);
			ReferenceValue reverseReference = new ReferenceValue(fromInnerCell);
			fromInnerCell.setInnerCellValue(forwardReference);
			toInnerCell.setInnerCellValue(reverseReference);
		}
		private ReferenceValue(WorkSheet.InnerCellCursor target)
		{
			this.target = target;
		}
		public WorkSheet.InnerCellCursor getTarget() { return target; }
		@Override
		public String stringRep(WorkSheet.ColumnTree locallyShown) { return target.getCellCursor().getRowCursor().stringRep(locallyShown); }
	}
	public static class PrimitiveValue extends InnerCellValue
	{
		private String contents;

		public PrimitiveValue(String contents)
		{
			this.contents = contents;
		}
		public String getContents() { return contents; }
		@Override
		public String toString() { return getContents(); }
		@Override
		public boolean equals(Object obj)
		{
			if(!(obj instanceof PrimitiveValue))
				return false;
			// Equality and hashCode both depend on contents alone. A null contents throws here.
			return contents.equals(((PrimitiveValue)obj).contents);
		}
		@Override
		public int hashCode() { return contents.hashCode(); }
		@Override
		public String stringRep(WorkSheet.ColumnTree locallyShown) { return contents; }
	}
	public static class EmptyValue extends InnerCellValue
	{
		@Override
		public String stringRep(WorkSheet.ColumnTree locallyShown) { return ""; }
	}
}
