package no.evlelio.hier.view;

import static no.evlelio.hier.view.Gui.answer;
import static no.evlelio.hier.view.Gui.edt;
import static no.evlelio.hier.view.Gui.field;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import no.evlelio.hier.model.WorkBook;

class WorkBookViewTest {
	private Main main;

	@AfterEach
	void close() throws Exception {
		edt(() -> main.dispose());
	}

	/**
	 * Gives "sheet=tab label" pairs in workbook order, so any mismatch between tabs and sheets
	 * shows in one string.
	 */
	private static String names(WorkBook book, WorkBookView view) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < book.getSheetCount(); i++) {
			s.append(book.getSheet(i).getName()).append('=')
					.append(((WorkBookView.TabComponent) view.getTabComponentAt(i)).getLabel().getText()).append(' ');
		}
		return s.toString().trim();
	}

	/** The mouse event at a part of the width of a tab, half way down. */
	private static void mouse(WorkBookView view, int id, Component tab, double xPart, int clicks) {
		Point p = SwingUtilities.convertPoint(tab, (int) (tab.getWidth() * xPart), tab.getHeight() / 2, view);
		view.dispatchEvent(new MouseEvent(view, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, clicks, false, MouseEvent.BUTTON1));
	}

	@Test
	void sheetsAreAddedRenamedMovedAndDeletedInTabsAndWorkbookAlike() throws Exception {
		WorkBook book = new WorkBook();
		// With no sheets, tab 0 is the add tab.
		main = Gui.startMain(book, null);
		WorkBookView view = field(main, "workBookView");
		// A click on the add tab adds a sheet and asks its name.
		answer(() -> mouse(view, MouseEvent.MOUSE_CLICKED, view.getTabComponentAt(0), 0.5, 1), "A");
		// answer supplies the text for the name dialog that addTab opens.
		answer(() -> view.addTab(), "B");
		answer(() -> view.addTab(), "C");
		assertEquals("A=A B=B C=C", names(book, view));

		// A double click on the selected tab renames it.
		answer(() -> mouse(view, MouseEvent.MOUSE_CLICKED, view.getTabComponentAt(2), 0.5, 2), "Cats");
		assertEquals("A=A B=B Cats=Cats", names(book, view));

		// Moving A from index 0 to 2 must move the sheet in the workbook too.
		edt(() -> view.moveTab(0, 2));
		assertEquals("B=B Cats=Cats A=A", names(book, view));
		// A drag that crosses two tabs at once.
		edt(() -> mouse(view, MouseEvent.MOUSE_PRESSED, view.getTabComponentAt(0), 0.5, 1));
		edt(() -> mouse(view, MouseEvent.MOUSE_DRAGGED, view.getTabComponentAt(2), 0.9, 1));
		edt(() -> mouse(view, MouseEvent.MOUSE_RELEASED, view.getTabComponentAt(2), 0.9, 1));
		assertEquals("Cats=Cats A=A B=B", names(book, view));
		assertEquals(2, view.getSelectedIndex());

		// The cross on the selected tab deletes it once the confirmation is answered.
		answer(() -> ((WorkBookView.TabComponent) view.getTabComponentAt(2)).getButton().doClick(), null);
		assertEquals("Cats=Cats A=A", names(book, view));
		// Sheet tabs come first, at their workbook indices, and the add tab follows, so two sheets
		// give three tabs.
		assertEquals(3, view.getTabCount());
	}
}
