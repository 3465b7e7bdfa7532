/*
 * Checks the Column Formatting window against a running Main. The window is opened through Main's
 * private launchFormatWindow and starts disabled with no worksheet. The test checks that it writes
 * type and plural changes to the selected column, turns a column into a reference with a reverse
 * column, and follows the selection without writing. It also checks that the window is hidden and
 * reused rather than rebuilt. Private members are reached by reflection.
 */
package no.evlelio.hier.view;

import static no.evlelio.hier.view.Gui.cell;
import static no.evlelio.hier.view.Gui.edt;
import static no.evlelio.hier.view.Gui.field;
import static no.evlelio.hier.view.Gui.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import no.evlelio.hier.model.ColumnSchema;
import no.evlelio.hier.model.WorkBook;
import no.evlelio.hier.model.WorkSheet;

class FormatWindowTest {
	private Main main;

	@AfterEach
	void close() throws Exception {
		edt(() -> main.dispose());
	}

	@Test
	void setsTheSelectedColumnsTypeAndPluralFlag() throws Exception {
		WorkBook book = new WorkBook();
		main = Gui.startMain(book, null);
		// The launcher is private, so it is called by reflection, on the event thread like the
		// program's own calls.
		Method launch = Main.class.getDeclaredMethod("launchFormatWindow");
		launch.setAccessible(true);
		edt(() -> launch.invoke(main));
		FormatWindow window = field(main, "formatWindow");
		// With no worksheet there is nothing to format.
		assertFalse(((JComboBox<?>) field(window, "typeComboBox")).isEnabled());

		WorkBookView bookView = field(main, "workBookView");
		for (String name : new String[] { "People", "Pets" }) {
			edt(() -> {
				bookView.addTab(new WorkSheet());
				bookView.renameTab(name);
			});
		}
		WorkSheet people = book.getSheet(0);
		WorkSheet pets = book.getSheet(1);
		WorkSheetView view = Gui.selectedView(main);
		edt(() -> {
			set(people, 0, 0, 0, "Name");
			set(pets, 0, 0, 0, "Pet");
			set(pets, 1, 0, 0, "Owner");
			// Selecting a cell in column 1 makes Owner the column the window edits.
			view.setSelected(cell(pets, 1, 1, 0));
		});
		JComboBox<?> type = field(window, "typeComboBox");
		JCheckBox plural = field(window, "pluralCheckBox");
		WorkSheet.OuterColCursor owner = cell(pets, 1, 0, 0).getCellCursor().getColCursor();
		assertTrue(type.isEnabled());
		assertEquals("Text", type.getSelectedItem());
		// Three primitive types plus one entry for each of the two sheets.
		assertEquals(5, type.getItemCount());

		// setSelectedItem fires the box's action listener just as a user's pick would, so the
		// schema is rewritten.
		edt(() -> type.setSelectedItem("Number"));
		edt(() -> plural.doClick());
		ColumnSchema schema = owner.getOuterColumnSchema();
		assertEquals("Number", ((ColumnSchema.Primitive) schema).getType());
		assertTrue(schema.isPlural());
		// The width stays at 63 through both rewrites.
		assertEquals(63.0, schema.getWidth());

		edt(() -> type.setSelectedItem("Items from People"));
		schema = owner.getOuterColumnSchema();
		assertSame(people, ((ColumnSchema.Reference) schema).getReferenceTarget().getSheet());
		// Choosing a sheet creates the reverse column at column 1 of People, named after the other
		// end.
		assertEquals("Pets (via \"Owner\")", Gui.text(people, 1, 0, 0));
		assertTrue(((ColumnSchema.Reference) people.getReverseColumn(owner).getOuterColumnSchema()).getReferenceTarget().equals(owner));

		// The window follows the selection without writing a schema.
		edt(() -> view.setSelected(cell(pets, 0, 1, 0)));
		// Column 0 is a plain Text column that is not plural, while Owner keeps its reference
		// schema.
		assertEquals("Text", type.getSelectedItem());
		assertFalse(plural.isSelected());
		assertTrue(owner.getOuterColumnSchema() instanceof ColumnSchema.Reference);
		// Closing only hides it, and the next launch shows the same window again.
		edt(() -> window.dispatchEvent(new java.awt.event.WindowEvent(window, java.awt.event.WindowEvent.WINDOW_CLOSING)));
		assertFalse(window.isVisible());
		// A second launch shows the same window that closing had hidden.
		edt(() -> launch.invoke(main));
		assertSame(window, field(main, "formatWindow"));
		assertTrue(window.isVisible());
		edt(() -> window.dispose());
	}
}
