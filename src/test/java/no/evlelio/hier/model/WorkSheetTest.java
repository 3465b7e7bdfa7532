/*
 * Exercises the WorkSheet model through its cursors with no window open. It covers several inner
 * values in one cell, the checks Primitive column types apply to values, and column moves and
 * deletes being reported to observers. It also covers references between two sheets, which keep a
 * reverse column in the target sheet. Cells are addressed by column, row and inner index through
 * the cell helper, which counts columns in the sheet's shown column tree.
 */
package no.evlelio.hier.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class WorkSheetTest {
	/**
	 * Each call makes a fresh cursor chain of column, row, cell and inner slot; col is counted
	 * within the sheet's shown column tree.
	 */
	static WorkSheet.InnerCellCursor cell(WorkSheet sheet, int col, int row, int inner) {
		return new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(
				new WorkSheet.OuterColCursor(sheet, sheet.getShown(), col), new WorkSheet.OuterRowCursor(sheet, row)), inner);
	}

	/**
	 * Writes a plain text value; as the first test shows, writing also grows the sheet to reach
	 * the cell.
	 */
	static void set(WorkSheet sheet, int col, int row, int inner, String text) {
		cell(sheet, col, row, inner).setInnerCellValue(new InnerCellValue.PrimitiveValue(text));
	}

	@Test
	void aCellHoldsSeveralValuesAndCountsTheGapBetweenThem() {
		WorkSheet sheet = new WorkSheet();
		set(sheet, 1, 2, 0, "first");
		set(sheet, 1, 2, 2, "third");

		// Only slots 0 and 2 hold values, yet the count runs to the last non-empty slot: 3, not 2.
		assertEquals(3, cell(sheet, 1, 2, 0).getCellCursor().nonEmptyInnerRowCount());
		assertEquals("first", cell(sheet, 1, 2, 0).getInnerCellValue().toString());
		assertInstanceOf(InnerCellValue.EmptyValue.class, cell(sheet, 1, 2, 1).getInnerCellValue());
		assertEquals("third", cell(sheet, 1, 2, 2).getInnerCellValue().toString());
		// Writing expands the sheet to the cell; reading past it does not.
		assertEquals(3, sheet.visualRowCount());
		assertEquals(2, sheet.visualColCount(sheet.getShown()));
		assertEquals(0, cell(sheet, 5, 9, 0).getCellCursor().nonEmptyInnerRowCount());
		assertEquals(3, sheet.visualRowCount());
		// A trailing empty value does not count.
		cell(sheet, 1, 2, 2).setInnerCellValue(new InnerCellValue.EmptyValue());
		// With slot 2 cleared, slot 1 is empty as well, so the count falls back to 1.
		assertEquals(1, cell(sheet, 1, 2, 0).getCellCursor().nonEmptyInnerRowCount());
	}

	@Test
	void numberAndDateColumnsRejectValuesThatDoNotFit() {
		// The last argument selects the format by index, and the getType checks below confirm 1 is
		// Number, 2 is Date and 0 is Text; 63 is the width.
		ColumnSchema number = new ColumnSchema.Primitive(63, false, 1);
		ColumnSchema date = new ColumnSchema.Primitive(63, false, 2);
		ColumnSchema text = new ColumnSchema.Primitive(63, false, 0);

		// Spaces around a number are accepted.
		assertTrue(number.valueConforms(new InnerCellValue.PrimitiveValue(" 42.5 ")));
		assertFalse(number.valueConforms(new InnerCellValue.PrimitiveValue("forty")));
		// A value must fit whole, not only its start.
		assertFalse(number.valueConforms(new InnerCellValue.PrimitiveValue("12abc")));
		// Dates are checked strictly: a leap day in a leap year passes, while a thirtieth of
		// February, trailing words or another layout all fail.
		assertFalse(date.valueConforms(new InnerCellValue.PrimitiveValue("2008-02-28 noon")));
		assertTrue(date.valueConforms(new InnerCellValue.PrimitiveValue("2008-02-29")));
		assertFalse(date.valueConforms(new InnerCellValue.PrimitiveValue("2008-02-30")));
		assertFalse(date.valueConforms(new InnerCellValue.PrimitiveValue("April 5 2008")));
		assertTrue(text.valueConforms(new InnerCellValue.PrimitiveValue("anything")));
		// An empty value conforms whatever the type.
		assertTrue(number.valueConforms(new InnerCellValue.EmptyValue()));
		assertEquals("Number", ((ColumnSchema.Primitive) number).getType());
		assertEquals("Date", ((ColumnSchema.Primitive) date).getType());
		assertEquals("Text", ((ColumnSchema.Primitive) text).getType());
	}

	@Test
	void movingAColumnToTheFrontOrDeletingItTellsTheSheetsObservers() throws Exception {
		WorkSheet sheet = new WorkSheet();
		set(sheet, 0, 0, 0, "A");
		set(sheet, 1, 0, 0, "B");
		set(sheet, 2, 0, 0, "C");
		// Observers are notified later on the event thread, so this wait lets the notices from the
		// writes above pass before the observer is added.
		SwingUtilities.invokeAndWait(() -> {});
		List<Object> seen = new ArrayList<Object>();
		sheet.addObserver((o, arg) -> seen.add(arg));

		// Column 2 moves to position 0, so "C" is now read at column 0, and exactly one notice
		// arrives.
		new WorkSheet.OuterColCursor(sheet, sheet.getShown(), 2).moveColumnToFront();
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals("C", cell(sheet, 0, 0, 0).getInnerCellValue().toString());
		assertEquals(1, seen.size());

		// After the move the order is C, A, B; deleting column 1 removes A, so B shifts into
		// column 1.
		new WorkSheet.OuterColCursor(sheet, sheet.getShown(), 1).deleteColumn();
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals("B", cell(sheet, 1, 0, 0).getInnerCellValue().toString());
		assertEquals(2, seen.size());
	}

	@Test
	void aReferenceIsStoredAtBothEndsAndOverwritingClearsBoth() {
		WorkSheet people = new WorkSheet();
		people.setName("People");
		WorkSheet pets = new WorkSheet();
		pets.setName("Pets");
		set(people, 0, 0, 0, "Name");
		set(people, 0, 1, 0, "Alice");
		set(pets, 0, 0, 0, "Pet");
		set(pets, 1, 0, 0, "Owner");
		set(pets, 0, 1, 0, "Rex");
		WorkSheet.OuterColCursor owner = new WorkSheet.OuterColCursor(pets, pets.getShown(), 1);
		// Asking for the reverse column creates it in the target sheet, and the owner column's
		// Reference schema then points at it.
		WorkSheet.OuterColCursor reverse = people.getReverseColumn(owner);
		owner.setOuterColumnSchema(new ColumnSchema.Reference(63, true, reverse));

		// Stores a ReferenceValue in the owner cell and one pointing back, in the reverse column
		// of the target row.
		InnerCellValue.ReferenceValue.setReference(cell(pets, 1, 1, 0), new WorkSheet.OuterRowCursor(people, 1));

		// The reverse column is made after the last column and named after the other end.
		assertEquals(1, reverse.getOuterColNum(new WorkSheet.ColumnTree()));
		assertEquals("Pets (via \"Owner\")", reverse.getColumnName());
		assertTrue(((ColumnSchema.Reference) reverse.getOuterColumnSchema()).getReferenceTarget().equals(owner));
		InnerCellValue back = new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(reverse, new WorkSheet.OuterRowCursor(people, 1)), 0).getInnerCellValue();
		InnerCellValue forth = cell(pets, 1, 1, 0).getInnerCellValue();
		assertEquals(1, ((InnerCellValue.ReferenceValue) back).getTarget().getCellCursor().getRowCursor().getOuterRowNum());
		assertSame(pets, ((InnerCellValue.ReferenceValue) back).getTarget().getCellCursor().getSheet());
		assertTrue(owner.getOuterColumnSchema().valueConforms(forth));
		// The cell shows the referred row through the column's child tree, which hides the way back.
		assertEquals("Alice", forth.stringRep(pets.getShown().getChild(owner)));
		// With a plain tree nothing is hidden, so the way back to the referring row is followed
		// too and its value is appended.
		assertEquals("Alice / Rex", forth.stringRep(new WorkSheet.ColumnTree()));

		// A second reference from another row goes into the next free slot.
		set(pets, 0, 2, 0, "Tom");
		// The same target row now holds two back references, in slots 0 and 1.
		InnerCellValue.ReferenceValue.setReference(cell(pets, 1, 2, 0), new WorkSheet.OuterRowCursor(people, 1));
		assertEquals(2, new WorkSheet.OuterCellCursor(reverse, new WorkSheet.OuterRowCursor(people, 1)).nonEmptyInnerRowCount());

		// Overwriting the owner cell with text empties slot 0 of the back column, and leaves a
		// value the Reference column rejects.
		cell(pets, 1, 1, 0).setInnerCellValue(new InnerCellValue.PrimitiveValue("nobody"));
		assertInstanceOf(InnerCellValue.EmptyValue.class, new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(reverse, new WorkSheet.OuterRowCursor(people, 1)), 0).getInnerCellValue());
		assertFalse(owner.getOuterColumnSchema().valueConforms(cell(pets, 1, 1, 0).getInnerCellValue()));
		// Setting a reference again reuses the reverse column and the empty slot.
		assertTrue(people.getReverseColumn(owner).equals(reverse));
		InnerCellValue.ReferenceValue.setReference(cell(pets, 1, 1, 0), new WorkSheet.OuterRowCursor(people, 1));
		assertInstanceOf(InnerCellValue.ReferenceValue.class, new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(reverse, new WorkSheet.OuterRowCursor(people, 1)), 0).getInnerCellValue());
		// The people sheet still has just its name column and the one reverse column.
		assertEquals(2, people.visualColCount(new WorkSheet.ColumnTree()));
	}
}
