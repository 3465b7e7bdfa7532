/*
 * Shows and changes the schema of the column that holds the selected cell in the current worksheet
 * tab. The constructor connects the combo box and the check box to changeType and changePlural,
 * which replace the column's ColumnSchema with a new one. It also listens to the WorkBookView, so
 * a selection, schema or tab change calls update. update rebuilds the list from the primitive type
 * names plus one "Items from" entry per sheet, then selects the column's current entry. A list
 * index therefore encodes the choice: below the number of primitive types it is a format, and from
 * there on it is a sheet.
 */
package no.evlelio.hier.view;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;

import no.evlelio.hier.model.ColumnSchema;
import no.evlelio.hier.model.WorkBook;
import no.evlelio.hier.model.WorkSheet;
import no.evlelio.hier.view.events.WorkBookViewEvent;
import no.evlelio.hier.view.events.WorkBookViewListener;

/**
 * The Column Formatting window: the data type and the plural flag of the selected column. Main
 * makes it once and shows it again, so closing it only hides it.
 */
@SuppressWarnings("serial")
public class FormatWindow extends JFrame {
	private WorkBook workBook;
	private WorkBookView workBookView;
	private JComboBox<String> typeComboBox = new JComboBox<String>();
	private JCheckBox pluralCheckBox = new JCheckBox("Plural");

	public FormatWindow(WorkBook workBook, WorkBookView workBookView) {
		super("Column Formatting");
		this.workBook = workBook;
		this.workBookView = workBookView;
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		getContentPane().setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
		getContentPane().add(new JLabel("Column data type:"));
		getContentPane().add(typeComboBox);
		pluralCheckBox.setMnemonic(KeyEvent.VK_P);
		getContentPane().add(pluralCheckBox);

		// This fires for any selection made through the box itself, by the user or by
		// setSelectedItem from code, and each one rewrites the column's schema.
		typeComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changeType(typeComboBox.getSelectedIndex());
			}
		});
		pluralCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changePlural(pluralCheckBox.isSelected());
			}
		});

		workBookView.addWorkBookViewListener(new WorkBookViewListener() {
			public void selectionChanged(WorkBookViewEvent evt) {
				update();
			}

			public void focusEditPanel(WorkBookViewEvent evt) {
			}

			public void focusEditPanel(WorkBookViewEvent evt, KeyEvent e) {
			}

			public void columnSchemaChanged(WorkBookViewEvent evt) {
				update();
			}

			public void tabChanged(WorkBookViewEvent evt) {
				update();
			}
		});
		// Filling the box before pack sizes the window for the full list; with no worksheet open,
		// the controls start disabled.
		update();
		pack();
	}

	/**
	 * The column of the selected cell, or null when no worksheet is selected.
	 */
	private WorkSheet.OuterColCursor selectedColumn() {
		// With no tab open getSelectedComponent gives null, which fails instanceof, so this
		// returns null and update disables both controls.
		if (!(workBookView.getSelectedComponent() instanceof ScrollableWorkSheetView)) {
			return null;
		}
		return ((ScrollableWorkSheetView) workBookView.getSelectedComponent()).getView().getSelected().getCellCursor().getColCursor();
	}

	/**
	 * Fills the controls from the selected column's schema. As in Main.updateSchemaComboBox, the
	 * type is selected in the model before setModel, and setSelected fires no action event, so a
	 * refresh never writes a schema.
	 */
	private void update() {
		// The model is built fresh on every refresh, so sheets added or renamed since the last one
		// appear in the list.
		DefaultComboBoxModel<String> comboModel = new DefaultComboBoxModel<String>(ColumnSchema.Primitive.types);
		for (int i = 0; i < workBook.getSheetCount(); i++) {
			comboModel.addElement("Items from " + workBook.getSheet(i).getName());
		}
		WorkSheet.OuterColCursor col = selectedColumn();
		typeComboBox.setEnabled(col != null);
		pluralCheckBox.setEnabled(col != null);
		if (col != null) {
			ColumnSchema schema = col.getOuterColumnSchema();
			// A reference column is shown by the name of the sheet its target column belongs to,
			// matching the labels built above; any other schema is treated as Primitive and
			// selected by its type name.
			if (schema instanceof ColumnSchema.Reference) {
				comboModel.setSelectedItem("Items from " + ((ColumnSchema.Reference) schema).getReferenceTarget().getSheet().getName());
			} else {
				comboModel.setSelectedItem(((ColumnSchema.Primitive) schema).getType());
			}
			pluralCheckBox.setSelected(schema.isPlural());
		}
		typeComboBox.setModel(comboModel);
	}

	/**
	 * Example: with n primitive types, index n - 1 is the last format, index n is sheet 0 and
	 * index n + 1 is sheet 1. A primitive choice keeps the old width and plural flag; a reference
	 * schema comes from Main.newReferenceSchema, which is also given the column.
	 */
	private void changeType(int index) {
		WorkSheet.OuterColCursor col = selectedColumn();
		ColumnSchema oldSchema = col.getOuterColumnSchema();
		if (index < ColumnSchema.Primitive.types.length) {
			col.setOuterColumnSchema(new ColumnSchema.Primitive(oldSchema.getWidth(), oldSchema.isPlural(), index));
		} else {
			col.setOuterColumnSchema(Main.newReferenceSchema(workBook.getSheet(index - ColumnSchema.Primitive.types.length), col));
		}
	}

	/**
	 * Builds a new schema of the same kind with the same width and target or format, and swaps
	 * only the flag.
	 */
	private void changePlural(boolean plural) {
		WorkSheet.OuterColCursor col = selectedColumn();
		ColumnSchema oldSchema = col.getOuterColumnSchema();
		if (oldSchema instanceof ColumnSchema.Reference) {
			col.setOuterColumnSchema(new ColumnSchema.Reference(oldSchema.getWidth(), plural, ((ColumnSchema.Reference) oldSchema).getReferenceTarget()));
		} else {
			col.setOuterColumnSchema(new ColumnSchema.Primitive(oldSchema.getWidth(), plural, ((ColumnSchema.Primitive) oldSchema).getFormat()));
		}
	}
}
