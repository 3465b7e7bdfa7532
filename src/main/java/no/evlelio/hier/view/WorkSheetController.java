/*
 * Turns mouse and keyboard input on one worksheet view into column resizing, cell selection,
 * editing, clipboard transfer and following references. The constructor attaches the listeners. A
 * press on a resize zone records the column, the start x and the start width, a drag sets the new
 * width, and a release ends the resize. Key presses go to `keyPressed`, which tries navigation
 * first, then fixed shortcuts, and last treats plain or shifted characters as the start of an
 * edit. The static `previousValue` is written by `startEdit` and shared by every controller. The
 * remaining helpers act on the selected cell's column through row, column and cell cursors.
 */
package no.evlelio.hier.view;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import no.evlelio.hier.model.ColumnSchema;
import no.evlelio.hier.model.ColumnSchema.Reference;
import no.evlelio.hier.model.InnerCellValue;
import no.evlelio.hier.model.InnerCellValue.EmptyValue;
import no.evlelio.hier.model.InnerCellValue.ReferenceValue;
import no.evlelio.hier.model.Instrumentation;
import no.evlelio.hier.model.WorkSheet;
import no.evlelio.hier.model.WorkSheet.ColumnTree;
import no.evlelio.hier.model.WorkSheet.InnerCellCursor;
import no.evlelio.hier.model.WorkSheet.OuterCellCursor;
import no.evlelio.hier.model.WorkSheet.OuterColCursor;
import no.evlelio.hier.model.WorkSheet.OuterRowCursor;

class WorkSheetController implements KeyListener {

	private WorkSheetView view;

	/**
	 * The custom pointer image is loaded from the class path. Its hotspot is (14, 14), so that
	 * pixel of the image marks the click point.
	 */
	final Cursor cellCursor = Toolkit.getDefaultToolkit().createCustomCursor(Toolkit.getDefaultToolkit()
			.getImage(getClass().getClassLoader().getResource("resources/cell_cursor.gif")), new Point(14, 14), "Cell");
	/**
	 * Non-null only between a press on a resize zone and the next release. `mouseDragged` checks
	 * it to choose between resizing and drag-selecting.
	 */
	private OuterColCursor widthAdjustCol = null;
	/**
	 * The width is always computed from the press point, not added up step by step, so rounding
	 * does not build up over a long drag.
	 */
	private int widthAdjustStartX;
	private double widthAdjustInitialWidth;
	private WorkBookView book;
	/**
	 * Holds the text the cell had before the current edit began. It is null when the selected cell
	 * holds a reference, and the empty string before any edit. Being static, every controller
	 * shares it.
	 */
	public static String previousValue = "";

