/*
 * Draws a hierarchical worksheet with Java2D and records where each column and top-level inner
 * cell landed, so mouse positions can be mapped back to cells. paintComponent paints the header
 * row and then rows starting after rowOffset, paintRow lays out columns from colOffset,
 * paintOuterCell chooses between a single inner cell and a boxed list, and paintInnerCell draws
 * text or recurses into paintRow for reference values using the child column tree. Painting shares
 * state across these calls: cellPositions is rebuilt on every paint, and the cursor fields are set
 * by the inner cell matching the selection and drawn only after all rows. Changes in header height
 * or in visible row or column counts are reported through viewPortChanged, and model notifications
 * queue a repaint and forward schema or tree changes as columnSchemaChanged.
 */
package no.evlelio.hier.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Observable;
import java.util.Observer;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import no.evlelio.hier.model.ColumnSchema;
import no.evlelio.hier.model.ColumnSchema.Reference;
import no.evlelio.hier.model.InnerCellValue;
import no.evlelio.hier.model.InnerCellValue.EmptyValue;
import no.evlelio.hier.model.InnerCellValue.PrimitiveValue;
import no.evlelio.hier.model.InnerCellValue.ReferenceValue;
import no.evlelio.hier.model.Instrumentation;
import no.evlelio.hier.model.WorkSheet;
import no.evlelio.hier.model.WorkSheet.ColumnTree;
import no.evlelio.hier.model.WorkSheet.InnerCellCursor;
import no.evlelio.hier.model.WorkSheet.OuterCellCursor;
import no.evlelio.hier.model.WorkSheet.OuterColCursor;
import no.evlelio.hier.model.WorkSheet.OuterRowCursor;
import no.evlelio.hier.view.events.WorkSheetViewEvent;
import no.evlelio.hier.view.events.WorkSheetViewListener;

/**
 * Draws a worksheet onto the screen. The UI is drawn via Graphics2D's and
 * there is no implementation of the Swing look & feel. Each such Graphics2D
 * object is translated to a cell start position, so the drawing code
 * generally assumes that it has the whole view port available.
 */
public class WorkSheetView extends JComponent {
    private WorkSheet model;
    /**
     * Starts on column 0, row 0, inner row 0; painting matches cells against it by outer column
     * number, row number and inner row number, not by object identity.
     */
    private WorkSheet.InnerCellCursor selected;
    /**
     * Counts every row painted in the last paint, including the header row and a partially visible
     * last row.
     */
    private int rowsShown = 0;
    /**
     * Counts the columns from colOffset whose start lies left of the component width in the last
     * paint.
     */
    private int colsShown = 0;

    /**
     * Reset to null at the start of each paint and set by paintInnerCell for the selected cell; an
     * unboxed cell sets height 0, which the top-level paintRow replaces with the row height.
     */
    private Rectangle2D  cursorShape;
    /**
     * A copy of the selected cell's graphics, so the cursor is drawn later in that cell's
     * coordinates, on top of all content.
     */
    private Graphics2D   cursorGraphics;
    /**
     * Non-null only when the selected cell sits in a Reference column below the header row; it is
     * read only when cursorShape is set.
     */
    private Graphics2D   popupGraphics;
    /**
     * Clamped to zero or more by setViewOffset; at top level, columns before this index are
     * painted into a zero-width clip.
     */
    private int colOffset = 0;
    /**
     * After the header row the loop jumps to this index and then increments, so rowOffset 0 shows
     * data from row 1 and rowOffset 5 from row 6.
     */
    private int rowOffset = 0;
    
    /**
     * The y just below the header separator; widthAdjuster accepts only points above it.
     */
    private double headerHeight = 0.0;
    
    /**
     * Replaced on every paint, so lookups always reflect the most recent layout.
     */
    private CellPositions cellPositions = new CellPositions();
    
    // the amount of vertical translation happening in 
    // this component (as opposed to deeper down the architecture)
    private double offsetYHack = 0.0;

    /**
     * Rendered through popupRenderer rather than added as a child, so it is only stamped onto the
     * painted image below the selected reference cell.
     */
    private JLabel popupLabel;
    private CellRendererPane popupRenderer = new CellRendererPane();
    
