/*
 * Drives the search bar of a running Main with simulated key presses and button clicks on the
 * event thread, then checks which Pets cell ends up selected and how the search field is coloured.
 * The setup gives People the rows Name, Alice and Bob, and gives Pets the columns Pet and Owner
 * with the rows Rex and bobtail. Rex's Owner cell refers to Bob's row. Each test places the
 * selection, enters text and reads the result through selected(). A white field marks a match and
 * a pink field marks none.
 */
package no.evlelio.hier.view;

import static no.evlelio.hier.view.Gui.cell;
import static no.evlelio.hier.view.Gui.edt;
import static no.evlelio.hier.view.Gui.field;
import static no.evlelio.hier.view.Gui.press;
import static no.evlelio.hier.view.Gui.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.time.Duration;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import no.evlelio.hier.model.WorkBook;
import no.evlelio.hier.model.WorkSheet;

class SearchBarTest {
	private WorkBook book = new WorkBook();
	private Main main;
	private WorkSheetView pets;
	private JTextField field;

	@BeforeEach
	void start() throws Exception {
		main = Gui.startMain(book, null, "People", "Pets");
		WorkSheet people = book.getSheet(0);
		WorkSheet petSheet = book.getSheet(1);
		pets = Gui.selectedView(main);
		edt(() -> {
			set(people, 0, 0, 0, "Name");
			set(people, 0, 1, 0, "Alice");
			set(people, 0, 2, 0, "Bob");
			set(petSheet, 0, 0, 0, "Pet");
			set(petSheet, 1, 0, 0, "Owner");
			set(petSheet, 0, 1, 0, "Rex");
			set(petSheet, 0, 2, 0, "bobtail");
			// Rex's Owner cell, at column 1 and row 1, refers to People row 2, so it shows Bob and
			// is found by a search for bob.
			Gui.refer(petSheet, 1, 1, people, 2);
			pets.setSelected(cell(petSheet, 0, 0, 0));
		});
		field = Main.searchBar.getSearchField();
	}

	@AfterEach
	void close() throws Exception {
		edt(() -> main.dispose());
	}

	/**
	 * Sets the whole text at once, then sends a single key press carrying its last character, and
	 * each check follows that press; the text must be non-empty or charAt throws.
	 */
	private void type(String text) throws Exception {
		edt(() -> {
			field.setText(text);
			press(field, KeyEvent.VK_A, text.charAt(text.length() - 1), 0);
		});
	}

	/**
	 * Gives the selection as "col,row", with the column counted in the view's shown column tree;
	 * "1,1" is Rex's Owner cell and "0,2" is bobtail.
	 */
	private String selected() {
		WorkSheet.InnerCellCursor c = pets.getSelected();
		return c.getCellCursor().getColCursor().getOuterColNum(pets.getModel().getShown()) + "," + c.getCellCursor().getRowCursor().getOuterRowNum();
	}

	@Test
	void findsPlainAndReferenceCellsForwardBackwardAndByCase() throws Exception {
		edt(() -> press(pets, KeyEvent.VK_F, 'f', KeyEvent.CTRL_DOWN_MASK));
		type("bob");
		// The reference cell shows its row of People, "Bob", and comes first.
		assertEquals("1,1", selected());
		assertEquals(Color.WHITE, field.getBackground());
		// Enter moves to the next match, bobtail at 0,2, and Shift+Enter goes back to the
		// reference cell.
		edt(() -> press(field, KeyEvent.VK_ENTER, '\n', 0));
		assertEquals("0,2", selected());
		edt(() -> press(field, KeyEvent.VK_ENTER, '\n', KeyEvent.SHIFT_DOWN_MASK));
		assertEquals("1,1", selected());

		JCheckBox caseCheck = field(Main.searchBar, "caseCheck");
		// With case matching on, lowercase bob still matches bobtail, Bob matches the reference
		// cell, and BOB matches nothing, so the field turns pink and the selection stays put.
		edt(() -> caseCheck.doClick());
		edt(() -> ((JButton) field(Main.searchBar, "nextButton")).doClick());
		assertEquals("0,2", selected());
		type("Bob");
		edt(() -> ((JButton) field(Main.searchBar, "prevButton")).doClick());
		assertEquals("1,1", selected());
		type("BOB");
		assertEquals(Color.PINK, field.getBackground());
		assertEquals("1,1", selected());
		edt(() -> press(field, KeyEvent.VK_BACK_SPACE, '\b', 0));
		assertEquals(Color.WHITE, field.getBackground());
	}

	@Test
	void aSearchFromPastTheDataScansTheWholeSheet() throws Exception {
		// The search starts at column 6, past the data, and still reaches the Owner header at 1,0,
		// so it wraps around the sheet without regard to case.
		edt(() -> pets.setSelected(cell(pets.getModel(), 6, 0, 0)));
		type("owner");
		assertEquals("1,0", selected());
		// Reading column 6 made it part of the sheet, so column 9 is past the data.
		edt(() -> pets.setSelected(cell(pets.getModel(), 9, 0, 0)));
		// The timeout bounds a search that starts past the data and finds nothing; it must end
		// with the field pink and the selection left in column 9.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> type("nothing like it"));
		assertEquals(Color.PINK, field.getBackground());
		assertTrue(selected().startsWith("9,"));

		// The text is set without a keystroke, so only the Enter below searches, starting from row
		// 5, which is past the last row, and wrapping to the reference cell.
		edt(() -> {
			pets.setSelected(cell(pets.getModel(), 0, 5, 0));
			field.setText("bob");
		});
		edt(() -> press(field, KeyEvent.VK_ENTER, '\n', 0));
		assertEquals("1,1", selected());
		assertEquals(Color.WHITE, field.getBackground());
	}
}
