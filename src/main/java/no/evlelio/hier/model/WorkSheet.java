/*
 * A spreadsheet model in which each outer cell, keyed by a row handle and a column handle, holds a
 * list of inner values. Rows and columns are identified by handle objects kept in order lists, and
 * cursors begin from visible indices and resolve lazily to handles, appending rows or columns when
 * a write reaches past the end. ColumnTree records per-column hidden flags and nested child trees,
 * and a column's child tree is used when its nested values are rendered. Mutations go through
 * notifyChanges, and getReverseColumn finds or builds a Reference column that points back at
 * another sheet's column.
 */
package no.evlelio.hier.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import no.evlelio.hier.view.Main;

public class WorkSheet extends SerializableObservable {

	private Map<OuterCellHandle, OuterCell> cells = new HashMap<OuterCellHandle, OuterCell>();
	private List<OuterRowHandle> outerRowOrder = new ArrayList<OuterRowHandle>();
	private List<OuterColHandle> outerColOrder = new ArrayList<OuterColHandle>();
	private ColumnTree shown = new ColumnTree();
	
	
	/**
	 * setChanged runs at once, but notifyObservers is posted to the Swing event thread with
	 * invokeLater, so observers run afterwards on that thread rather than inside the mutating
	 * call.
	 */
	private void notifyChanges(String arg) {
		
		setChanged();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				notifyObservers(arg);
			}
		});
		
	}
	
	/**
	 * The root tree built by WorkSheet uses showAllDefault true, while children from getChild use
	 * false, so inside a child tree a column with no explicit flag is hidden exactly when its
	 * schema is a Reference.
	 */
	public static class ColumnTree {
		
		/**
		 * An explicit flag set through setHidden wins over both defaults; an unresolved cursor
		 * leaves a null handle, which is simply looked up as a missing key.
		 */
		public boolean isHidden(OuterColCursor c) {
			c.findOuterColHandle(false);
			if (isHidden.containsKey(c.outerColHandle)) {
				return isHidden.get(c.outerColHandle);
			} else if (showAllDefault) {
				return false;
			} else {
				return c.getOuterColumnSchema() instanceof ColumnSchema.Reference;
			}
		}
		
		private boolean isHidden(WorkSheet sheet, OuterColHandle h) {
			return isHidden(new OuterColCursor(sheet, h));
		}
		
		/**
		 * Resolution here expands, so flagging a column past the end first appends columns; the
		 * observer call then bubbles through parent trees up to the sheet.
		 */
		public void setHidden(OuterColCursor c, boolean v) {
			c.findOuterColHandle(true);
			this.isHidden.put(c.outerColHandle, v);
			if (observer != null) {
				observer.treeChanged();
			}
		}
		
		/**
		 * The forwarding observer reads this tree's observer field when it fires, not when it is
		 * created, so a child built before its parent is wired still reports changes later.
		 */
		public ColumnTree getChild(OuterColCursor c) {
			c.findOuterColHandle(true);
			ColumnTree ret = children.get(c.outerColHandle);
			if (ret == null) {
				ret = new ColumnTree(false);
				ret.setObserver(new ColumnTree.ColumnTreeObserver() {
					public void treeChanged() {
						if (observer != null) {
							observer.treeChanged();
						}
					}
				});
				children.put(c.outerColHandle, ret);
			}
			return ret;
		}
		
		private Map<OuterColHandle,ColumnTree> children = new HashMap<OuterColHandle, ColumnTree>();
		private Map<OuterColHandle,Boolean> isHidden = new HashMap<OuterColHandle, Boolean>();
		private boolean showAllDefault;
		
		public ColumnTree(boolean showAllDefaultIn) {
			showAllDefault = showAllDefaultIn;
		}
		
		public ColumnTree() {
			this(true);
		}
		
		public interface ColumnTreeObserver {
			void treeChanged();
		};
		
		private ColumnTreeObserver observer;
		/**
		 * Each tree accepts one observer; a second call throws, so a tree cannot be attached to
		 * two parents.
		 */
		private void setObserver(ColumnTreeObserver observer) {
			if (this.observer!=null) {
				throw new IllegalStateException("ColumnTreeObserver already set");
			}
			this.observer = observer;
		}
		
	};
	
	private Map<OuterColHandle, ColumnSchema> schema = new HashMap<OuterColHandle, ColumnSchema>();
	
	private void putSchema(OuterColHandle och, ColumnSchema cs) {
		schema.put(och, cs);
		notifyChanges("schemaChanged");
	}
	
	private String name = "";

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
		notifyChanges("nameChanged");
	}
	
	/**
	 * A cursor is built either from a visible index within a tree or, privately, from a handle;
	 * once resolved, the index and tree are cleared, so it keeps following the same column after
	 * reordering or visibility changes.
	 */
	public static class OuterColCursor {
		private WorkSheet sheet;
	   	private OuterColHandle outerColHandle;
	   	private Integer outerColNum;
		private ColumnTree locallyShown;
	   	private OuterColCursor(WorkSheet sheet, OuterColHandle handle) {
	   		this.sheet = sheet;
	   		outerColHandle = handle;
	   	}
	   	/**
	   	 * Resolution does not expand, so an index beyond the visible columns leaves the cursor
	   	 * unresolved until a writing call resolves it.
	   	 */
	   	public OuterColCursor(WorkSheet sheet, ColumnTree locallyShown, int outerColNum) {
	   		if (outerColNum<0) {
	   			throw new IndexOutOfBoundsException();
	   		}
	   		this.sheet = sheet;
	   		this.locallyShown = locallyShown;
	   		this.outerColNum = outerColNum;
	   		findOuterColHandle(false);
	   	}
	   	
	   	public void moveColumnToFront() {
	   		findOuterColHandle(false);
	   		sheet.outerColOrder.remove(outerColHandle);
	   		sheet.outerColOrder.add(0, outerColHandle);
	   		sheet.notifyChanges("outerColOrderChanged");
	   	}
	   	public void deleteColumn() {
	   		findOuterColHandle(false);
	   		sheet.outerColOrder.remove(outerColHandle);
	   		sheet.notifyChanges("outerColOrderChanged");
	   	}
	   	
	   	/**
	   	 * Counts visible columns under locallyShown until the requested index, e.g. order [A,B,C]
	   	 * with B hidden and index 1 yields C. If not found and expand is set, new DEFAULT columns
	   	 * are appended and each counts as visible: with 2 visible and index 4, three columns are
	   	 * added and the third becomes the handle.
	   	 */
	   	private void findOuterColHandle(boolean expand) {
	   		if (outerColNum==null) {
	   			return;
	   		}
	   		// Cleared first so that a failed non-expanding lookup leaves a null handle while
	   		// keeping the index for a later retry.
	   		outerColHandle = null;
	   		//bump to next real OuterCol
	   		int i=0;
			for (OuterColHandle c : sheet.outerColOrder) {
				if (!locallyShown.isHidden(sheet, c)) {
					if (i==outerColNum) {
						outerColHandle = c;
						outerColNum = null;
						locallyShown = null;
						return;
					} else {
						i++;
					}
					
				}
			}
	   		while (expand) {
	   			OuterColHandle nch = new OuterColHandle();
	   			sheet.outerColOrder.add(nch);
	   			sheet.putSchema(nch, ColumnSchema.DEFAULT);
	   			if (i==outerColNum) {
	   				outerColHandle = nch;
	   				outerColNum = null;
	   				locallyShown = null;
	   				return;
	   			} else {
	   				i++;
	   			}
	   		}
	   	}
	   	
	   	/**
	   	 * An unresolved cursor shifts its index by the difference in visible counts: index 5, 3
	   	 * visible under locallyShown and 4 under forShown gives 6. A resolved cursor counts
	   	 * visible columns before its handle and throws if the handle is no longer in the order.
	   	 */
	   	public int getOuterColNum(ColumnTree forShown){
	   		findOuterColHandle(false);
	   		if (outerColNum != null) {
	   			return outerColNum + (sheet.visualColCount(forShown) - sheet.visualColCount(locallyShown));
	   		}
	   		int i=0;
	   		for (OuterColHandle c : sheet.outerColOrder) {
	   			if (c==outerColHandle) {
	   				return i;
	   			}
	   			if (!forShown.isHidden(sheet, c)) {
		   			i++;
	   			}
	   		}
	   		throw new RuntimeException("Internal error");
	   	}
	   	
	   	public ColumnSchema getOuterColumnSchema() {
	   		findOuterColHandle(false);
	   		return outerColHandle==null?ColumnSchema.DEFAULT:sheet.schema.get(outerColHandle);
	   	}
	   	
	   	/**
	   	 * Expands so the column exists; putSchema already notifies "schemaChanged", and a second
	   	 * "outerColumnSchemaChanged" notice follows.
	   	 */
	   	public void setOuterColumnSchema(ColumnSchema ocs) {
	 		findOuterColHandle(true);
	 		sheet.putSchema(outerColHandle, ocs);
	   		sheet.notifyChanges("outerColumnSchemaChanged");
	   	}
	   	
	   	public WorkSheet getSheet() {
			return sheet;
		}
	   	/**
	   	 * The column name is the first inner value of outer row 0 in this column.
	   	 */
	   	public String getColumnName() {
	   		return new InnerCellCursor(
	   					new OuterCellCursor(this, new OuterRowCursor(sheet, 0))
	   					, 0).getInnerCellValue().toString();
	   	}

		/**
		 * Unresolved cursors are unequal to everything, including themselves, and hash to 0; after
		 * resolving they compare and hash by handle.
		 */
		public boolean equals(Object obj) {
			if (!(obj instanceof OuterColCursor)) {
				return false;
			}
			OuterColCursor other = (OuterColCursor)obj;
			findOuterColHandle(false);
			other.findOuterColHandle(false);
			if (outerColHandle==null || other.outerColHandle == null) {
				return false;
			}
			return outerColHandle.equals(other.outerColHandle);
		}
		
		public int hashCode() {
			findOuterColHandle(false);
			return outerColHandle==null?0:outerColHandle.hashCode();
		}
	}
	
	/**
	 * Rows have no hiding, so the index maps straight into outerRowOrder.
	 */
	public static class OuterRowCursor {
		private WorkSheet sheet;
	   	private Integer outerRowNum;
	   	private OuterRowHandle outerRowHandle;
	   	public OuterRowCursor(WorkSheet sheet, int outerRowNum) {
	   		if (outerRowNum<0) {
	   			throw new IndexOutOfBoundsException();
	   		}
	   		this.outerRowNum = outerRowNum;
	   		this.sheet = sheet;
	   		findOuterRowHandle(false);
	   	}
	   	
	   	/**
	   	 * Joins visible columns with " / " and a cell's inner rows with ", ", adding braces only
	   	 * for more than one, e.g. "a / {b, c}"; nested values are rendered with that column's
	   	 * child tree.
	   	 */
	   	public String stringRep(ColumnTree tree) {
	   		StringBuffer ret = new StringBuffer();
	   		boolean firstC = true;
	   		for (int i=0;i<sheet.visualColCount(tree);i++) {
	   			OuterColCursor col = new OuterColCursor(sheet, tree, i);
	   			OuterCellCursor occ = new OuterCellCursor(col, this);
	   			if (!firstC) {
	   				ret.append(" / ");
	   			}
	   			if (occ.nonEmptyInnerRowCount()>1) {
	   				ret.append("{");
	   			}
	   			boolean firstIR = true;
	   			for (int j = 0;j<occ.nonEmptyInnerRowCount();j++) {
	   				if (!firstIR) {
	   					ret.append(", ");
	   				}
	   				ret.append(new InnerCellCursor(occ, j).getInnerCellValue().stringRep(tree.getChild(col)));
	   				firstIR = false;
	   			}
	   			if (occ.nonEmptyInnerRowCount()>1) {
	   				ret.append("}");
	   			}
	   			firstC = false;
	   		}
	   		return ret.toString();
	   	}
	   	
	   	/**
	   	 * Expansion appends row handles until the index exists; unlike columns, adding rows sends
	   	 * no notification.
	   	 */
	   	private void findOuterRowHandle(boolean expand) {
	   		if (outerRowNum==null) {
	   			return;
	   		}
	   		outerRowHandle = null;
	   		while (sheet.outerRowOrder.size() <= outerRowNum) {
	   			if (!expand) {
	   				return;
	   			}
	   			sheet.outerRowOrder.add(new OuterRowHandle());
	   		}
	   		outerRowHandle = sheet.outerRowOrder.get(outerRowNum);
   			outerRowNum = null;
	   	}
	   	public int getOuterRowNum() {
	   		if (outerRowNum != null) {
	   			return outerRowNum;
	   		}
	   		int ret = sheet.outerRowOrder.indexOf(outerRowHandle); 
	   		if (ret < 0) {
	   			throw new RuntimeException("Internal error");
	   		} else {
	   			return ret;
	   		}
	   	}
	   	public WorkSheet getSheet() {
			return sheet;
		}
	};
	
	/**
	 * Non-static so setInner can call the owning sheet's notifyChanges.
	 */
	private class OuterCell {
		private List<InnerCellValue> inner = new ArrayList<InnerCellValue>();
		public InnerCellValue getInner(int innerRowNum) {
			if (innerRowNum >= inner.size()) {
				return new InnerCellValue.EmptyValue();
			}
			return inner.get(innerRowNum);
		}
		/**
		 * The slot is emptied before the old reference's target is cleared, so if the target holds
		 * a reference back to this slot, its own clearing finds EmptyValue here and stops instead
		 * of recursing.
		 */
		public void setInner(int innerRowNum, InnerCellValue newVal) {
			while (inner.size() <= innerRowNum) {
				inner.add(new InnerCellValue.EmptyValue());
			}
			InnerCellValue oldVal = getInner(innerRowNum);
			if (oldVal instanceof InnerCellValue.ReferenceValue) {
				this.inner.set(innerRowNum,
						new InnerCellValue.EmptyValue());
				((InnerCellValue.ReferenceValue) oldVal).getTarget().setInnerCellValue(
						new InnerCellValue.EmptyValue());
			}
			this.inner.set(innerRowNum, newVal);
			notifyChanges("InnerCellValueChanged");
		}
		/**
		 * Counts up to the last non-empty entry, so gaps count: [x, empty, y, empty] gives 3.
		 */
		public int nonEmptyInnerRowCount() {
			int lastNonEmpty = -1;
			for (int i=0;i<inner.size();i++) {
				if (!(inner.get(i) instanceof InnerCellValue.EmptyValue)) {
					lastNonEmpty = i;
				}
			}
			return lastNonEmpty+1;
		}
	};
	
	public static class OuterCellCursor {
		private OuterColCursor colCursor;
		private OuterRowCursor rowCursor;
		public OuterCellCursor(OuterColCursor colCursor, OuterRowCursor rowCursor) {
			this.colCursor = colCursor;
			this.rowCursor = rowCursor;
			if (colCursor.getSheet()!=rowCursor.getSheet()) {
				throw new IllegalArgumentException(
						"Can't intersect cursors from different sheets");
			}
		}
		/**
		 * A new OuterCellHandle is built on each call, so lookups in cells rely on equality of the
		 * row and column pair; null is returned when either side stays unresolved.
		 */
		private OuterCellHandle getOuterCellHandle(boolean expand) {
			colCursor.findOuterColHandle(expand);
			rowCursor.findOuterRowHandle(expand);
			if (rowCursor.outerRowHandle == null || colCursor.outerColHandle==null) {
				return null;
			}
			return new OuterCellHandle(rowCursor.outerRowHandle, colCursor.outerColHandle);
		}
		
		public int nonEmptyInnerRowCount() {
			OuterCellHandle och = getOuterCellHandle(false);
			if (och == null) {
				return 0;
			}
			OuterCell oc = getSheet().cells.get(och);
			if (oc == null) {
				return 0;
			}
			return oc.nonEmptyInnerRowCount();
		}
		
		public WorkSheet getSheet() {
			return colCursor.getSheet();
		}
		
		public OuterRowCursor getRowCursor() {
			return rowCursor;
		}
		public OuterColCursor getColCursor() {
			return colCursor;
		}
	};
	
	public static class InnerCellCursor {
		private OuterCellCursor outerCellCursor;
		private int innerRowNum;
		
		/**
		 * The column index is computed against a fresh root tree with no flags, so it counts all
		 * columns.
		 */
		public String toString() {
			return "ICC(or="+outerCellCursor.getRowCursor().getOuterRowNum()+",oc="+outerCellCursor.getColCursor().getOuterColNum(new ColumnTree())+",ir="+innerRowNum+")";
		}
		
		public InnerCellCursor(OuterCellCursor outerCellCursor, int innerRowNum) {
			if (innerRowNum<0) {
				throw new IndexOutOfBoundsException();
			}
			this.outerCellCursor = outerCellCursor;
			this.innerRowNum = innerRowNum;
		}
		/**
		 * Reads never expand or create cells; any missing piece reads as EmptyValue.
		 */
		public InnerCellValue getInnerCellValue() {
			OuterCellHandle och = outerCellCursor.getOuterCellHandle(false);
			if (och == null) {
				return new InnerCellValue.EmptyValue();
			}
			OuterCell oc = outerCellCursor.getSheet().cells.get(och);
			if (oc == null) {
				return new InnerCellValue.EmptyValue();
			}
			return oc.getInner(innerRowNum);
		}
		/**
		 * The log text is built before the write; resolving with expansion creates the row, column
		 * and OuterCell on demand, and the second getOuterCellHandle call yields an equal handle
		 * because both cursors are already resolved.
		 */
		public void setInnerCellValue(InnerCellValue v) {
			if (!Main.inUpdateEditFieldPanel) {
				Instrumentation.instrumentMessage("setInnerCellValue(\""+
						v.stringRep(getCellCursor().getSheet().getShown().getChild(getCellCursor().getColCursor()))+
						"\") on "+toString()+" in "+getCellCursor().getSheet().getName());
			}
			OuterCell oc = outerCellCursor.getSheet().cells.get(
					outerCellCursor.getOuterCellHandle(true));
			if (oc == null) {
				oc = outerCellCursor.getSheet().new OuterCell();
				outerCellCursor.getSheet().cells.put(
						outerCellCursor.getOuterCellHandle(true), oc);
			}
			oc.setInner(innerRowNum, v);
		}
		public OuterCellCursor getCellCursor() {
			return outerCellCursor;
		}
		public int getInnerRowNum() {
			return innerRowNum;
		}
	};

	
	/**
	 * Wires the root tree so any hidden-flag change anywhere in it reaches observers as
	 * "treeChanged".
	 */
	public WorkSheet() {
		shown.setObserver(new ColumnTree.ColumnTreeObserver() {
			
			public void treeChanged() {
				notifyChanges("treeChanged");		
			}
		});
	}

	
	public int visualRowCount() {
		return outerRowOrder.size();
	}
	
	public ColumnTree getShown() {
		return shown;
	}
	
	public int visualColCount(ColumnTree locallyShown) {
		int i=0;
		for (OuterColHandle och : outerColOrder) {
			if (!locallyShown.isHidden(this, och)) {
				i++;
			}
		}
		return i;
	}
	
	/**
	 * One past the last visible column with a non-blank name, so names ["a","","b",""] give 3.
	 */
	public int visualHeaderedColCount(ColumnTree locallyShown) {
		int lastHeadered = -1;
		for (int i=0;i<visualColCount(locallyShown);i++) {
			if (!new OuterColCursor(this, locallyShown, i).getColumnName().equals("")) {
				lastHeadered = i;
			}
		}
		return lastHeadered+1;
	}
	
	/**
	 * A fresh root tree shows every column, so the scan covers the whole sheet and matches a
	 * Reference whose target equals fromColumn by handle.
	 */
	public OuterColCursor getReverseColumn(
			OuterColCursor fromColumn) {
		//find reverse column
		//if no reverse column exists, create one
		OuterColCursor targetCol = null;
		ColumnTree allCols = new ColumnTree();
		int i;
		for (i=0;i<visualColCount(allCols);i++) {
			 OuterColCursor otherCol = new OuterColCursor(this, allCols, i);
			ColumnSchema otherColSchema = otherCol.getOuterColumnSchema();
			if (otherColSchema instanceof ColumnSchema.Reference) {
				if ( ((ColumnSchema.Reference)otherColSchema).getReferenceTarget().equals(fromColumn)) {
					targetCol = otherCol;
					break;
				}
			}				
		}
		// If no match, i equals the column count, so the cursor is one past the end and
		// setOuterColumnSchema appends exactly one column, taking its width from DEFAULT.
		if (targetCol==null) {
			//no reverse column, we now have i equal to its hypothetical position
			 targetCol = new OuterColCursor(this, allCols, i);
			targetCol.setOuterColumnSchema(new ColumnSchema.Reference(
					targetCol.getOuterColumnSchema().getWidth(), 
					true, 
					fromColumn));
			// For example a sheet "People" and column "Owner" give: People (via "Owner").
			String reverseName = fromColumn.getSheet().getName()+" (via \""+fromColumn.getColumnName()+"\")";
			new InnerCellCursor(
					new OuterCellCursor(targetCol, new OuterRowCursor(this, 0)), 0)
					.setInnerCellValue(new InnerCellValue.PrimitiveValue(reverseName));
			// Each side hides the other in its child tree, so when a column's nested values are
			// rendered through that child tree, the column pointing back is left out.
			fromColumn.getSheet().getShown().getChild(fromColumn).setHidden(targetCol, true);
			getShown().getChild(targetCol).setHidden(fromColumn, true);
		}
		return targetCol;
	}
	

	

};
