/*
 * Opens a ViewTester window, paints its sheet view into an image and checks the sample it shows.
 * The checks cover five shown columns, a header text, a cell with three non-empty inner rows, red
 * marks only in column B, and a column E whose reference target is a second sheet with three
 * columns of its own.
 */
package no.evlelio.hier.view;

import static no.evlelio.hier.view.Gui.edt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

import no.evlelio.hier.model.ColumnSchema;
import no.evlelio.hier.model.WorkSheet;

class ViewTesterTest {
	/** Whether the painted sheet has a red warning mark between x0 and x1. */
	private static boolean marked(BufferedImage image, int x0, int x1) {
		for (int x = x0; x < x1; x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				if (image.getRGB(x, y) == Color.RED.getRGB()) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	void showsTheSampleSheetWithItsMarksAndNestedReference() throws Exception {
		ViewTester tester = edt(() -> new ViewTester());
		edt(() -> {
			tester.setSize(900, 500);
			tester.setVisible(true);
		});
		// Reads the private panel field; its first child is the scroll wrapper around the sheet
		// view.
		JPanel panel = Gui.field(tester, "panel");
		WorkSheetView view = ((ScrollableWorkSheetView) panel.getComponent(0)).getView();
		WorkSheet sheet = view.getModel();
		BufferedImage image = edt(() -> {
			// TYPE_INT_RGB has no alpha, so getRGB reports opaque colours that can equal
			// Color.RED.getRGB() exactly.
			BufferedImage i = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
			view.paint(i.getGraphics());
			return i;
		});

		assertTrue(view.isShowing());
		assertEquals(5, sheet.visualColCount(sheet.getShown()));
		assertEquals("Foo colB", Gui.text(sheet, 1, 0, 0));
		assertEquals(3, Gui.cell(sheet, 1, 2, 0).getCellCursor().nonEmptyInnerRowCount());
		// Column B is singular, so its second and third values are marked; column A has no mark.
		assertTrue(marked(image, 3 + 64, 3 + 128));
		assertFalse(marked(image, 0, 3 + 64));
		WorkSheet.OuterColCursor colE = new WorkSheet.OuterColCursor(sheet, sheet.getShown(), 4);
		WorkSheet other = ((ColumnSchema.Reference) colE.getOuterColumnSchema()).getReferenceTarget().getSheet();
		assertEquals("Other ColA", Gui.text(other, 0, 0, 0));
		// The target sheet's columns are counted under column E's child in the shown tree, not
		// under the sheet's own top level.
		assertEquals(3, other.visualColCount(sheet.getShown().getChild(colE)));
		edt(() -> tester.dispose());
	}
}
