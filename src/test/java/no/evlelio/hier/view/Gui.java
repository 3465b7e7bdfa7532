package no.evlelio.hier.view;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import no.evlelio.hier.model.InnerCellValue;
import no.evlelio.hier.model.WorkBook;
import no.evlelio.hier.model.WorkSheet;

/**
 * Runs test steps on the event thread, as the program does, and reaches the parts that Main and
 * the views keep private.
 */
class Gui {
	/**
	 * Runs step on the event thread and waits for it. Any exception the step throws is rethrown on
	 * the calling thread.
	 */
	static <T> T edt(Callable<T> step) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(step.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null) {
			throw failure.get();
		}
		// Model changes notify their observers later on the event thread; let them run.
		SwingUtilities.invokeAndWait(() -> {});
		// A second empty round also runs any work that those notifications queue in turn.
		SwingUtilities.invokeAndWait(() -> {});
		return result.get();
	}

	interface Step {
		void run() throws Exception;
	}

	static void edt(Step step) throws Exception {
		edt(() -> {
			step.run();
			return null;
		});
	}

	/**
	 * Starts the spreadsheet as Main.main does, and adds the named sheets through its tabs.
	 */
	static Main startMain(WorkBook book, String path, String... sheets) throws Exception {
		Main main = edt(() -> new Main(book, path));
		edt(() -> main.setVisible(true));
		WorkBookView view = field(main, "workBookView");
		for (String name : sheets) {
			edt(() -> {
				view.addTab(new WorkSheet());
				view.renameTab(name);
			});
		}
		return main;
	}

	static WorkSheetView selectedView(Main main) throws Exception {
		WorkBookView view = field(main, "workBookView");
		return ((ScrollableWorkSheetView) view.getSelectedComponent()).getView();
	}

	/**
	 * Answers the modal dialog that a step opens: types text into its field, if it has one, and
	 * presses OK. A file chooser is given text as the file.
	 */
	static void answer(Runnable opensDialog, String text) throws Exception {
		// This uses invokeLater, not edt. A modal dialog blocks the step that opens it until the
		// dialog is answered, so waiting for the step would hang.
		SwingUtilities.invokeLater(opensDialog);
		// Polls up to 100 times, 100 ms apart, which is about 10 seconds, before failing.
		for (int tries = 0; tries < 100; tries++) {
			Thread.sleep(100);
			Boolean answered = edt(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()) {
						pressOk((Container) w, text);
						return true;
					}
				}
				return false;
			});
			if (answered) {
				// Lets the work that follows the closed dialog finish before the caller goes on.
				edt(() -> {});
				return;
			}
		}
		throw new AssertionError("no dialog");
	}

	/**
	 * Walks the children depth first. Text goes into every text field met before OK, so a field
	 * must come before the button in component order. A file chooser takes text as the file and
	 * approves it at once.
	 */
	private static boolean pressOk(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof JFileChooser) {
				((JFileChooser) child).setSelectedFile(new File(text));
				((JFileChooser) child).approveSelection();
				return true;
			} else if (child instanceof JTextField && text != null) {
				((JTextField) child).setText(text);
			} else if (child instanceof JButton && ((JButton) child).getText().equals("OK")) {
				((JButton) child).doClick();
				return true;
			} else if (child instanceof Container && pressOk((Container) child, text)) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}

	static void press(Component c, int keyCode, char keyChar, int modifiers) {
		// Sends only the pressed event, with no typed event after it.
		c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, keyCode, keyChar));
	}

	static WorkSheet.InnerCellCursor cell(WorkSheet sheet, int col, int row, int inner) {
		return new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(
				new WorkSheet.OuterColCursor(sheet, sheet.getShown(), col), new WorkSheet.OuterRowCursor(sheet, row)), inner);
	}

	static void set(WorkSheet sheet, int col, int row, int inner, String text) {
		cell(sheet, col, row, inner).setInnerCellValue(new InnerCellValue.PrimitiveValue(text));
	}

	/** Gives column col of from the type "Items from" to, and points its row row at toRow. */
	static void refer(WorkSheet from, int col, int row, WorkSheet to, int toRow) {
		WorkSheet.OuterColCursor c = cell(from, col, 0, 0).getCellCursor().getColCursor();
		// The schema is set before the reference, so the reference is written into a reference
		// column.
		c.setOuterColumnSchema(Main.newReferenceSchema(to, c));
		InnerCellValue.ReferenceValue.setReference(cell(from, col, row, 0), new WorkSheet.OuterRowCursor(to, toRow));
	}

	static String text(WorkSheet sheet, int col, int row, int inner) {
		return cell(sheet, col, row, inner).getInnerCellValue().toString();
	}
}
