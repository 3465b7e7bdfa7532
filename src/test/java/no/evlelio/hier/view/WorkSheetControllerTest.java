/*
 * Drives the Pets sheet view with keys, raw mouse events and the system clipboard, then checks
 * what the controller does to the model. Ctrl+Space stays put on plain text. On a reference it
 * jumps to People's reverse column, and on an empty reference cell it makes a new People row that
 * links both ways. Dragging a header edge sets a column width, clamped at a minimum. A click
 * outside the region recorded by a partial repaint is ignored. Copy and paste split tabs into
 * columns and newlines into rows and skip reference columns. A fresh book and window are built for
 * each test.
 */
package no.evlelio.hier.view;

import static no.evlelio.hier.view.Gui.cell;
import static no.evlelio.hier.view.Gui.edt;
import static no.evlelio.hier.view.Gui.field;
import static no.evlelio.hier.view.Gui.press;
import static no.evlelio.hier.view.Gui.set;
import static no.evlelio.hier.view.Gui.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import no.evlelio.hier.model.InnerCellValue;
import no.evlelio.hier.model.WorkBook;
import no.evlelio.hier.model.WorkSheet;

class WorkSheetControllerTest {
	private WorkBook book = new WorkBook();
	private Main main;
	private WorkBookView bookView;
	private WorkSheet people;
	private WorkSheet pets;
	private WorkSheetView view;

	/** People [Name: Alice] and Pets [Pet, Owner referring to People, Age]: Rex owned by Alice. */
	@BeforeEach
	void start() throws Exception {
		main = Gui.startMain(book, null, "People", "Pets");
		bookView = field(main, "workBookView");
		people = book.getSheet(0);
		pets = book.getSheet(1);
		view = Gui.selectedView(main);
		edt(() -> {
			set(people, 0, 0, 0, "Name");
			set(people, 0, 1, 0, "Alice");
			set(pets, 0, 0, 0, "Pet");
			set(pets, 1, 0, 0, "Owner");
			set(pets, 2, 0, 0, "Age");
			set(pets, 0, 1, 0, "Rex");
			// Rex's Owner cell, at column 1 and row 1, refers to Alice in People row 1.
			Gui.refer(pets, 1, 1, people, 1);
		});
	}

	@AfterEach
	void close() throws Exception {
		edt(() -> main.dispose());
	}

	private void key(int code, char c, int modifiers) throws Exception {
		edt(() -> press(view, code, c, modifiers));
	}

	private void select(int col, int row) throws Exception {
		edt(() -> view.setSelected(cell(pets, col, row, 0)));
	}

	/**
	 * Gives the view's sheet name and "col,row", with columns counted against a fresh, empty
	 * ColumnTree rather than the view's shown tree.
	 */
	private static String at(WorkSheetView v) {
		WorkSheet.OuterCellCursor c = v.getSelected().getCellCursor();
		return v.getModel().getName() + " " + c.getColCursor().getOuterColNum(new WorkSheet.ColumnTree()) + "," + c.getRowCursor().getOuterRowNum();
	}

	@Test
	void ctrlSpaceFollowsAReferenceOrMakesANewRowForAnEmptyCell() throws Exception {
		// Rex is plain text, so Ctrl+Space keeps the same view and the same selection.
		select(0, 1);
		key(KeyEvent.VK_SPACE, ' ', InputEvent.CTRL_DOWN_MASK);
		assertSame(view, Gui.selectedView(main));
		assertEquals("Pets 0,1", at(view));

		select(1, 1);
		key(KeyEvent.VK_SPACE, ' ', InputEvent.CTRL_DOWN_MASK);
		assertEquals(0, bookView.getSelectedIndex());
		// The reverse column in People, at Alice's row.
		assertEquals("People 1,1", at(Gui.selectedView(main)));

		// Row 2 of the reference column is empty, so Ctrl+Space adds People row 2, which makes
		// three rows with the header. Its column 1 refers back to Pets row 2, and the Pets cell
		// becomes a reference too.
		edt(() -> bookView.setSelectedIndex(1));
		select(1, 2);
		key(KeyEvent.VK_SPACE, ' ', InputEvent.CTRL_DOWN_MASK);
		assertEquals("People 1,2", at(Gui.selectedView(main)));
		assertEquals(3, people.visualRowCount());
		InnerCellValue back = cell(people, 1, 2, 0).getInnerCellValue();
		assertSame(pets, ((InnerCellValue.ReferenceValue) back).getTarget().getCellCursor().getSheet());
		assertEquals(2, ((InnerCellValue.ReferenceValue) back).getTarget().getCellCursor().getRowCursor().getOuterRowNum());
		assertInstanceOf(InnerCellValue.ReferenceValue.class, cell(pets, 1, 2, 0).getInnerCellValue());
	}