	public WorkSheetController(final WorkSheetView view, final WorkBookView book) {
		this.book = book;
		this.view = view;

		view.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(final MouseEvent e) {
				// `widthAdjuster` returns null away from a resize zone, so a plain press clears
				// any leftover column from an earlier press.
				widthAdjustCol = WorkSheetController.this.view.widthAdjuster(e.getX(), e.getY());
				if (widthAdjustCol != null) {
					widthAdjustInitialWidth = widthAdjustCol.getOuterColumnSchema().getWidth();
					widthAdjustStartX = e.getX();
				}
			}

			@Override
			public void mouseReleased(final MouseEvent e) {
				widthAdjustCol = null;
			}
		});

		// Without this, Swing would use Tab and Shift+Tab to move focus, and `navigational` would
		// never see them as right and left moves.
		view.setFocusTraversalKeysEnabled(false);
		view.addKeyListener(this);
		view.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent e) {
				// Focus is requested first so that later key events come to this listener. A click
				// on a resize zone changes no selection.
				WorkSheetController.this.view.requestFocus();
				final OuterColCursor oc = WorkSheetController.this.view.widthAdjuster(e.getX(), e.getY());
				if (oc == null) {
					final InnerCellCursor ic = WorkSheetController.this.view.lookupLocation(e.getX(), e.getY());
					if (ic != null) {
						WorkSheetController.this.view.setSelected(ic);
					}
				}
			}
		});
		view.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(final MouseEvent e) {
				if (WorkSheetController.this.view.widthAdjuster(e.getX(), e.getY()) != null) {
					WorkSheetController.this.view.setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
				} else {
					WorkSheetController.this.view.setCursor(cellCursor);
				}
			}

			@Override
			public void mouseDragged(final MouseEvent e) {
				if (widthAdjustCol != null) {
					// Worked example: start width 80, pressed at x=200, dragged to x=150 gives
					// 80+150-200 = 30. That is then raised to `minColWidth` if it is smaller.
					widthAdjustCol.setOuterColumnSchema(widthAdjustCol.getOuterColumnSchema().withNewWidth(
							Math.max(StyleConstants.minColWidth, widthAdjustInitialWidth + e.getX() - widthAdjustStartX)));
				} else {

					// With no resize in progress, a drag acts like repeated clicks, so the
					// selection follows the pointer.
					WorkSheetController.this.view.requestFocus();
					final OuterColCursor oc = WorkSheetController.this.view.widthAdjuster(e.getX(), e.getY());
					if (oc == null) {
						final InnerCellCursor ic = WorkSheetController.this.view.lookupLocation(e.getX(), e.getY());
						if (ic != null) {
							WorkSheetController.this.view.setSelected(ic);
						}
					}
				}
			}
		});

	}

	/**
	 * Takes the column index within the shown column tree, subtracts one and stops at 0. It keeps
	 * the outer row and resets the inner row to 0.
	 */
	public static void moveSelectedCellLeft(final WorkSheetView view) {
		final OuterRowCursor rowCursor = view.getSelected().getCellCursor().getRowCursor();
		int col = view.getSelected().getCellCursor().getColCursor().getOuterColNum(view.getModel().getShown()) - 1;
		if (col < 0) {
			col = 0;
		}

		final OuterColCursor colCursor = new OuterColCursor(view.getModel(), view.getModel().getShown(), col);

		final OuterCellCursor outerCellCursor = new OuterCellCursor(colCursor, rowCursor);

		view.setSelected(new InnerCellCursor(outerCellCursor, 0));
	};

	public static void moveSelectedCellRight(final WorkSheetView view) {
		final OuterRowCursor rowCursor = view.getSelected().getCellCursor().getRowCursor();
		// Unlike the left move, the new index is not capped here. The column cursor receives one
		// past the current index as it is.
		final int col = view.getSelected().getCellCursor().getColCursor()
				.getOuterColNum(view.getModel().getShown()) + 1;

		final OuterColCursor colCursor = new OuterColCursor(view.getModel(), view.getModel().getShown(), col);

		final OuterCellCursor outerCellCursor = new OuterCellCursor(colCursor, rowCursor);

		view.setSelected(new InnerCellCursor(outerCellCursor, 0));
	}

	/**
	 * Inside a cell with several inner rows, Up first walks the inner rows. From inner row 0 it
	 * goes to the previous outer row, stopped at 0, and lands on that row's inner row 0, not its
	 * last one.
	 */
	public static void moveSelectedCellUp(final WorkSheetView view) {
		final int innerRow = view.getSelected().getInnerRowNum();
		if (innerRow > 0) {
			view.setSelected(new InnerCellCursor(view.getSelected()
					.getCellCursor(), innerRow - 1));
		} else {
			int outerRowNum = view.getSelected().getCellCursor()
					.getRowCursor().getOuterRowNum()
					- 1;
			if (outerRowNum < 0) {
				outerRowNum = 0;
			}
			final OuterRowCursor rowCursor = new OuterRowCursor(view
					.getModel(), outerRowNum);
			final OuterCellCursor outerCellCursor = new OuterCellCursor(
					view.getSelected().getCellCursor().getColCursor(),
					rowCursor);
			view.setSelected(new InnerCellCursor(outerCellCursor, 0));
		}
	}

	public static void moveSelectedCellDown(final WorkSheetView view) {
		final int innerRow = view.getSelected().getInnerRowNum();
		// `innerCellsShown(..., true)` counts the inner cells shown for this cell. With 3 shown,
		// inner rows 0 and 1 move down inside the cell, and inner row 2 moves to the next outer
		// row at inner row 0.
		final int lastRow = view.innerCellsShown(
				view.getSelected().getCellCursor(), true) - 1;
		if (innerRow < lastRow) {
			view.setSelected(new InnerCellCursor(view.getSelected()
					.getCellCursor(), innerRow + 1));
		} else {
			// The next outer row number is not capped against the sheet's row count here.
			final int outerRowNum = view.getSelected().getCellCursor()
					.getRowCursor().getOuterRowNum()
					+ 1;
			final OuterRowCursor rowCursor = new OuterRowCursor(view
					.getModel(), outerRowNum);
			final OuterCellCursor outerCellCursor = new OuterCellCursor(
					view.getSelected().getCellCursor().getColCursor(),
					rowCursor);
			view.setSelected(new InnerCellCursor(outerCellCursor, 0));
		}
	}

	/**
	 * Returns true when the key was a move, so callers stop handling it. Modifiers must match
	 * exactly. Enter and Down move down, Shift+Enter and Up move up, Shift+Tab and Left move left,
	 * Tab and Right move right. Ctrl+Enter matches none of these and returns false.
	 */
	public static boolean navigational(final KeyEvent e, final WorkSheetView view) {
		if ((e.getKeyCode() == KeyEvent.VK_ENTER && e.getModifiersEx() == 0)
				|| (e.getKeyCode() == KeyEvent.VK_DOWN && e
						.getModifiersEx() == 0)) {
			// down
			moveSelectedCellDown(view);
		} else if ((e.getKeyCode() == KeyEvent.VK_ENTER && e
				.getModifiersEx() == KeyEvent.SHIFT_DOWN_MASK)
				|| (e.getKeyCode() == KeyEvent.VK_UP && e.getModifiersEx() == 0)) {
			// up
			moveSelectedCellUp(view);
		} else if ((e.getKeyCode() == KeyEvent.VK_TAB && e
				.getModifiersEx() == KeyEvent.SHIFT_DOWN_MASK)
				|| (e.getKeyCode() == KeyEvent.VK_LEFT && e
						.getModifiersEx() == 0)) {
			// left
			moveSelectedCellLeft(view);
		} else if ((e.getKeyCode() == KeyEvent.VK_TAB && e.getModifiersEx() == 0)
				|| (e.getKeyCode() == KeyEvent.VK_RIGHT && e
						.getModifiersEx() == 0)) {
			moveSelectedCellRight(view);
		} else {
			return false;
		}
		return true;
	}

	public void keyTyped(final KeyEvent e) {
	}

	/**
	 * Saves the cell's text, rendered against an empty column tree, before the edit panel takes
	 * focus. A null event, from F2, only moves focus, while a typed key passes the event on.
	 * Reference cells are not edited, and `previousValue` becomes null for them.
	 */
	private void startEdit(final KeyEvent e) {
		if (!(view.getSelected().getInnerCellValue() instanceof ReferenceValue)) {
			previousValue = view.getSelected().getInnerCellValue().stringRep(new ColumnTree());
			if (e == null) {
				view.fireFocusEditPanel();
			} else {
				view.fireFocusEditPanel(e);
			}
		} else {
			previousValue = null;
		}
	}

	public void keyPressed(final KeyEvent e) {
		Instrumentation.instrumentMessage("keyPressed(" + e + ")");

		// Navigation is checked first, so Enter and Tab move the selection and never open the
		// editor.
		if (navigational(e, view)) {
			return;
		} else if (e.getKeyCode() == KeyEvent.VK_SPACE
				&& e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK) {
			teleport();
		} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
		} else if (e.getKeyCode() == KeyEvent.VK_F7) {
		} else if (e.getKeyCode() == KeyEvent.VK_F8) {
		} else if (e.getKeyCode() == KeyEvent.VK_F9) {
		} else if (e.getKeyCode() == KeyEvent.VK_F10) {
		} else if (e.getKeyCode() == KeyEvent.VK_F11) {
		} else if (e.getKeyCode() == KeyEvent.VK_F12) {

		} else if (e.getKeyCode() == KeyEvent.VK_F
				&& e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK) {
			Main.searchBar.claimFocus();
		} else if (e.getKeyCode() == KeyEvent.VK_V
				&& e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK) {
			paste();
		} else if (e.getKeyCode() == KeyEvent.VK_C
				&& e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK) {
			copy();
		} else if (e.getKeyCode() == KeyEvent.VK_DELETE
				&& e.getModifiersEx() == 0) {
			// Delete empties only the selected inner value, not the whole outer cell.
			view.getSelected().setInnerCellValue(new InnerCellValue.EmptyValue());
		} else if (e.getKeyCode() == KeyEvent.VK_F2
				&& e.getModifiersEx() == 0) {
			startEdit(null);
		} else if ((e.getModifiersEx() == 0 || e.getModifiersEx() == KeyEvent.SHIFT_DOWN_MASK)
				&& !e.isActionKey() && e.getKeyChar() != KeyEvent.CHAR_UNDEFINED) {
			startEdit(e);
		}
	}

	public void keyReleased(final KeyEvent e) {
	}

	/**
	 * When the selected cell is empty and its column is a Reference column, a reference is first
	 * made to row `visualRowCount()` of the target sheet, one past its last visible row. Any
	 * reference in the cell is then followed by selecting its target in the book. An empty cell in
	 * a plain column returns early, and a filled plain cell does nothing.
	 */
	private void teleport() {

		Instrumentation.instrumentMessage("Teleporting");

		if (view.getSelected().getInnerCellValue() instanceof EmptyValue) {
			final ColumnSchema cs = view.getSelected().getCellCursor().getColCursor().getOuterColumnSchema();
			if (!(cs instanceof Reference)) {
				return;
			}
			final WorkSheet targetSheet = ((Reference) cs).getReferenceTarget().getSheet();
			ReferenceValue.setReference(view.getSelected(), new OuterRowCursor(targetSheet, targetSheet.visualRowCount()));
		}

		final InnerCellValue v = view.getSelected().getInnerCellValue();
		if (v instanceof ReferenceValue) {
			book.selectCell(((ReferenceValue) v).getTarget());

		}
	}

	private void copy() {
		final Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
		// Plain values go on the system clipboard as text, with an owner whose ownership-loss
		// callback does nothing.
		if (!(view.getSelected().getInnerCellValue() instanceof ReferenceValue)) {
			final String value = view.getSelected().getInnerCellValue().stringRep(new ColumnTree());
			Instrumentation.instrumentMessage("Copying value \"" + value + "\" to clipboard");
			cb.setContents(new StringSelection(value), new ClipboardOwner() {
				public void lostOwnership(final Clipboard clipboard, final Transferable contents) {
				}
			});
		} else {
			try {
				// For a reference cell, the clipboard gets contents that offer no data flavors, so
				// no stale text stays there to paste. `setContents` throws `IllegalStateException`
				// when the clipboard is unavailable, and the catch drops it.
				cb.setContents(new Transferable() {

					public DataFlavor[] getTransferDataFlavors() {
						return new DataFlavor[0];
					}

					public boolean isDataFlavorSupported(final DataFlavor flavor) {
						return false;
					}

					public Object getTransferData(final DataFlavor flavor)
							throws UnsupportedFlavorException {
						throw new UnsupportedFlavorException(flavor);
					}
				}, null);
			} catch (final IllegalStateException e) {
			}
		}
	}

	/**
	 * Pastes tab- and newline-separated text as a grid whose top-left is the selected cell, always
	 * into inner row 0. Example: "a\tb\nc" with the selection at column 2, row 5 writes a to
	 * (2,5), b to (3,5) and c to (2,6). Without string data, or when reading fails, nothing
	 * changes.
	 */
	private void paste() {
		final Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
		final DataFlavor df = DataFlavor.stringFlavor;
		if (cb.isDataFlavorAvailable(df)) {
			String text;
			try {
				text = (String) cb.getData(df);
			} catch (final UnsupportedFlavorException e) {
				return;
			} catch (final IOException e) {
				return;
			}

			Instrumentation.instrumentMessage("Pasting value \"" + text + "\" from clipboard");

			final OuterCellCursor sel = view.getSelected().getCellCursor();

			final int firstCol = sel.getColCursor().getOuterColNum(view.getModel().getShown());
			final int firstRow = sel.getRowCursor().getOuterRowNum();

			int curRow = firstRow;

			// `split("\n")` drops trailing empty lines, so a final newline adds no extra empty
			// row.
			for (final String line : text.split("\n")) {
				int curCol = firstCol;
				final OuterRowCursor orc = new OuterRowCursor(view.getModel(), curRow);
				// A limit of -1 keeps trailing empty fields. "x\t\t" therefore writes three cells,
				// the last two set to empty strings.
				for (final String sv : line.split("\t", -1)) {
					final OuterColCursor occ = new OuterColCursor(view.getModel(), view.getModel().getShown(), curCol);
					// Reference columns are skipped, but `curCol` still advances, so later fields
					// stay lined up with their columns.
					if (!(occ.getOuterColumnSchema() instanceof ColumnSchema.Reference)) {
						new InnerCellCursor(new OuterCellCursor(occ, orc), 0).setInnerCellValue(new InnerCellValue.PrimitiveValue(sv));
					}
					curCol++;
				}
				curRow++;
			}
		}
	}

	/**
	 * Returns the one row, searching from row 1 (row 0 is never examined), whose cell in `inCol`
	 * has exactly one non-empty inner value equal to `val`. It returns null for an empty `val`,
	 * for no match, and as soon as a second match shows that the value is not unique.
	 */
	private static OuterRowCursor lookupRow(final InnerCellValue val,
			final OuterColCursor inCol) {
		if (val instanceof InnerCellValue.EmptyValue) {
			return null;
		}
		OuterRowCursor ret = null;

		for (int i = 1; i < inCol.getSheet().visualRowCount(); i++) {
			final OuterRowCursor orc = new OuterRowCursor(inCol.getSheet(), i);
			final OuterCellCursor occ = new OuterCellCursor(inCol, orc);
			final InnerCellValue otherVal = new InnerCellCursor(occ, 0)
					.getInnerCellValue();
			if (occ.nonEmptyInnerRowCount() == 1 && val.equals(otherVal)) {
				if (ret != null) {
					return null;
				} else {
					ret = orc;
				}
			}
		}
		return ret;
	}

	@SuppressWarnings("unused")
	private void copySheet() {
		final StringBuffer ret = new StringBuffer();
		final WorkSheet sheet = view.getSelected().getCellCursor().getSheet();
		for (int row = 0; row < sheet.visualRowCount(); row++) {
			final OuterRowCursor orc = new OuterRowCursor(sheet, row);
			boolean first = true;
			for (int col = 0; col < sheet.visualColCount(sheet.getShown()); col++) {
				if (!first) {
					ret.append(",");
				}
				ret.append("\"");
				final OuterColCursor occ = new OuterColCursor(sheet, sheet.getShown(), col);
				final OuterCellCursor cc = new OuterCellCursor(occ, orc);
				if (cc.nonEmptyInnerRowCount() > 1) {
					ret.append("{several items}");
				} else {
					ret.append(new InnerCellCursor(cc, 0).getInnerCellValue()
							.stringRep(sheet.getShown().getChild(occ)));
				}
				ret.append("\"");
				first = false;
			}
			ret.append("\n");
		}

		final Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
			cb.setContents(new StringSelection(ret.toString()), new ClipboardOwner() {
				public void lostOwnership(final Clipboard clipboard, final Transferable contents) {
				}
			});
	}

	@SuppressWarnings("unused")
	private void copyRow() {
		final OuterCellCursor occ = view.getSelected().getCellCursor();
		// The row's text is rendered against the sheet's shown column tree and placed on the
		// clipboard as plain text.
		final String rowRepr = occ.getRowCursor().stringRep(occ.getSheet().getShown());
		final Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
			cb.setContents(new StringSelection(rowRepr), new ClipboardOwner() {
				public void lostOwnership(final Clipboard clipboard, final Transferable contents) {
				}
			});
	}

	private void moveColumnToFront() {
		final OuterCellCursor sc = view.getSelected().getCellCursor();
		final OuterColCursor col = sc.getColCursor();
		final WorkSheet sheet = view.getSelected().getCellCursor().getSheet();
		// The selection is moved one column right in the same row before the column itself is
		// moved to the front.
		view.setSelected(new InnerCellCursor(new OuterCellCursor(
				new OuterColCursor(sheet, sheet.getShown(), col.getOuterColNum(sheet.getShown()) + 1),
				new OuterRowCursor(sheet, sc.getRowCursor().getOuterRowNum())), 0));
		col.moveColumnToFront();
	}

	private void deleteColumn() {
		final OuterCellCursor sc = view.getSelected().getCellCursor();
		final OuterColCursor col = sc.getColCursor();
		final WorkSheet sheet = view.getSelected().getCellCursor().getSheet();
		// As in `moveColumnToFront`, the selection first shifts one column right. For a Reference
		// column, the column it targets is deleted as well, before the column itself.
		view.setSelected(new InnerCellCursor(new OuterCellCursor(
				new OuterColCursor(sheet, sheet.getShown(), col.getOuterColNum(sheet.getShown()) + 1),
				new OuterRowCursor(sheet, sc.getRowCursor().getOuterRowNum())), 0));
		final ColumnSchema schema = col.getOuterColumnSchema();
		if (schema instanceof ColumnSchema.Reference) {
			((ColumnSchema.Reference) schema).getReferenceTarget().deleteColumn();
		}
		col.deleteColumn();
	}

	/**
	 * For each row from 1, each reference in the selected column is replaced by the values in the
	 * first child column of its target row. Those values are written into empty inner slots of the
	 * same cell. Nested references are rebuilt as references to their own target rows, and other
	 * values are copied as they are.
	 */
	private void replaceReferences() {
		final OuterColCursor col = view.getSelected().getCellCursor()
				.getColCursor();

		final ColumnTree targetTableTree = col.getSheet().getShown().getChild(col);
		for (int i = 1; i < col.getSheet().visualRowCount(); i++) {
			final OuterCellCursor occ = new OuterCellCursor(col, new OuterRowCursor(
					col.getSheet(), i));
			// Records the inner rows filled during this row's pass. Later turns of the `j` loop
			// skip them, so copied values are not expanded again.
			final Set<Integer> usedInnerRows = new HashSet<Integer>();
			// `nonEmptyInnerRowCount()` is read again on each turn, so the bound grows as copied
			// values fill the cell.
			for (int j = 0; j < occ.nonEmptyInnerRowCount(); j++) {
				if (!usedInnerRows.contains(j)) {
					final InnerCellCursor icc = new InnerCellCursor(occ, j);
					final InnerCellValue mref = icc.getInnerCellValue();
					if (mref instanceof ReferenceValue) {
						// Only a reference is cleared before copying, so the first empty slot found
						// below can be this same inner row; a plain value stays.
						icc.setInnerCellValue(new InnerCellValue.EmptyValue());
						final ReferenceValue ref = (ReferenceValue) mref;
						final OuterRowCursor targetRow = ref.getTarget().getCellCursor().getRowCursor();
						final OuterCellCursor sourceOcc = new OuterCellCursor(
								new OuterColCursor(targetRow.getSheet(), targetTableTree,
										0), targetRow);
						for (int k = 0; k < sourceOcc.nonEmptyInnerRowCount(); k++) {
							final InnerCellCursor fillSource = new InnerCellCursor(
									sourceOcc, k);
							final InnerCellValue v = fillSource
									.getInnerCellValue();
							final OuterCellCursor targetOcc = icc
									.getCellCursor();
							// The scan restarts at 0 for each copied value and ends at the first
							// empty inner slot. Each value therefore lands in the lowest free
							// slot, after the ones placed before it.
							int l = 0;
							while (true) {
								final InnerCellCursor targetIcc = new InnerCellCursor(targetOcc, l++);
								if (targetIcc.getInnerCellValue() instanceof InnerCellValue.EmptyValue) {
									usedInnerRows.add(targetIcc.getInnerRowNum());
									if (v instanceof ReferenceValue) {
										ReferenceValue.setReference(targetIcc,
												((ReferenceValue) v).getTarget().getCellCursor().getRowCursor());
									} else {
										targetIcc.setInnerCellValue(v);
									}
									break;
								}
							}
						}
					}
				}
			}
		}

	}

	@SuppressWarnings("unused")
	private void detectReferences() {
		final OuterColCursor col = view.getSelected().getCellCursor().getColCursor();
		if (!(col.getOuterColumnSchema() instanceof ColumnSchema.Reference)) {
			return;
		}
		final ColumnSchema.Reference schema = (ColumnSchema.Reference) col.getOuterColumnSchema();
		final ColumnTree ct = col.getSheet().getShown().getChild(col);
		final OuterColCursor joinColumn = new OuterColCursor(schema.getReferenceTarget().getSheet(), ct, 0);
		for (int i = 1; i < col.getSheet().visualRowCount(); i++) {
			final OuterCellCursor occ = new OuterCellCursor(col, new OuterRowCursor(
					col.getSheet(), i));

			for (int j = 0; j < occ.nonEmptyInnerRowCount(); j++) {
				final InnerCellCursor icc = new InnerCellCursor(occ, j);
				final OuterRowCursor foundRow = lookupRow(icc
						.getInnerCellValue(), joinColumn);
				if (foundRow != null) {
					ReferenceValue.setReference(icc, foundRow);
				}
			}
		}
	}

}
