/*
 * Builds two sample worksheets in memory and shows one of them in a Swing window. otherWorkSheet
 * fills a four-column sheet with text values, including a date-formatted column that mixes valid
 * dates with ones a strict "yyyy-MM-dd" parser rejects. generate builds a five-column sheet whose
 * column E holds a reference schema pointing at the first column of the sheet passed in. The
 * constructor lays out the frame, builds the other sheet first because generate needs it, and then
 * places the generated sheet inside a ScrollableWorkSheetView. main sets the look and feel and
 * creates the frame on the event dispatch thread.
 */
package no.evlelio.hier.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.swing.GroupLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;

import no.evlelio.hier.model.ColumnSchema;
import no.evlelio.hier.model.InnerCellValue;
import no.evlelio.hier.model.WorkSheet;

/**
 * <p>This class displays a hardcoded WorkSheet in a ScrollPane.</p>
 */
public class ViewTester extends JFrame {
    /**
     * Holds the sheet view; it is created by initComponents with a BorderLayout and filled by the
     * constructor.
     */
    private JPanel panel;

    public ViewTester() {
        // Must run before panel.add below, because panel is only assigned inside initComponents
        // and would otherwise still be null.
        initComponents();
        
        // The other sheet is built first because generate needs it as the target of column E's
        // reference schema and of the hidden-column setting.
        WorkSheet ot = otherWorkSheet();
        WorkSheet ws = generate(ot);

        ScrollableWorkSheetView tv = new ScrollableWorkSheetView(ws, null);
        tv.setBackground(Color.WHITE);
        // Added to a BorderLayout with no constraint, so the view lands in the center and
        // stretches with the panel as the frame is resized.
        panel.add(tv);
    }

