/*
 * Drives a running Main window end to end. It covers saving and opening workbooks in compressed
 * and plain form, Save after New, keyboard editing through the edit field, and the toolbar's data
 * type box. fill builds a two-sheet workbook through the window's tabs, with typed, plural,
 * invalid and reference cells. check verifies every part of it after a reload, so save and open
 * must keep schemas, inner values and references at both ends. start disposes any earlier Main, so
 * a test can reopen files it saved.
 */
package no.evlelio.hier.view;

import static no.evlelio.hier.view.Gui.cell;
import static no.evlelio.hier.view.Gui.edt;
import static no.evlelio.hier.view.Gui.field;
import static no.evlelio.hier.view.Gui.press;
import static no.evlelio.hier.view.Gui.set;
import static no.evlelio.hier.view.Gui.text;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.plaf.basic.ComboPopup;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import no.evlelio.hier.model.ColumnSchema;
import no.evlelio.hier.model.InnerCellValue;
import no.evlelio.hier.model.Instrumentation;
import no.evlelio.hier.model.WorkBook;
import no.evlelio.hier.model.WorkSheet;

class MainTest {
	@TempDir
	Path dir;
	private Main main;

	@AfterEach
	void close() throws Exception {
		edt(() -> main.dispose());
	}

	private void start(WorkBook book, String path) throws Exception {
		if (main != null) {
			// Disposes the previous window so only one Main is live when a file is reopened.
			close();
		}
		main = Gui.startMain(book, path);
	}

	/** A click on a File menu item, as the menu runs it; Gui.answer runs one that opens a dialog. */
	private Runnable fileMenu(int item) {
		// Items are counted among the File menu's components: the tests use 0 as New, 3 as Save
		// and 4 as the one that asks for a file and saves.
		return () -> ((JMenuItem) main.getJMenuBar().getMenu(0).getMenuComponent(item)).doClick();
	}

	/** File > Save, as the menu runs it. */
	private void save() throws Exception {
		edt(() -> fileMenu(3).run());
	}