    /**
     * Layout from the latest paint; both lookups scan entries in insertion order and rely on that
     * order being ascending by position.
     */
    private class CellPositions {
        /**
         * A LinkedHashMap keeps column starts left to right in paint order, which the linear scans
         * depend on.
         */
        private Map<Integer, Double> colStartXPositions = 
            new LinkedHashMap<Integer, Double>();
        /**
         * Per column number, inner cells with their start y, appended in paint order, so y ascends
         * within each list.
         */
        private Map<Integer, List<Entry<WorkSheet.InnerCellCursor, Double>>> perColPositions =
            new HashMap<Integer, List<Entry<WorkSheet.InnerCellCursor, Double>>>();
        
        /**
         * Column number is taken relative to the sheet's shown tree, matching the keys used by
         * colStartsAt.
         */
        public void cellStartsAt(InnerCellCursor c, double posY) {
            int colNum = c.getCellCursor().getColCursor().
                    getOuterColNum(c.getCellCursor().getSheet().getShown());
            List<Entry<InnerCellCursor, Double>> rowStartYPositions = 
                perColPositions.get(colNum);
            if (rowStartYPositions == null) {
                rowStartYPositions = new ArrayList<Entry<InnerCellCursor, Double>>();
                perColPositions.put(colNum, rowStartYPositions);
            }
            rowStartYPositions.add(new SimpleEntry<InnerCellCursor, Double>(c, posY));
        }
        
        public void colStartsAt(int colNum, double posX) {
            colStartXPositions.put(colNum, posX);
        }
        
        /**
         * Picks the last column starting at or left of x, then the last cell in it starting at or
         * above y; with starts 10 and 110, x = 50 selects the column at 10, and points past the
         * last start map to the last one.
         */
        public InnerCellCursor lookupCell(int x, int y) {
            Integer colNo = null;
            for (Entry<Integer, Double> ent: colStartXPositions.entrySet()) {
                // Strict comparison means a point exactly on a start belongs to that column.
                if (ent.getValue() > x)
                    break;
                colNo = ent.getKey();
            }
            // A partial repaint records column starts up to the full width but cells only inside
            // its clip, so a column can have a start and no cells.
            if (colNo == null || perColPositions.get(colNo) == null)
                return null;
            
            // Stays null when y is above the first recorded cell of the column.
            InnerCellCursor ret = null;
            for (Entry<InnerCellCursor, Double> ent: perColPositions.get(colNo)) {
                if (ent.getValue() > y) 
                    break;
                ret = ent.getKey();
            }
            
            return ret;
        }
        
        /**
         * Returns the column to the left of a separator within sepDragRadius of x, since col lags
         * one entry behind; a hit on the first start returns null because no column precedes it.
         */
        public OuterColCursor widthAdjuster(int x) {
            OuterColCursor col = null;
            for (Entry<Integer, Double> ent: colStartXPositions.entrySet()) {
                if (ent.getValue() <= x+StyleConstants.sepDragRadius && ent.getValue() >= x-StyleConstants.sepDragRadius)
                    return col;
                // Built against the model's shown tree from the map key.
                col = new OuterColCursor(model, model.getShown(), ent.getKey());
            }
            return null;
        }
    }
    
    /**
     * Look up what cell (inner or top-level) is at a given location.
     * @param x the x position, in graphics coordinates
     * @param y the y position, in graphics coordinates
     * @return the inner cell at this location or null
     */
    public WorkSheet.InnerCellCursor lookupLocation(int x, int y) {
        // Answers from the positions of the last paint, so it reflects what is on screen, not
        // model changes since then.
        return cellPositions.lookupCell(x, y);
    }
    
    /**
     * Look up what column width should be adjusted if the user clicks at
     * a specified point.
     * @param x the x position, in graphics coordinates
     * @param y the y position, in graphics coordinates
     * @return the column whose width can be adjusted or null
     */
    public WorkSheet.OuterColCursor widthAdjuster(int x, int y) {
        // Only the header band allows width dragging.
        if (y >= getHeaderHeight())
            return null;
        
        return cellPositions.widthAdjuster(x);
    }
    
    public int getColsShown() {
		return colsShown;
	}
    