	private void mouse(int id, int x) throws Exception {
		edt(() -> view.dispatchEvent(new MouseEvent(view, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, 5, 1, false, MouseEvent.BUTTON1)));
	}

	@Test
	void draggingAColumnEdgeInTheHeaderSetsItsWidth() throws Exception {
		// A full paint first, because hit-testing uses positions recorded during painting.
		edt(() -> view.paintImmediately(0, 0, view.getWidth(), view.getHeight()));
		// Column 0 starts at 3 and is 63 wide; its right edge is the start of column 1.
		mouse(MouseEvent.MOUSE_PRESSED, 67);
		// Dragging the edge from 67 to 107 adds 40 pixels, so the width goes from 63 to 103.
		mouse(MouseEvent.MOUSE_DRAGGED, 107);
		assertEquals(103.0, cell(pets, 0, 0, 0).getCellCursor().getColCursor().getOuterColumnSchema().getWidth());
		// Dragging far left clamps the width at 10 rather than going negative, and column 1 keeps
		// its 63.
		mouse(MouseEvent.MOUSE_DRAGGED, -300);
		mouse(MouseEvent.MOUSE_RELEASED, -300);
		assertEquals(10.0, cell(pets, 0, 0, 0).getCellCursor().getColCursor().getOuterColumnSchema().getWidth());
		assertEquals(63.0, cell(pets, 1, 0, 0).getCellCursor().getColCursor().getOuterColumnSchema().getWidth());
	}

	@Test
	void aClickRightOfAPartRepaintIsIgnored() throws Exception {
		// The repaint records cells only inside its clip; column 5 runs from x 323 to 387.
		edt(() -> {
			// Only x 0 to 10 is painted, so no cell is recorded under x 355, and the click leaves
			// the default selection at 0,0.
			view.paintImmediately(0, 0, 10, view.getHeight());
			view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, 355, 5, 1, false, MouseEvent.BUTTON1));
		});
		assertEquals("Pets 0,0", at(view));
	}

	@Test
	void copyAndPasteGoThroughTheClipboard() throws Exception {
		select(0, 1);
		// Ctrl+C on Rex puts the plain text Rex on the clipboard as a string flavor.
		key(KeyEvent.VK_C, 'c', InputEvent.CTRL_DOWN_MASK);
		assertEquals("Rex", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

		// A tab starts the next column and a newline starts the next row, so pasting at 3,3 puts a
		// at 3,3, b at 4,3 and c at 3,4.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("a\tb\nc"), null);
		edt(() -> view.setSelected(cell(pets, 3, 3, 0)));
		key(KeyEvent.VK_V, 'v', InputEvent.CTRL_DOWN_MASK);
		assertEquals("a b c", text(pets, 3, 3, 0) + " " + text(pets, 4, 3, 0) + " " + text(pets, 3, 4, 0));

		// The reference column is skipped, and the value after it stays in its own column.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("Tom\tnobody\t7"), null);
		// Tom lands in Pet, nobody is dropped at the Owner reference column, which stays empty,
		// and 7 lands in Age.
		select(0, 2);
		key(KeyEvent.VK_V, 'v', InputEvent.CTRL_DOWN_MASK);
		assertEquals("Tom", text(pets, 0, 2, 0));
		assertInstanceOf(InnerCellValue.EmptyValue.class, cell(pets, 1, 2, 0).getInnerCellValue());
		assertEquals("7", text(pets, 2, 2, 0));
	}
}