    /**
     * Every cursor is built against the fresh sheet: column cursors take the sheet, its shown
     * column tree and an index, and row cursors take the sheet and an index. Cells are then
     * addressed by combining one column cursor and one row cursor.
     */
    public static WorkSheet otherWorkSheet() {
        WorkSheet ret = new WorkSheet();

        WorkSheet.OuterColCursor colA = new WorkSheet.OuterColCursor(ret, ret.getShown(), 0);
        WorkSheet.OuterColCursor colB = new WorkSheet.OuterColCursor(ret, ret.getShown(), 1);
        WorkSheet.OuterColCursor colC = new WorkSheet.OuterColCursor(ret, ret.getShown(), 2);
        WorkSheet.OuterColCursor colD = new WorkSheet.OuterColCursor(ret, ret.getShown(), 3);

        // Seven rows, 0 to 6; rows 5 and 6 are only written in column D, so columns A to C stay
        // empty there.
        WorkSheet.OuterRowCursor row0 = new WorkSheet.OuterRowCursor(ret, 0);
        WorkSheet.OuterRowCursor row1 = new WorkSheet.OuterRowCursor(ret, 1);
        WorkSheet.OuterRowCursor row2 = new WorkSheet.OuterRowCursor(ret, 2);
        WorkSheet.OuterRowCursor row3 = new WorkSheet.OuterRowCursor(ret, 3);
        WorkSheet.OuterRowCursor row4 = new WorkSheet.OuterRowCursor(ret, 4);
        WorkSheet.OuterRowCursor row5 = new WorkSheet.OuterRowCursor(ret, 5);
        WorkSheet.OuterRowCursor row6 = new WorkSheet.OuterRowCursor(ret, 6);

        // Each write pairs a column and a row cursor into an outer cell, then selects inner
        // position 0, the first value inside that cell. Row 0 carries heading text for the four
        // columns.
        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colA, row0), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("Other ColA"));

        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colB, row0), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("Other ColB"));

        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colC, row0), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("Other ColC"));

        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colD, row0), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("OtherDate ColD"));


        // Columns

        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colA, row1), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("OtherA1"));
        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colA, row2), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("OtherA2"));
        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colA, row3), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("OtherA3"));
        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colA, row4), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("OtherA4"));

        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colB, row1), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("OtherB1"));
        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colB, row2), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("OtherB2"));
        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colB, row3), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("OtherB3"));
        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colB, row4), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("OtherB4"));


        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colC, row1), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("OtherC1"));
        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colC, row2), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("OtherC2"));
        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colC, row3), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("OtherC3"));
        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colC, row4), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("OtherC4"));


        // Columns

        colA.setOuterColumnSchema(new ColumnSchema.Primitive(30, false));
        // Across this file the second argument is false for the columns whose test data is
        // labelled singular and true for the one labelled plural.
        colB.setOuterColumnSchema(new ColumnSchema.Primitive(64, false));
        colC.setOuterColumnSchema(new ColumnSchema.Primitive(30, false));

        // Date column of schema "yyyy-MM-dd"
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        // Strict parsing makes the formatter reject out-of-range fields; a lenient one would turn
        // "2008-02-30" into 1 March 2008 instead of failing.
        df.setLenient(false);
        // Only column D gets the three-argument schema that carries the formatter, so it is the
        // only column tied to the date pattern.
        colD.setOuterColumnSchema(new ColumnSchema.Primitive(100, false, df));


        // Plain text that cannot match the "yyyy-MM-dd" pattern.
        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colD, row1), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("Not a date"));

        // Rows 2 to 4 hold well-formed dates that parse under the strict pattern.
        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colD, row2), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("2008-05-04"));

        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colD, row3), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("2002-05-01"));

        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colD, row4), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("2005-05-05"));

        // Matches the pattern's shape, but 2008 has only 29 days in February, so strict parsing
        // rejects day 30.
        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colD, row5), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("2008-02-30"));

        // A written month name does not match the numeric pattern, so this also fails to parse.
        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colD, row6), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("April 5 2008"));

        // The result has values in rows 0 to 4 of columns A to C and rows 0 to 6 of column D.
        return ret;
    }

    /**
     * The other sheet is used only for column E's reference schema and for the hidden-column call
     * near the end; none of its cells are copied into the result.
     */
    public static WorkSheet generate(WorkSheet other) {
        WorkSheet ret = new WorkSheet();

        WorkSheet.OuterColCursor colA = new WorkSheet.OuterColCursor(ret, ret.getShown(), 0);
        WorkSheet.OuterColCursor colB = new WorkSheet.OuterColCursor(ret, ret.getShown(), 1);
        WorkSheet.OuterColCursor colC = new WorkSheet.OuterColCursor(ret, ret.getShown(), 2);
        WorkSheet.OuterColCursor colD = new WorkSheet.OuterColCursor(ret, ret.getShown(), 3);
        WorkSheet.OuterColCursor colE = new WorkSheet.OuterColCursor(ret, ret.getShown(), 4);

        WorkSheet.OuterRowCursor row0 = new WorkSheet.OuterRowCursor(ret, 0);
        WorkSheet.OuterRowCursor row1 = new WorkSheet.OuterRowCursor(ret, 1);
        WorkSheet.OuterRowCursor row2 = new WorkSheet.OuterRowCursor(ret, 2);
        WorkSheet.OuterRowCursor row3 = new WorkSheet.OuterRowCursor(ret, 3);
        WorkSheet.OuterRowCursor row4 = new WorkSheet.OuterRowCursor(ret, 4);
        // Rows 5 and 6 get no cursor, so they stay empty in every column while row 7 holds values
        // after the gap.
        WorkSheet.OuterRowCursor row7 = new WorkSheet.OuterRowCursor(ret, 7);


        // Columns

        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colA, row1), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("A1 (singular)"));
        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colA, row2), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("A2"));
        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colA, row3), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("A3"));
        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colA, row4), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("A4"));

        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colB, row1), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("B1 (singular)"));
        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colB, row2), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("B2.1"));

        // When the columns are set to singular, these will be shown in red
        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colB, row2), 1)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("B2.2"));
        // Together with the two writes above, B2 holds three values at inner positions 0, 1 and 2,
        // under a schema whose second argument is false.
        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colB, row2), 2)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("B2.3 (red because this column is supposed to be singular)"));

        
        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colB, row3), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("B3"));
        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colB, row4), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("B4"));


        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colC, row1), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("C1 (singular)"));
        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colC, row2), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("C2"));

        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colC, row3), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("C3dog"));
        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colC, row4), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("C4"));

        // Position 2 is written while position 1 never is, leaving a gap between the two values in
        // C4.
        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colC, row4), 2)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("The quick brown fox jumped over the lazy dog"));

        // Row 7 puts a long sentence after the empty rows 5 and 6.
        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colC, row7), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("The quick brown fox jumped over the lazy dog"));


        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colD, row1), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("D1 (plural)"));
        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colD, row2), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("D2"));

        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colD, row3), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("D3dog"));
        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colD, row4), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("D4"));

        // Multiple values per cell
        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colD, row4), 2)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("The quick brown fox jumped over the lazy dog"));

        // Same long text in D7 as in C7; D4 also holds values at positions 0 and 2.
        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colD, row7), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("The quick brown fox jumped over the lazy dog"));


        // Headings
        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colA, row0), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("Foo colA"));

        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colB, row0), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("Foo colB"));

        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colC, row0), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("Foo colC"));

        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colD, row0), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("Foo colD"));

        // Column E receives only this heading; no data rows are written for it here.
        new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(colE, row0), 0)
                .setInnerCellValue(new InnerCellValue.PrimitiveValue("Foo colE"));


        // ColumnSchema

        colA.setOuterColumnSchema(new ColumnSchema.Primitive(63, false));

        // Column b is supposed to have cells with exactly 1 data entry
        colB.setOuterColumnSchema(new ColumnSchema.Primitive(63, false));

        // C is configured like B, yet C4 holds two values, so it also breaks the exactly-one-entry
        // rule described for B.
        colC.setOuterColumnSchema(new ColumnSchema.Primitive(63, false));        
        // The reference targets index 0 of the other sheet through a cursor built on that sheet's
        // own shown tree, so E links to the column headed "Other ColA".
        colE.setOuterColumnSchema(new ColumnSchema.Reference(250, true, new WorkSheet.OuterColCursor(other, other.getShown(), 0)));

        // D's second argument is true, matching its "plural" label and the two values stored in
        // D4.
        colD.setOuterColumnSchema(new ColumnSchema.Primitive(80, true));


        // Looks up column E's node in this sheet's shown tree and passes true to setHidden, with a
        // cursor for index 1 of the other sheet, the same index as its "Other ColB" column. That
        // cursor is built on a new ColumnTree rather than on other.getShown().
        ret.getShown().getChild(colE).setHidden(new WorkSheet.OuterColCursor(other, new WorkSheet.ColumnTree(), 1), true);

        return ret;
    }
    
    
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        // Created here because the constructor adds the sheet view to this panel after
        // initComponents returns.
        panel = new JPanel();

        // Closing the window ends the whole program, not just the frame.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        panel.setLayout(new BorderLayout());

        // The panel stretches in both directions with a preferred size of 400 by 300 and no
        // practical maximum, so it always fills the content pane.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(panel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(panel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
        );

        // pack runs before the constructor adds the sheet view, so the starting frame size comes
        // from the 400 by 300 preferred size rather than from the view's contents.
        pack();
    }// </editor-fold>//GEN-END:initComponents
    
    /**
    * @param args the command line arguments
    */
    public static void main(String args[]) {
        try {
            // Uses the platform's native look if one can be loaded.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            // A look-and-feel failure is only printed, and the default look is kept, so startup
            // continues.
            System.err.println(e);
        }
        
        // Swing components are meant to be created on the event dispatch thread, so the frame,
        // both worksheets and the view are built inside this Runnable.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                new ViewTester().setVisible(true);
            }
        });
    }
    
}