    public int getRowsShown() {
		return rowsShown;
	}
    
    public int getColOffset() {
    	return colOffset;
    }
    
    public int getRowOffset() {
    	return rowOffset;
    }
    
    public double getHeaderHeight() {
    	return headerHeight;
    }
    
    /**
     * Negative offsets are clamped; the repaint recomputes rows and columns shown and may fire
     * viewPortChanged.
     */
    public void setViewOffset(int colOffset, int rowOffset) {
    	this.colOffset = Math.max(0, colOffset);
    	this.rowOffset = Math.max(0, rowOffset);
    	repaint();
    }
    
    /**
     * Builds the popup label, puts the selection on the header cell of column 0 and listens to the
     * model; the controller created last is passed this view and is not kept in a field.
     */
    public WorkSheetView(WorkSheet model, final WorkBookView bookView) {
        this.model = model;
        popupLabel = new JLabel();
        popupLabel.setBorder(new LineBorder(Color.BLACK, 1));
        popupLabel.setOpaque(true);
        popupLabel.setBackground(StyleConstants.popupBackground);
        popupLabel.setText("<html>Select an item from the \"Cell Contents\" drop-down list above,<br>or press Ctrl+Space to jump to this item<br></html>");

        selected = new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(new WorkSheet.OuterColCursor(model,  model.getShown(), 0), new WorkSheet.OuterRowCursor(model, 0)), 0);
        // Called on the model's notifying thread: the repaint is queued on the event thread, but
        // fireColumnSchemaChanged runs directly on the caller's thread.
        model.addObserver(new Observer() {
            public void update(Observable o, Object arg) {
            	SwingUtilities.invokeLater(new Runnable() {
            		public void run() {
            			repaint();
            		}
            	});

            	// fire events to update column schema in editor
                if (arg.equals("schemaChanged") || arg.equals("treeChanged")) {
                	fireColumnSchemaChanged();
                }
            }
        });
        // Focusable so keyboard input reaches the view.
        setFocusable(true);
        new WorkSheetController(this, bookView);
    }
    
    public WorkSheet getModel() {
        return model;
    }
    
    public void addWorkSheetViewListener(WorkSheetViewListener l) {
    	// Uses the EventListenerList inherited from JComponent.
    	listenerList.add(WorkSheetViewListener.class, l);
    }
    
    public void removeWorkSheetViewListener(WorkSheetViewListener l) {
    	listenerList.remove(WorkSheetViewListener.class, l);
    }

	/**
	 * The listener list holds class/listener pairs, so walking from the end in steps of two
	 * notifies listeners in reverse registration order, each with its own event object.
	 */
	private void fireSelectionChanged() {
    	Object[] listeners = listenerList.getListenerList();
    	for (int i = listeners.length - 2; i >= 0; i -=2) {
    	    if (listeners[i]==WorkSheetViewListener.class) {
    	    	WorkSheetViewEvent selectionEvent = new WorkSheetViewEvent(this);
    	    	((WorkSheetViewListener)listeners[i+1]).selectionChanged(selectionEvent);        
    	    }
    	}
    }

	private void fireViewPortChanged() {
    	Object[] listeners = listenerList.getListenerList();
    	for (int i = listeners.length - 2; i >= 0; i -=2) {
    	    if (listeners[i]==WorkSheetViewListener.class) {
    	    	WorkSheetViewEvent event = new WorkSheetViewEvent(this);
    	    	((WorkSheetViewListener)listeners[i+1]).viewPortChanged(event);        
    	    }
    	}
    }

	protected void fireFocusEditPanel() {
    	Object[] listeners = listenerList.getListenerList();
    	for (int i = listeners.length - 2; i >= 0; i -=2) {
    	    if (listeners[i]==WorkSheetViewListener.class) {
    	    	WorkSheetViewEvent event = new WorkSheetViewEvent(this);
    	    	((WorkSheetViewListener)listeners[i+1]).focusEditPanel(event);        
    	    }
    	}  	
    }

    /**
     * Same as the overload above but also passes on the key event that triggered the focus change.
     */
    protected void fireFocusEditPanel(KeyEvent e) {
    	Object[] listeners = listenerList.getListenerList();
    	for (int i = listeners.length - 2; i >= 0; i -=2) {
    	    if (listeners[i]==WorkSheetViewListener.class) {
    	    	WorkSheetViewEvent event = new WorkSheetViewEvent(this);
    	    	((WorkSheetViewListener)listeners[i+1]).focusEditPanel(event, e);        
    	    }
    	}  	
    }
    
    protected void fireColumnSchemaChanged() {
    	Object[] listeners = listenerList.getListenerList();
    	for (int i = listeners.length - 2; i >= 0; i -=2) {
    	    if (listeners[i]==WorkSheetViewListener.class) {
    	    	WorkSheetViewEvent event = new WorkSheetViewEvent(this);
    	    	((WorkSheetViewListener)listeners[i+1]).columnSchemaChanged(event);        
    	    }
    	}    	
    }

    public WorkSheet.InnerCellCursor getSelected() {
        return selected;
    }

    public void setSelected(final WorkSheet.InnerCellCursor cellCursor) {
    	// Logs before the sheet check, so rejected cursors are logged too; toString on a null
    	// cursor throws here.
    	Instrumentation.instrumentMessage("Moving cursor to " + cellCursor.toString() + " in sheet " + getModel().getName());
    	// Sheets are compared by identity; a cursor into any other worksheet is rejected.
    	if (cellCursor.getCellCursor().getSheet() != model)
            throw new IllegalArgumentException("Can't set selection to cursor in other worksheet");
        // Repaint is requested before listeners hear of the change, so they read the new selection
        // from getSelected.
        selected = cellCursor;        
        repaint();
        fireSelectionChanged();
    }

    protected void paintComponent(Graphics go) {
    	// Each pass rebuilds cell positions, paints rows top-down until the height is filled,
    	// draws the cursor and popup over them, then records column starts and reports any
    	// viewport change.
    	Graphics2D g = (Graphics2D)go;
        Map<Object, Object> hints = new HashMap<Object, Object>();
        hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.addRenderingHints(hints);
        
        // A fresh map stops positions from an earlier paint from answering lookups.
        cellPositions = new CellPositions();
        
        g.setColor(getBackground());
        g.fill(new Rectangle2D.Double(0, 0, getWidth(), getHeight()));
        cursorShape = null;
        // The incoming transform's y translation is subtracted from recorded cell positions so
        // they are in component coordinates.
        offsetYHack = g.getTransform().getTranslateY();
        int newRowsShown = 0;
        double curY = 0.0;
        
        for (int i = 0; curY < getHeight(); ) {
            double rowHeight = paintRow(translate(g, StyleConstants.leftMargin, curY), new OuterRowCursor(model, i), model.getShown(), true);
            rowHeight = Math.max(rowHeight, StyleConstants.emptyCellHeight); // don't let empty rows go below 16 pixels
            
            curY += rowHeight;
            // The header row is followed by a separator band; headerHeight and viewPortChanged
            // change only when the total differs, avoiding an event on every paint.
            if (i == 0) {
                g.setColor(StyleConstants.headerSepColor);
                // Separators span to the clip's right edge rather than the component width.
                g.fill(new Rectangle2D.Double(0, curY, g.getClipBounds().getMaxX(), StyleConstants.headerSepThickness));
                curY += StyleConstants.headerSepThickness;
                if (curY != headerHeight) {
                	this.headerHeight = curY;
                	fireViewPortChanged();
                }
                i = rowOffset;
            }
            else {
                g.setColor(StyleConstants.outerRowSepColor);                
                g.draw(new Line2D.Double(0, curY, g.getClipBounds().getMaxX(), curY));
                curY += 1;
            }
            // Counts header and data rows alike.
            newRowsShown++;
            i++;
        }
        
        // Drawn after every row so content cannot cover it; in XOR mode with black, drawing white
        // swaps those two colors and leaves a visible outline on either.
        if (cursorShape != null) {
            cursorGraphics.setXORMode(Color.BLACK);
            cursorGraphics.setColor(Color.WHITE);
            cursorGraphics.setStroke(new BasicStroke(3));
            cursorGraphics.draw(cursorShape);
            
            if (popupGraphics != null) {
                Dimension labelSize = popupLabel.getPreferredSize();
                // The popup sits 130 pixels right and 7 pixels below the cursor's height, in the
                // selected cell's coordinates.
                popupRenderer.paintComponent(popupGraphics, popupLabel, this, 130, 7+(int)(cursorShape.getHeight()), labelSize.width, labelSize.height);
            }
        }
        
        int newColsShown = 0;
        // Column starts cover the full width regardless of the clip, advancing by width plus the
        // 1-pixel separator as paintRow does; with leftMargin 4 and widths 100, starts are 4, 105,
        // 206.
        double curX = StyleConstants.leftMargin;
        for (int i = colOffset; curX < getWidth(); i++) {
        	cellPositions.colStartsAt(i, curX);
        	curX += new OuterColCursor(model, model.getShown(), i).getOuterColumnSchema().getWidth() + 1;
            newColsShown++;
        }
        
        // Listeners are told only when either count actually changes.
        if (newColsShown != colsShown || newRowsShown != rowsShown) {
            colsShown = newColsShown;
            rowsShown = newRowsShown;
            fireViewPortChanged();
        }
    }
    
    /**
     * Returns the tallest cell height plus the top margin; nested calls pass topLevel false, so
     * they record no positions, draw no separators and never show the selection.
     */
    private double paintRow(Graphics2D g, OuterRowCursor row, ColumnTree shown, boolean topLevel) {
        double height = StyleConstants.emptyCellHeight;

        double curX = 0;
       
        // Only the top-level header row gets a top margin.
        double topMargin = (topLevel && row.getOuterRowNum() == 0) ? StyleConstants.topMargin : 0;
        
        WorkSheet sheet = row.getSheet();
        int firstCol = (topLevel) ? colOffset : 0;
        // At top level the loop continues past the sheet's columns while curX is inside the clip,
        // filling the width; nested rows stop at visualColCount.
        for (int i = 0; i < sheet.visualColCount(shown) || (topLevel && curX < g.getClipBounds().getMaxX()); i++) {
            // paint next column                    
            OuterColCursor col = new OuterColCursor(sheet, shown, i);                
            OuterCellCursor cell = new OuterCellCursor(col, row);
            Graphics2D outerGraphics = translate(g, curX, topMargin);
            // Columns before firstCol are painted into a zero-width clip without advancing curX,
            // so they draw nothing yet still count toward the row height.
            if (i < firstCol)
            	outerGraphics = clipWidth(g, 0.0);
            else
                curX += col.getOuterColumnSchema().getWidth() + 1;
            height = Math.max(height, paintOuterCell(outerGraphics, cell, shown, topLevel));
        }                
        
        // An unboxed selected cell left its cursor height at 0; it now spans the full row height
        // plus one.
        if (topLevel)
        	if (cursorShape != null && cursorShape.getHeight() == 0.0)
        		cursorShape = new Rectangle2D.Double(cursorShape.getX(), cursorShape.getY(), cursorShape.getWidth(), height+1);
        // paint sep lines after all columns have figured out their heights
        height += topMargin;
        // Separators are drawn after all cells so they span the final row height; a line precedes
        // each shown column except the first.
        g.setColor(StyleConstants.outerColSepColor);
        curX = 0.0;
        for (int i = firstCol; i < sheet.visualColCount(shown) || (topLevel && curX < g.getClipBounds().getMaxX()); i++) {
            OuterColCursor col = new OuterColCursor(sheet, shown, i);                
            if (i > firstCol) {
            	if (topLevel)
            		g.draw(new Line2D.Double(curX, 0, curX, height));
            	curX += 1;
            }
            curX += col.getOuterColumnSchema().getWidth();
        }

        return height;
    }
    
    /**
     * Header cells and singular columns with at most one inner cell are drawn directly; otherwise
     * a list is inset 3 pixels, so width 100 and list height 40 give a border at (2,2) of 95 by 41
     * and a return value of 46.
     */
    private double paintOuterCell(Graphics2D g, OuterCellCursor outerCell, ColumnTree shown, boolean topLevel) {                
        double width = outerCell.getColCursor().getOuterColumnSchema().getWidth();
        
        // A singular column holding several inner values falls through to the list path, where the
        // extra values are flagged.
        boolean shouldBeSingular = (outerCell.getRowCursor().getOuterRowNum() == 0) || !(outerCell.getColCursor().getOuterColumnSchema().isPlural());
        
        if (shouldBeSingular && innerCellsShown(outerCell, topLevel) <= 1)
            return paintInnerCell(g, new InnerCellCursor(outerCell, 0), shown, width, null, topLevel, false);
            
        // Column numbers are compared in an empty ColumnTree so the match is by outer column
        // alone, independent of expanded children; the inner row is not checked here.
        boolean isSelected = topLevel &&
            outerCell.getColCursor().getOuterColNum(new ColumnTree()) ==
                selected.getCellCursor().getColCursor().getOuterColNum(new ColumnTree()) &&
            outerCell.getRowCursor().getOuterRowNum() ==
                selected.getCellCursor().getRowCursor().getOuterRowNum();
        
        double innerListHeight = paintInnerList(translate(g, 3, 3), outerCell, shown, width-6, topLevel, isSelected);

        if (topLevel) {
            // draw the border
            g.setColor((isSelected) ? StyleConstants.selectedInnerColor : StyleConstants.innerBorderColor);
            g.draw(new Rectangle2D.Double(2, 2, width-4-1, innerListHeight+2-1));
        }
        
        return innerListHeight + 6; // margin
    }
    
    /**
     * Stacks inner cells with a 1-pixel divider between each, colored as selected when the outer
     * cell is selected; in a non-plural column every cell after the first gets the SINGULAR
     * warning.
     */
    private double paintInnerList(Graphics2D g, OuterCellCursor outerCell, ColumnTree shown, double width, boolean topLevel, boolean isSelected) {
        double curY = 0;
        boolean plural = outerCell.getColCursor().getOuterColumnSchema().isPlural();
        for (int i = 0; i < innerCellsShown(outerCell, topLevel); i++) {                
            // while there are more inner cells
            if (i > 0) {
                // draw a row divider
                if (topLevel) {
                    g.setColor((isSelected) ? StyleConstants.selectedInnerColor : StyleConstants.innerRowSepColor);
                    g.draw(new Line2D.Double(0, curY, width, curY));
                }
                curY++;                        
            }
            Warning warning = (plural || i <= 0) ? null : Warning.SINGULAR;
            curY += paintInnerCell(translate(g, 0, curY), new InnerCellCursor(outerCell, i), shown, width, warning, topLevel, true);
        }
        
        return curY;
    }
    
    /**
     * Records the cell's start, works out the height by value type, marks warnings and, if
     * selected, keeps graphics copies for the cursor and popup drawn later by paintComponent.
     */
    private double paintInnerCell(Graphics2D g, InnerCellCursor innerCell, ColumnTree shown, double width, Warning warning, boolean topLevel, boolean isBoxed) {
        InnerCellValue value = innerCell.getInnerCellValue();
        boolean isHeader = innerCell.getCellCursor().getRowCursor().getOuterRowNum() == 0;
        ColumnSchema schema = innerCell.getCellCursor().getColCursor().getOuterColumnSchema();
        
        double ret;
        
        if (topLevel) {
            // Subtracting offsetYHack turns the accumulated translation into component
            // coordinates, matching what lookupCell receives.
            cellPositions.cellStartsAt(innerCell, g.getTransform().getTranslateY() - offsetYHack);   
        }

        
        boolean isSelected = topLevel &&
            innerCell.getCellCursor().getColCursor().getOuterColNum(new ColumnTree()) ==
                selected.getCellCursor().getColCursor().getOuterColNum(new ColumnTree()) &&
            innerCell.getCellCursor().getRowCursor().getOuterRowNum() ==
                selected.getCellCursor().getRowCursor().getOuterRowNum() &&
            innerCell.getInnerRowNum() ==
                selected.getInnerRowNum();
        
        // A SINGULAR warning takes precedence over a type check, and header row cells are never
        // checked.
        if (warning == null && topLevel && !isHeader && !schema.valueConforms(value))
            warning = Warning.TYPE;
        
        if (value instanceof EmptyValue) {
            // Empty values draw nothing and take only the minimum height.
            ret = StyleConstants.emptyCellHeight; // minimum height for an empty inner value
        }
        else if (value instanceof PrimitiveValue) {
            g.setColor((isHeader) ? StyleConstants.headerColor : StyleConstants.valueColor);
            TextStyle textStyle = (isHeader) ? StyleConstants.headerText : StyleConstants.valueText;
            
            String contents = ((PrimitiveValue)value).getContents();            
            // Text is inset by the horizontal padding on each side. The height is rounded so that
            // later rows start on whole pixels.
            ret = StyleConstants.primitiveValuePaddingVert + textStyle.createParagraph(
                    translate(g, StyleConstants.primitiveValuePaddingHorz, StyleConstants.primitiveValuePaddingVert),
                    contents, width-2*StyleConstants.primitiveValuePaddingHorz);
            ret = Math.round(ret);
        }
        else if (value instanceof ReferenceValue) {
            ReferenceValue refValue = (ReferenceValue)value;
            // Reference values paint the target's row inside a clip of this cell's width, using
            // the child tree of this column.
            ret = paintRow(clipWidth(g, width), refValue.getTarget().getCellCursor().getRowCursor(), shown.getChild(innerCell.getCellCursor().getColCursor()), false);
        }
        else {
            // Any other value subtype is treated as an internal error.
            throw new InternalError();
        }
    
        if (warning != null) {
            g.setColor(StyleConstants.typeWarning);
            g.fill(new Rectangle2D.Double(0,0,StyleConstants.warningSize,StyleConstants.warningSize));
        }
        
        if (isSelected) {
            // Placed one pixel outside the cell; an unboxed cell gets height 0 so paintRow can
            // stretch it to the row height.
            cursorShape = new Rectangle2D.Double(-1, -1, width+1, (isBoxed) ? ret+1 : 0);
            // A copy keeps this cell's translation after g is modified or discarded by callers.
            cursorGraphics = (Graphics2D)g.create();
            if ((innerCell.getCellCursor().getColCursor().getOuterColumnSchema() instanceof Reference) &&
                    (innerCell.getCellCursor().getRowCursor().getOuterRowNum() > 0)) {
                popupGraphics = (Graphics2D)g.create();
            } else {
                popupGraphics = null;
            }
        }
        
        return ret;                
    }
    
    private static Graphics2D translate(Graphics2D g, double x, double y) {
        // Working on a copy leaves the caller's graphics untranslated, so siblings can each
        // translate from the same origin.
        Graphics2D ret = (Graphics2D)g.create();
        ret.translate(x, y);
        return ret;
    }
    
    private static Graphics2D clipWidth(Graphics2D g, double w) {
        Graphics2D ret = (Graphics2D)g.create();
        // The new clip is intersected with the existing one, so width 0 hides everything drawn
        // through the result.
        ret.clip(new Rectangle2D.Double(0,0,w,Double.POSITIVE_INFINITY));
        return ret;
    }
    
    /**
     * Counts non-empty inner rows, adds extraBlankInnerRows for a selected plural top-level cell,
     * shows at least one row, and always reaches the selected inner row; 2 non-empty plus 1 extra
     * gives 3, and a selected inner row 5 raises that to 6.
     */
    public int innerCellsShown(OuterCellCursor occ, boolean topLevel) {
        boolean plural;
        if (occ.getRowCursor().getOuterRowNum() == 0)
            plural = false; // column headers are always shown as singular
        else
            plural = occ.getColCursor().getOuterColumnSchema().isPlural();
        boolean isSelected = topLevel &&
            occ.getColCursor().getOuterColNum(new ColumnTree()) ==
                selected.getCellCursor().getColCursor().getOuterColNum(new ColumnTree()) &&
            occ.getRowCursor().getOuterRowNum() ==
                selected.getCellCursor().getRowCursor().getOuterRowNum();

        int ret = occ.nonEmptyInnerRowCount() + ((topLevel && plural && isSelected) ? StyleConstants.extraBlankInnerRows : 0);
        ret = Math.max(ret, 1);
        if (isSelected)
            ret = Math.max(ret, selected.getInnerRowNum()+1);
        return ret;
    }
}