	private static String studyLog() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// System.out is swapped only while the log prints and then restored, so the text lands in
		// the buffer.
		System.setOut(new PrintStream(out));
		Instrumentation.printInstrumentMessages();
		System.setOut(old);
		return out.toString();
	}

	private void fill(WorkBook book) throws Exception {
		WorkBookView view = field(main, "workBookView");
		edt(() -> {
			view.addTab(new WorkSheet());
			view.renameTab("People");
			view.addTab(new WorkSheet());
			view.renameTab("Pets");
			WorkSheet people = book.getSheet(0);
			WorkSheet pets = book.getSheet(1);
			set(people, 0, 0, 0, "Name");
			set(people, 1, 0, 0, "Born");
			set(people, 2, 0, 0, "Age");
			set(people, 0, 1, 0, "Alice");
			set(people, 1, 1, 0, "1990-01-02");
			set(people, 2, 1, 0, "34");
			set(people, 2, 1, 1, "35");
			// Format 2 is Date at width 80 and format 1 is a plural Number at width 50; check
			// reads both back.
			cell(people, 1, 0, 0).getCellCursor().getColCursor().setOuterColumnSchema(new ColumnSchema.Primitive(80, false, 2));
			cell(people, 2, 0, 0).getCellCursor().getColCursor().setOuterColumnSchema(new ColumnSchema.Primitive(50, true, 1));
			// An impossible date, checked as painting checks it, must not break the save.
			set(people, 1, 2, 0, "1985-02-30");
			assertFalse(cell(people, 1, 0, 0).getCellCursor().getColCursor().getOuterColumnSchema().valueConforms(cell(people, 1, 2, 0).getInnerCellValue()));
			set(pets, 0, 0, 0, "Pet");
			set(pets, 1, 0, 0, "Owner");
			set(pets, 0, 1, 0, "Rex");
			// People row 1 becomes the target of pets row 1, which also creates the reverse column
			// at column 3 of people.
			Gui.refer(pets, 1, 1, people, 1);
		});
	}

	private static void check(WorkBook book) {
		assertEquals(2, book.getSheetCount());
		WorkSheet people = book.getSheet(0);
		WorkSheet pets = book.getSheet(1);
		assertEquals("People", people.getName());
		assertEquals("Pets", pets.getName());
		assertEquals("Alice", text(people, 0, 1, 0));
		assertEquals("35", text(people, 2, 1, 1));
		ColumnSchema born = cell(people, 1, 0, 0).getCellCursor().getColCursor().getOuterColumnSchema();
		assertEquals("Date", ((ColumnSchema.Primitive) born).getType());
		assertEquals(80.0, born.getWidth());
		ColumnSchema age = cell(people, 2, 0, 0).getCellCursor().getColCursor().getOuterColumnSchema();
		assertEquals("Number", ((ColumnSchema.Primitive) age).getType());
		assertTrue(age.isPlural());
		assertTrue(born.valueConforms(cell(people, 1, 1, 0).getInnerCellValue()));
		assertEquals("1985-02-30", text(people, 1, 2, 0));
		// The reverse column sits at column 3, after Name, Born and Age.
		assertEquals("Pets (via \"Owner\")", text(people, 3, 0, 0));
		InnerCellValue ref = cell(pets, 1, 1, 0).getInnerCellValue();
		assertSame(people, ((InnerCellValue.ReferenceValue) ref).getTarget().getCellCursor().getSheet());
		WorkSheet.OuterColCursor owner = cell(pets, 1, 0, 0).getCellCursor().getColCursor();
		assertTrue(owner.getOuterColumnSchema().valueConforms(ref));
		// Seen through the owner's child tree, the reference shows every people column, with Age's
		// two inner values in braces.
		assertEquals("Alice / 1990-01-02 / {34, 35}", ref.stringRep(pets.getShown().getChild(owner)));
		InnerCellValue back = cell(people, 3, 1, 0).getInnerCellValue();
		assertSame(pets, ((InnerCellValue.ReferenceValue) back).getTarget().getCellCursor().getSheet());
	}

	@Test
	void aSavedWorkbookOpensAgainAsGzipAndAsPlainXml() throws Exception {
		WorkBook book = new WorkBook();
		start(book, null);
		fill(book);

		Path rzw = dir.resolve("book.rzw");
		// Setting the private path lets Save write without opening a file dialog.
		java.lang.reflect.Field path = Main.class.getDeclaredField("oldFilePath");
		path.setAccessible(true);
		path.set(main, rzw.toString());
		save();
		byte[] bytes = Files.readAllBytes(rzw);
		// The first two bytes are the gzip magic number, so a .rzw file is saved compressed.
		assertEquals(0x1f, bytes[0]);
		assertEquals((byte) 0x8b, bytes[1]);

		WorkBook opened = new WorkBook();
		start(opened, rzw.toString());
		check(opened);
		WorkBookView view = field(main, "workBookView");
		// getTabCount counts one more tab than the two sheets.
		assertEquals(3, view.getTabCount());
		assertEquals("Pets", ((WorkBookView.TabComponent) view.getTabComponentAt(1)).getLabel().getText());
		assertTrue(studyLog().contains("Saving the file."));
		assertTrue(studyLog().contains("Opened the file."));

		// A plain workbook opened from the command line stays plain when saved with Save.
		Path rsw = dir.resolve("book.rsw");
		// The same workbook saved under a .rsw name is written as plain XML.
		path.set(main, rsw.toString());
		save();
		// After opening the plain file, Save keeps it plain; the log saved with it now includes
		// the open.
		start(new WorkBook(), rsw.toString());
		save();
		// Plain XML starts with a tag, unlike the gzip bytes above.
		assertTrue(Files.readString(rsw).startsWith("<"));
		assertTrue(Files.readString(rsw).contains("Opened the file."));
		WorkBook again = new WorkBook();
		start(again, rsw.toString());
		check(again);
	}

	@Test
	void saveAfterNewAsksForAFileAndSaysWhenItCannotWrite() throws Exception {
		WorkBook book = new WorkBook();
		start(book, null);
		fill(book);
		Path old = dir.resolve("old.rzw");
		// Saves to old.rzw through the file dialog, and keeps the bytes to show that later saves
		// leave that file alone.
		Gui.answer(fileMenu(4), old.toString());
		byte[] saved = Files.readAllBytes(old);

		// New clears the workbook and the saved path, so the next Save has to ask for a file.
		edt(() -> fileMenu(0).run());
		WorkBookView view = field(main, "workBookView");
		edt(() -> {
			view.addTab(new WorkSheet());
			set(book.getSheet(0), 0, 0, 0, "Fresh");
		});
		// Save asks for a file; a folder that is not there cannot be written, and a message says so.
		Gui.answer(fileMenu(3), dir.resolve("missing").resolve("new.rzw").toString());
		// Answers the error message the failed write opens; with null text no field is filled, and
		// only OK is pressed.
		Gui.answer(() -> {}, null);
		Path fresh = dir.resolve("new.rzw");
		Gui.answer(fileMenu(3), fresh.toString());
		// Saving the new workbook left the earlier file unchanged.
		assertArrayEquals(saved, Files.readAllBytes(old));

		WorkBook reopened = new WorkBook();
		start(reopened, fresh.toString());
		assertEquals("Fresh", text(reopened.getSheet(0), 0, 0, 0));
	}

	@Test
	void typingEditsTheSelectedCellAndEscapeRestoresIt() throws Exception {
		WorkBook book = new WorkBook();
		main = Gui.startMain(book, null, "S");
		JTextField editTextField = field(main, "editTextField");
		WorkSheet sheet = book.getSheet(0);
		WorkSheetView sheetView = Gui.selectedView(main);

		edt(() -> press(sheetView, KeyEvent.VK_N, 'N', 0));
		edt(() -> editTextField.setText("Name"));
		edt(() -> press(editTextField, KeyEvent.VK_ENTER, '\n', 0));
		assertEquals("Name", text(sheet, 0, 0, 0));
		// Enter commits the field and moves the selection one row down.
		assertEquals(1, sheetView.getSelected().getCellCursor().getRowCursor().getOuterRowNum());

		edt(() -> press(sheetView, KeyEvent.VK_A, 'a', 0));
		// A key typed on the sheet writes to the cell at once, and Escape restores the empty value
		// it replaced.
		assertEquals("a", text(sheet, 0, 1, 0));
		edt(() -> press(editTextField, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED, 0));
		assertInstanceOf(InnerCellValue.EmptyValue.class, cell(sheet, 0, 1, 0).getInnerCellValue());

		edt(() -> press(sheetView, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED, 0));
		// F2 opens the field with the cell's current text.
		edt(() -> press(sheetView, KeyEvent.VK_F2, KeyEvent.CHAR_UNDEFINED, 0));
		assertEquals("Name", editTextField.getText());
		// Tab moves right to column 1, where x is typed, and Shift+Tab moves back to column 0.
		edt(() -> press(sheetView, KeyEvent.VK_TAB, '\t', 0));
		edt(() -> press(sheetView, KeyEvent.VK_X, 'x', 0));
		assertEquals("x", text(sheet, 1, 0, 0));
		edt(() -> press(sheetView, KeyEvent.VK_TAB, '\t', KeyEvent.SHIFT_DOWN_MASK));
		assertEquals(0, sheetView.getSelected().getCellCursor().getColCursor().getOuterColNum(sheet.getShown()));
		edt(() -> press(sheetView, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED, 0));
		// Delete empties column 1 of row 0 and leaves column 0 as it was.
		edt(() -> press(sheetView, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED, 0));
		assertInstanceOf(InnerCellValue.EmptyValue.class, cell(sheet, 1, 0, 0).getInnerCellValue());
		assertEquals("Name", text(sheet, 0, 0, 0));

		// Tab and Shift+Tab in the field end the edit and move the selection as in the sheet.
		edt(() -> press(sheetView, KeyEvent.VK_B, 'B', 0));
		edt(() -> press(editTextField, KeyEvent.VK_TAB, '\t', 0));
		assertEquals("B", text(sheet, 1, 0, 0));
		assertEquals(2, sheetView.getSelected().getCellCursor().getColCursor().getOuterColNum(sheet.getShown()));
		edt(() -> press(editTextField, KeyEvent.VK_TAB, '\t', KeyEvent.SHIFT_DOWN_MASK));
		assertEquals(1, sheetView.getSelected().getCellCursor().getColCursor().getOuterColNum(sheet.getShown()));

		// When the focus reaches the field before the typed event of the key that started the
		// edit, that event does not add the key a second time; the next key goes in.
		edt(() -> press(sheetView, KeyEvent.VK_7, '7', 0));
		// The typed event for the 7 reaches the field after the edit has already started with 7,
		// and it is dropped; the 8's press and typed pair add a single 8, giving "78".
		edt(() -> editTextField.dispatchEvent(new KeyEvent(editTextField, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, '7')));
		edt(() -> {
			press(editTextField, KeyEvent.VK_8, '8', 0);
			editTextField.dispatchEvent(new KeyEvent(editTextField, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, '8'));
		});
		assertEquals("78", text(sheet, 1, 0, 0));
	}

	/** Posts an event to the queue, as the system does with the user's input, and waits for it. */
	private static void post(AWTEvent e) throws Exception {
		// Posting sends the event through the queue's normal handling rather than straight to the
		// component; edt then waits for it and for anything it queued.
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(e);
		edt(() -> {});
	}

	@Test
	void theDataTypeBoxChangesTheColumnOnlyWhenTheUserPicksAType() throws Exception {
		WorkBook book = new WorkBook();
		main = Gui.startMain(book, null, "S");
		WorkSheet sheet = book.getSheet(0);
		WorkSheetView sheetView = Gui.selectedView(main);
		WorkSheet.OuterColCursor age = cell(sheet, 1, 0, 0).getCellCursor().getColCursor();
		edt(() -> {
			set(sheet, 0, 0, 0, "Name");
			set(sheet, 1, 0, 0, "Age");
			set(sheet, 1, 1, 0, "34");
			set(sheet, 1, 1, 1, "35");
			// Age becomes a plural Number column.
			age.setOuterColumnSchema(new ColumnSchema.Primitive(63, true, 1));
			sheetView.setSelected(cell(sheet, 0, 1, 0));
			// Painting at once lays out the sheet, so the click at x 100, y 5 lands in row 0 of
			// column 1.
			sheetView.paintImmediately(0, 0, sheetView.getWidth(), sheetView.getHeight());
			sheetView.requestFocusInWindow();
		});

		// A click on the column's name cell and Shift+Tab into it refill the box, and the column
		// stays a plural Number column.
		post(new MouseEvent(sheetView, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, 100, 5, 1, false, MouseEvent.BUTTON1));
		// The click selects column 1 and leaves the column plural.
		assertEquals(1, sheetView.getSelected().getCellCursor().getColCursor().getOuterColNum(sheet.getShown()));
		assertTrue(age.getOuterColumnSchema().isPlural());
		// Starting from column 2, Shift+Tab steps back into column 1.
		edt(() -> sheetView.setSelected(cell(sheet, 2, 1, 0)));
		post(new KeyEvent(sheetView, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_TAB, '\t'));
		assertEquals(1, sheetView.getSelected().getCellCursor().getColCursor().getOuterColNum(sheet.getShown()));
		assertTrue(age.getOuterColumnSchema().isPlural());
		JComboBox<?> box = field(main, "schemaComboBox");
		// Refilling the box shows Number without changing the column's plural flag.
		assertEquals("Number", box.getSelectedItem());

		// The user's pick in the box's list changes the type.
		JList<?> list = ((ComboPopup) box.getUI().getAccessibleChild(box, 0)).getList();
		// Index 2 is Date, and the mouse release on the list commits the pick.
		edt(() -> list.setSelectedIndex(2));
		post(new MouseEvent(list, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
		assertEquals("Date", ((ColumnSchema.Primitive) age.getOuterColumnSchema()).getType());
		// A pick in this box gives a Date schema without the plural flag, unlike the refill above.
		assertFalse(age.getOuterColumnSchema().isPlural());
	}
}
