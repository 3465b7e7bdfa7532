/*
 * Drives the Show/Hide Columns tree of a running Main with mouse events sent the way the system
 * sends them. Clicking a column's check box hides or shows that column of the current sheet. For a
 * column of a referred sheet, it changes what a reference cell shows instead. After each click the
 * tree must no longer be editing.
 */
package no.evlelio.hier.view;

import static no.evlelio.hier.view.Gui.cell;
import static no.evlelio.hier.view.Gui.edt;
import static no.evlelio.hier.view.Gui.field;
import static no.evlelio.hier.view.Gui.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import no.evlelio.hier.model.InnerCellValue;
import no.evlelio.hier.model.WorkBook;
import no.evlelio.hier.model.WorkSheet;

class ColumnJTreeTest {
	private Main main;

	@AfterEach
	void close() throws Exception {
		edt(() -> main.dispose());
	}

	/** A single click on the check box of the row named name, as the mouse sends it. */
	private static void click(JTree tree, String name) throws Exception {
		// The bounds are read on the event thread, and the row is found by its node's text.
		Rectangle box = edt(() -> {
			for (int i = 0; i < tree.getRowCount(); i++) {
				TreePath path = tree.getPathForRow(i);
				if (path.getLastPathComponent().toString().equals(name)) {
					return tree.getPathBounds(path);
				}
			}
			throw new AssertionError(name + " is not in the tree");
		});
		// Eight pixels in from the row's left edge is meant to fall on the check box; the y is
		// halfway down the row.
		int x = box.x + 8;
		int y = box.y + box.height / 2;
		// Press, release and click are sent in turn, each with a click count of 1, which
		// ColumnJTreeEditor.isCellEditable requires before it starts an edit.
		for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
			edt(() -> tree.dispatchEvent(new MouseEvent(tree, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1)));
		}
	}

	@Test
	void unTickingAColumnHidesItInTheSheetOrInTheNestedRows() throws Exception {
		WorkBook book = new WorkBook();
		main = Gui.startMain(book, null, "People", "Pets");
		WorkSheet people = book.getSheet(0);
		WorkSheet pets = book.getSheet(1);
		WorkSheet.OuterColCursor owner = cell(pets, 1, 0, 0).getCellCursor().getColCursor();
		edt(() -> {
			set(people, 0, 0, 0, "Name");
			set(people, 1, 0, 0, "Born");
			set(people, 0, 1, 0, "Alice");
			set(people, 1, 1, 0, "1990");
			set(pets, 0, 0, 0, "Pet");
			set(pets, 1, 0, 0, "Owner");
			set(pets, 0, 1, 0, "Rex");
			Gui.refer(pets, 1, 1, people, 1);
		});
		JTree tree = field(main, "columnJTree");
		InnerCellValue ref = cell(pets, 1, 1, 0).getInnerCellValue();
		// Before anything is hidden, the reference shows both columns of the referred row.
		assertEquals("Alice / 1990", ref.stringRep(pets.getShown().getChild(owner)));

		click(tree, "Pet");
		// Hiding Pet leaves only Owner shown, and ticking it again brings the count back to two.
		assertEquals(1, pets.visualColCount(pets.getShown()));
		click(tree, "Pet");
		assertEquals(2, pets.visualColCount(pets.getShown()));
		assertFalse(tree.isEditing());

		// Clicking Born changes neither sheet's column count, and people's three columns include
		// the reverse column; only the text the reference shows drops the hidden value.
		click(tree, "Born");
		assertEquals(2, pets.visualColCount(pets.getShown()));
		assertEquals(3, people.visualColCount(people.getShown()));
		assertEquals("Alice", ref.stringRep(pets.getShown().getChild(owner)));
		click(tree, "Born");
		assertEquals("Alice / 1990", ref.stringRep(pets.getShown().getChild(owner)));
	}
}
