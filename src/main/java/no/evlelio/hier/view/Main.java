/*
 * Main window of a relational spreadsheet study application: a Swing frame that shows a
 * WorkBookView of sheets, an edit panel above it for the selected cell's column type and contents,
 * a column tree beside it and a search bar below, and that reads and writes workbooks with
 * XStream. Selection, schema and tab events from the WorkBookView call updateEditPanel, which
 * refills the type combo box and then shows either the text card or the reference combo card for
 * the selected cell. Edits go the other way through a document listener on the text field and an
 * action listener on the reference combo, which write InnerCellValues into the selected cell.
 * Those two listeners are detached while the panel is refilled, so a refresh does not write back.
 * Names ending in "rsw" are read and written as plain XML and all others as gzip-compressed XML,
 * and oldFilePath holds the file that Save writes to.
 */
package no.evlelio.hier.view;

import com.thoughtworks.xstream.XStream;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Observable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import no.evlelio.hier.model.ColumnSchema;
import no.evlelio.hier.model.InnerCellValue;
import no.evlelio.hier.model.Instrumentation;
import no.evlelio.hier.model.WorkBook;
import no.evlelio.hier.model.WorkSheet;
import no.evlelio.hier.view.events.WorkBookViewEvent;
import no.evlelio.hier.view.events.WorkBookViewListener;

/**
 * The frame owns the single WorkBookView, and the handlers read the current sheet from
 * workBookView.getSelectedComponent() cast to ScrollableWorkSheetView. updateEditPanel,
 * updateColumnTreeView, editTextFieldKeyPressed and the view listener test with instanceof before
 * casting; the other helpers cast directly and so expect a sheet tab to be selected when they run.
 */
@SuppressWarnings("serial")
public class Main extends javax.swing.JFrame {
    /**
     * Study mode flag.
     */
    public static final boolean studyMode = true;
    
    /**
     * Divider position that toggleDataHierarchy restores when the column tree is shown again; it
     * is overwritten each time the tree is hidden and each time toggleDataHierarchy(int) sets a
     * width.
     */
    private int splitPaneDividerLocation;
    /**
     * The book passed to the constructor; Save and Save As serialise this object, and the
     * reference helpers look sheets up in it by index.
     */
    private WorkBook workBook;
    private WorkBookView workBookView;
    /**
     * Both edit listeners are built before initComponents but attached later: the document
     * listener in the constructor once workBookView exists, the combo listener first by
     * updateEditPanel. Their handlers read the selected sheet from workBookView, which is null
     * until the constructor has made it.
     */
    private DocumentListener editTextFieldListener;
    private ActionListener editComboBoxListener;
    /**
     * Created on first use by launchFormatWindow and then reused, so the same window object is
     * shown on every later call.
     */
    private FormatWindow formatWindow;
    // True from the key that starts an edit until the next key event in the text field
    private boolean editStartKeyPending;
    
    /**
     * Shared by both file choosers; it is made in the constructor before initComponents because
     * that method hands it to them.
     */
    private FileFilter fileFilter;
    
    /**
     * Extension that Save As appends. Reading and writing pick gzip by a different test, whether
     * the name ends in "rsw", so a name ending in .rzw is always compressed.
     */
    final private static String FILE_EXTENSION = "rzw";
    
    /**
     * Shows the error in a dialog, prints it and exits.
     */
    public static void showError(Exception e) {
        JOptionPane.showMessageDialog(null, "Error: " + e.toString());
        System.err.println(e);
        System.exit(0);
    }

    /**
     * Creates new form Main
     */
    public Main(WorkBook workBook, String argOpen) {
        // Remembering the argument first lets a later Save write back to the file opened from the
        // command line.
        oldFilePath = argOpen;

        // Set icon
        URL url = Main.class.getClassLoader().getResource("resources/icon32.png");
        if (url == null) {
            System.err.println("Could not load icon image");
        }
        else {
            Image i = Toolkit.getDefaultToolkit().getImage(url);
            this.setIconImage(i);
        }
        
        fileFilter = new FileNameExtensionFilter("Relational Spreadsheet Workbook", FILE_EXTENSION);
        
        this.workBook = workBook;
        
        // Every insert or remove in the text field's document writes the whole text into the
        // selected cell, so the cell follows each keystroke instead of waiting for Enter.
        editTextFieldListener = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateWorkSheetFromEditTextField();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateWorkSheetFromEditTextField();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateWorkSheetFromEditTextField();
            }
        };
        
        // Fires when the reference combo's selection changes; after writing the reference it hands
        // focus back to the sheet so typing continues there.
        editComboBoxListener = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                // The log line is left out while updateEditFieldPanel is refilling the panel.
                if (!inUpdateEditFieldPanel) {
                    Instrumentation.instrumentMessage("calling updateWorkSheetFromEditComboBox()");
                }
                updateWorkSheetFromEditComboBox();
                workBookView.getSelectedComponent().requestFocus();
            }
        };
        
        // initComponents has to run before workBookView is made, because the view is placed into
        // splitPane, which initComponents creates.
        initComponents();

        workBookView = new WorkBookView(workBook);
        splitPane.setLeftComponent(workBookView);

        // The view's events keep the side panels in step with it: selection and schema changes
        // refresh the edit panel, a tab change also rebinds the column tree, and the two
        // focusEditPanel forms move the keyboard into the edit panel.
        workBookView.addWorkBookViewListener(new WorkBookViewListener() {

            @Override
            public void selectionChanged(WorkBookViewEvent evt) {
                // Only sheet tabs have a selected cell to show; for any other tab component the
                // panel is left as it is.
                if (workBookView.getSelectedComponent() instanceof ScrollableWorkSheetView) {
                    updateEditPanel();
                }
            }

            @Override
            public void focusEditPanel(WorkBookViewEvent evt) {
                // This form only moves focus; the form that carries a KeyEvent also starts the
                // text with the pressed key.
                setFocusToEditFieldPanel();
            }

            @Override
            public void columnSchemaChanged(WorkBookViewEvent evt) {
                updateEditPanel();
            }

            @Override
            public void tabChanged(WorkBookViewEvent evt) {
                if (workBookView.getSelectedComponent() instanceof ScrollableWorkSheetView) {
                    Instrumentation.instrumentMessage("Changed to tab " + ((ScrollableWorkSheetView)workBookView.getSelectedComponent()).getView().getModel().getName());
                }
                updateColumnTreeView();
                updateEditPanel();
            }

            @Override
            public void focusEditPanel(WorkBookViewEvent evt, KeyEvent e) {
                // Send the first keystroke to the text field and focus the edit panel
                editStartKeyPending = true;
                editTextField.requestFocus();
                // setText replaces the old text through a remove and then an insert, and the
                // attached document listener sees both: the cell is first emptied, unless it is
                // already empty, and then set to a PrimitiveValue holding the one typed character.
                editTextField.setText("" + e.getKeyChar());
                // Putting the caret at the end makes the next typed characters follow the first
                // one instead of going in front of it.
                editTextField.getCaret().setDot(editTextField.getText().length());
            }
        });

        // Attached only now, once workBookView exists, because the listener reads the selected
        // sheet from it.
        editTextField.getDocument().addDocumentListener(editTextFieldListener); 
        
        ((BasicSplitPaneUI) splitPane.getUI()).getDivider().setBorder(null);
        
        // The first refresh fills the type combo and the edit card for the initial selection. It
        // also attaches editComboBoxListener for the first time; its remove step does nothing for
        // a listener that was never added.
        updateEditPanel();
        // Starting with focus on the sheet sends keystrokes to the grid rather than to the edit
        // field.
        workBookView.getSelectedComponent().requestFocus();
        
        // The SearchBar becomes the only child of searchPanel, and toggleSearchBar depends on that
        // by reading component 0.
        searchBar = new SearchBar(workBookView);
        searchPanel.add(searchBar);
        
        this.setExtendedState(JFrame.MAXIMIZED_BOTH);
        
        // Leaves 200 pixels for the column tree at the split pane's current width; for example a
        // width of 1000 puts the divider at 800. main sets the divider again the same way after
        // the frame is shown.
        splitPaneDividerLocation = splitPane.getWidth() - 200;
        splitPane.setDividerLocation(splitPaneDividerLocation);
        
        // A command-line file is opened last, after the view and panels exist, because openFile
        // reloads the view. An IOException here goes to showError, which ends the program.
        if (oldFilePath != null) {
            try {
                openFile(new File(oldFilePath));
            } catch (IOException ex) {
                showError(ex);
            }
        }
    }

    /**
     * Hides or restores the column tree. When the divider is not at width minus divider size, the
     * current position is saved and the divider is sent to the full width; otherwise the saved
     * position comes back. With width 1000 and divider size 5, a divider at 800 is saved and moved
     * to 1000, and the next call restores 800 only if getDividerLocation then reports 995.
     */
    private void toggleDataHierarchy() {
        if (splitPane.getDividerLocation() != splitPane.getWidth() - splitPane.getDividerSize()) {
            splitPaneDividerLocation = splitPane.getDividerLocation();
            splitPane.setDividerLocation(splitPane.getWidth());
        } else {
            splitPane.setDividerLocation(splitPaneDividerLocation);
        }
    }

    /**
     * Gives the column tree a fixed width from the right edge and remembers that position for
     * later toggles; a split pane 1200 wide with 200 passed puts the divider at 1000.
     */
    private void toggleDataHierarchy(int width) {
        splitPaneDividerLocation = splitPane.getWidth() - width;
        splitPane.setDividerLocation(splitPaneDividerLocation);
    }
    
    /**
     * Pass focus to the appropriate field in the edit panel.
     *
     * A more advanced implementation would filter through more specific scenarios (Reference cell, non-empty column, etc.)
     */
    public void setFocusToEditFieldPanel() {
        // Follows the same rule as updateEditFieldPanel: primitive columns, and row 0 of a
        // reference column, are edited as text, while other reference cells are picked from the
        // combo. schemaComboBox indexes below the primitive type count are primitive types, higher
        // ones are sheets.
        if (schemaComboBox.getSelectedIndex() < ColumnSchema.Primitive.types.length)
            editTextField.requestFocus();
        else 
            if (((ScrollableWorkSheetView)workBookView.getSelectedComponent()).getView().getSelected().getCellCursor().getRowCursor().getOuterRowNum() == 0)
                editTextField.requestFocus();
            else
                editComboBox.requestFocus();
        
        editTextField.selectAll();  // Typing replaces the contents
    }
    
    /**
     * Runs on each document change, so every character typed writes the cell. Non-empty text
     * always becomes a PrimitiveValue; empty text becomes an EmptyValue only when the cell holds
     * something else.
     */
    private void updateWorkSheetFromEditTextField() {
        ScrollableWorkSheetView selectedWorkSheetView = ((ScrollableWorkSheetView)workBookView.getSelectedComponent());
        
        // Avoid looping between workbookview and edit field panel
        if (editTextField.getText().length() > 0)
            selectedWorkSheetView.getView().getSelected().setInnerCellValue(new InnerCellValue.PrimitiveValue(editTextField.getText()));
        else
            if (!(selectedWorkSheetView.getView().getSelected().getInnerCellValue() instanceof InnerCellValue.EmptyValue))
                selectedWorkSheetView.getView().getSelected().setInnerCellValue(new InnerCellValue.EmptyValue());
    }
    
    /**
     * The ComboObject index is the referenced row number, with 0 for the "(empty/new item)" entry.
     * Any other row points into the sheet whose position is the schema index minus the primitive
     * type count; with three primitive types, schema index 4 and item 2 make a reference to row 2
     * of sheet 1.
     */
    private void updateWorkSheetFromEditComboBox() {
        ScrollableWorkSheetView selectedWorkSheetView = ((ScrollableWorkSheetView)workBookView.getSelectedComponent());
        int row = ((ComboObject) editComboBox.getSelectedItem()).getIndex();
        
        if (row == 0)
            selectedWorkSheetView.getView().getSelected().setInnerCellValue(new InnerCellValue.EmptyValue());
        else {
            WorkSheet refWorkSheet = workBook.getSheet(schemaComboBox.getSelectedIndex() - ColumnSchema.Primitive.types.length);
            InnerCellValue.ReferenceValue.setReference(selectedWorkSheetView.getView().getSelected(),
                    new WorkSheet.OuterRowCursor(refWorkSheet, row));
        }
    }
    
    /**
     * Keeps the width of the source column and targets the reverse column that toWorkSheet gives
     * for that column.
     */
    public static ColumnSchema newReferenceSchema(WorkSheet toWorkSheet, WorkSheet.OuterColCursor fromColumn) {
        return new ColumnSchema.Reference(fromColumn.getOuterColumnSchema().getWidth(), true, toWorkSheet.getReverseColumn(fromColumn));
    }
    
    /**
     * Maps a schemaComboBox index to a new schema for the selected column: below the primitive
     * type count it is the primitive type of that index, at or above it a reference to the sheet
     * at the difference. The old width carries over in both cases. The panel is refreshed
     * afterwards because the new type can switch the edit card.
     */
    private void changeSchemaTo(int toIndex) {
        ScrollableWorkSheetView selectedWorkSheetView = ((ScrollableWorkSheetView)workBookView.getSelectedComponent());
        WorkSheet.OuterColCursor selectedColCursor = selectedWorkSheetView.getView().getSelected().getCellCursor().getColCursor();
        ColumnSchema oldSchema = selectedColCursor.getOuterColumnSchema();
        ColumnSchema newSchema;
        
        if (toIndex < ColumnSchema.Primitive.types.length)
            newSchema = new ColumnSchema.Primitive(oldSchema.getWidth(), false, toIndex);
        else {
            WorkSheet refWorkSheet = workBook.getSheet(toIndex - ColumnSchema.Primitive.types.length);
            newSchema = newReferenceSchema(refWorkSheet, selectedColCursor);
        }
        selectedColCursor.setOuterColumnSchema(newSchema);
        updateEditPanel();
    }
    
    /**
     * Refreshes both combo boxes and the edit card from the selected cell. The two edit listeners
     * are detached first so that setText, setModel and setSelectedIndex during the refresh do not
     * write back into the cell, and they are attached again afterwards.
     */
    private void updateEditPanel() {
        if (workBookView.getSelectedComponent() instanceof ScrollableWorkSheetView) {
            editTextField.getDocument().removeDocumentListener(editTextFieldListener);
            editComboBox.removeActionListener(editComboBoxListener);

            // The type combo is filled first because updateEditFieldPanel reads its selected
            // index.
            updateSchemaComboBox();
            updateEditFieldPanel();

            editTextField.getDocument().addDocumentListener(editTextFieldListener); 
            editComboBox.addActionListener(editComboBoxListener);
        }
    }
    
    /**
     * Entries are the primitive type names followed by one "Items from" entry per sheet in
     * workbook order, so an entry index minus the primitive type count is a sheet index, the
     * mapping that changeSchemaTo and the reference helpers use.
     */
    private void updateSchemaComboBox() {
        DefaultComboBoxModel comboModel = new javax.swing.DefaultComboBoxModel();
        for (String type: ColumnSchema.Primitive.types)
            comboModel.addElement(type);
        
        for (int i = 0; i < workBook.getSheetCount(); i++)
            comboModel.addElement("Items from " + workBook.getSheet(i).getName());
        
        ScrollableWorkSheetView selectedWorkSheetView = ((ScrollableWorkSheetView)workBookView.getSelectedComponent());
        ColumnSchema selectedSchema =
                selectedWorkSheetView.getView().getSelected().getCellCursor().getColCursor().getOuterColumnSchema();
        
        // The selection is found by text. If two sheets share a name, getSelectedIndex reports the
        // first entry equal to that text, so the index maps to the first of those sheets.
        if (selectedSchema instanceof ColumnSchema.Reference)
            comboModel.setSelectedItem("Items from " + ((ColumnSchema.Reference)selectedSchema).getReferenceTarget().getSheet().getName());
        else
            comboModel.setSelectedItem(((ColumnSchema.Primitive)selectedSchema).getType());
        // The selection is made in the model before setModel, so a refill fires no action event
        // and never changes the column.
        schemaComboBox.setModel(comboModel);
    }
    
    /**
     * Set for the whole of updateEditFieldPanel; the reference combo's listener reads it to leave
     * out its log message during a refill.
     */
    public static boolean inUpdateEditFieldPanel = false;
    
    /**
     * Picks the card and fills it. The text card is used for primitive columns and for row 0 of
     * any column; otherwise the combo is rebuilt from the referenced sheet. The card names "text"
     * and "combo" have to match those given in initComponents.
     */
    private void updateEditFieldPanel() {
        inUpdateEditFieldPanel = true;
        CardLayout c = (CardLayout) editFieldPanel.getLayout();
        ScrollableWorkSheetView selectedWorkSheetView = ((ScrollableWorkSheetView)workBookView.getSelectedComponent());
        
        // With three primitive types, a schema index of 1 gives the text card on every row, while
        // index 3 gives text only on row 0 and the combo on all other rows.
        boolean textChoice = (schemaComboBox.getSelectedIndex() < ColumnSchema.Primitive.types.length) ||
                (selectedWorkSheetView.getView().getSelected().getCellCursor().getRowCursor().getOuterRowNum() == 0);
        
        if (textChoice)
            c.show(editFieldPanel, "text");
        else
            c.show(editFieldPanel, "combo");
        
        if (textChoice) {
            // Cells that do not hold a PrimitiveValue, such as empty or reference cells, show an
            // empty field.
            if (selectedWorkSheetView.getView().getSelected().getInnerCellValue() instanceof InnerCellValue.PrimitiveValue)
                editTextField.setText(((InnerCellValue.PrimitiveValue)
                        selectedWorkSheetView.getView().getSelected().getInnerCellValue()).getContents());
            else
                editTextField.setText("");
        }
        else {
            // Populate combo box
            DefaultComboBoxModel comboModel = new javax.swing.DefaultComboBoxModel();
            // Entry 0 stands for no reference, and entries 1 onwards are rows 1 onwards of the
            // referenced sheet, so a row number is also its combo index. A sheet with a
            // visualRowCount of 4 gives four entries: the empty entry and rows 1, 2 and 3; row 0
            // is never offered.
            comboModel.addElement(new ComboObject(0, "(empty/new item)"));
            WorkSheet refWorkSheet = workBook.getSheet(schemaComboBox.getSelectedIndex() - ColumnSchema.Primitive.types.length);
                                                                
            for (int i = 1; i < refWorkSheet.visualRowCount(); i++) {
                WorkSheetView wsv = selectedWorkSheetView.getView();
                // Each row's text comes from stringRep, given the shown column subtree under the
                // selected column.
                WorkSheet.ColumnTree tree = wsv.getModel().getShown().getChild(wsv.getSelected().getCellCursor().getColCursor());
                String elm = new WorkSheet.OuterRowCursor(refWorkSheet, i).stringRep(tree);
                comboModel.addElement(new ComboObject(i, elm));
            }
            
            // The selection set next is the referenced row number, which matches the order built
            // above; a cell with no reference selects entry 0.
            editComboBox.setModel(comboModel);
            
            // Select the appropriate reference in the combo box
            if (selectedWorkSheetView.getView().getSelected().getInnerCellValue() instanceof InnerCellValue.ReferenceValue)
                editComboBox.setSelectedIndex(((InnerCellValue.ReferenceValue)
                        selectedWorkSheetView.getView().getSelected().getInnerCellValue()).
                            getTarget().getCellCursor().getRowCursor().getOuterRowNum());
            else
                editComboBox.setSelectedIndex(0);
        }
        inUpdateEditFieldPanel = false;
    }
    
    /**
     * The column tree follows the selected sheet's model; on a tab that is not a sheet it keeps
     * showing the last sheet.
     */
    private void updateColumnTreeView() {
        if (workBookView.getSelectedComponent() instanceof ScrollableWorkSheetView)
            ((ColumnJTree)columnJTree).setSheet(((ScrollableWorkSheetView)workBookView.getSelectedComponent()).getView().getModel());
    }
    
    /**
     * Makes the format window once and reuses it after that. toFront is queued with invokeLater so
     * it runs after the events already waiting on the event queue.
     */
    private void launchFormatWindow() {
        if (formatWindow == null)
            formatWindow = new FormatWindow(workBook, workBookView);
        
        formatWindow.setVisible(true);
        
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                formatWindow.toFront();
            }
        });
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Builds every widget and its wiring. The content pane is a GridBagLayout with the edit
        // panel in row 0, the split pane in row 1 and the search panel in row 2.
        helpMenu = new JMenu();
        helpMenuItem = new JMenuItem();
        formatMenu = new JMenu();
        renameWorksheetMenuItem = new JMenuItem();
        jSeparator6 = new JSeparator();
        columnWidthMenuItem = new JMenuItem();
        columnFormattingMenuItem = new JMenuItem();
        showHideColumnMenuItem = new JMenuItem();
        launchFormatWindowButton = new JButton();
        insertMenu = new JMenu();
        insertRowMenuItem = new JMenuItem();
        insertColumnMenuItem = new JMenuItem();
        insertWorksheetMenuItem = new JMenuItem();
        toggleDataHierarchyButton = new JButton();
        jMenuBar1 = new JMenuBar();
        jMenu3 = new JMenu();
        jMenu4 = new JMenu();
        openFileChooser = new JFileChooser();
        saveFileChooser = new JFileChooser();
        editMenu = new JMenu();
        undoMenuItem = new JMenuItem();
        redoMenuItem = new JMenuItem();
        jSeparator3 = new JSeparator();
        cutMenuItem = new JMenuItem();
        copyMenuItem = new JMenuItem();
        pasteMenuItem = new JMenuItem();
        jSeparator4 = new JSeparator();
        deleteWorksheetMenuItem = new JMenuItem();
        moveWorksheetRightMenuItem = new JMenuItem();
        moveWorksheetLeftMenuItem = new JMenuItem();
        jSeparator5 = new JSeparator();
        findMenuItem = new JMenuItem();
        splitPane = new JSplitPane();
        columnTreePanel = new JPanel();
        showHideColumnsLabel = new JLabel();
        columnJTreeScrollPane = new JScrollPane();
        columnJTree = new ColumnJTree();
        searchPanel = new JPanel();
        editPanel = new JPanel();
        schemaLabel = new JLabel();
        cellContentsLabel = new JLabel();
        schemaComboBox = new JComboBox<String>();
        editFieldPanel = new JPanel();
        editTextFieldPanel = new JPanel();
        editTextField = new JTextField();
        editComboBoxPanel = new JPanel();
        editComboBox = new JComboBox<String>();
        menuBar = new JMenuBar();
        FileMenu = new JMenu();
        newDocumentMenuItem = new JMenuItem();
        openDocumentMenuItem = new JMenuItem();
        jSeparator1 = new JSeparator();
        saveMenuItem = new JMenuItem();
        saveAsMenuItem = new JMenuItem();
        jSeparator2 = new JSeparator();
        exitMenuItem = new JMenuItem();

        helpMenu.setText("Help");

        helpMenuItem.setText("Help");
        helpMenuItem.setEnabled(false);
        helpMenu.add(helpMenuItem);

        formatMenu.setText("Format");

        renameWorksheetMenuItem.setText("Rename WorkSheet...");
        renameWorksheetMenuItem.addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent evt) {
                renameWorksheetMenuItemActionPerformed(evt);
            }
        });
        formatMenu.add(renameWorksheetMenuItem);
        formatMenu.add(jSeparator6);

        columnWidthMenuItem.setText("Column Width...");
        columnWidthMenuItem.setEnabled(false);
        formatMenu.add(columnWidthMenuItem);

        columnFormattingMenuItem.setText("Column Formatting...");
        columnFormattingMenuItem.addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent evt) {
                columnFormattingMenuItemActionPerformed(evt);
            }
        });
        formatMenu.add(columnFormattingMenuItem);

        showHideColumnMenuItem.setText("Show/Hide Columns");
        showHideColumnMenuItem.addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent evt) {
                showHideColumnMenuItemActionPerformed(evt);
            }
        });
        formatMenu.add(showHideColumnMenuItem);

        launchFormatWindowButton.setIcon(new ImageIcon(getClass().getResource("/resources/layout_edit.png"))); // NOI18N
        launchFormatWindowButton.setText("Format");
        launchFormatWindowButton.addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent evt) {
                launchFormatWindowButtonActionPerformed(evt);
            }
        });

        insertMenu.setText("Insert");

        insertRowMenuItem.setText("Row");
        insertRowMenuItem.setEnabled(false);
        insertMenu.add(insertRowMenuItem);

        insertColumnMenuItem.setText("Column");
        insertColumnMenuItem.setEnabled(false);
        insertMenu.add(insertColumnMenuItem);

        insertWorksheetMenuItem.setText("Worksheet");
        insertWorksheetMenuItem.addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent evt) {
                insertWorksheetMenuItemActionPerformed(evt);
            }
        });
        insertMenu.add(insertWorksheetMenuItem);

        toggleDataHierarchyButton.setText("Toggle Data Hierarchy");
        toggleDataHierarchyButton.setFocusable(false);
        toggleDataHierarchyButton.setHorizontalTextPosition(SwingConstants.CENTER);
        toggleDataHierarchyButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        toggleDataHierarchyButton.addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent evt) {
                toggleDataHierarchyButtonActionPerformed(evt);
            }
        });

        jMenu3.setText("File");
        jMenuBar1.add(jMenu3);

        jMenu4.setText("Edit");
        jMenuBar1.add(jMenu4);

        // Only the workbook filter is offered, since the accept-all filter is turned off;
        // fileFilter was made in the constructor before this method runs.
        openFileChooser.setAcceptAllFileFilterUsed(false);
        openFileChooser.setDialogTitle("Open Workbook");
        openFileChooser.setFileFilter(fileFilter);
        saveFileChooser.setAcceptAllFileFilterUsed(false);
        saveFileChooser.setDialogTitle("Save Workbook");
        saveFileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
        saveFileChooser.setFileFilter(fileFilter);
        editMenu.setMnemonic('E');
        editMenu.setText("Edit");

        undoMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_MASK));
        undoMenuItem.setText("Undo");
        undoMenuItem.setEnabled(false);
        editMenu.add(undoMenuItem);

        redoMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_MASK));
        redoMenuItem.setText("Redo");
        redoMenuItem.setEnabled(false);
        editMenu.add(redoMenuItem);
        editMenu.add(jSeparator3);

        cutMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK));
        cutMenuItem.setText("Cut");
        cutMenuItem.setEnabled(false);
        editMenu.add(cutMenuItem);

        copyMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
        copyMenuItem.setText("Copy");
        copyMenuItem.setEnabled(false);
        editMenu.add(copyMenuItem);

        pasteMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK));
        pasteMenuItem.setText("Paste");
        pasteMenuItem.setEnabled(false);
        editMenu.add(pasteMenuItem);
        editMenu.add(jSeparator4);

        deleteWorksheetMenuItem.setText("Delete Worksheet");
        deleteWorksheetMenuItem.addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent evt) {
                deleteWorksheetMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(deleteWorksheetMenuItem);

        moveWorksheetRightMenuItem.setText("Move Worksheet Right");
        moveWorksheetRightMenuItem.addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent evt) {
                moveWorksheetRightMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(moveWorksheetRightMenuItem);

        moveWorksheetLeftMenuItem.setText("Move Worksheet Left");
        moveWorksheetLeftMenuItem.addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent evt) {
                moveWorksheetLeftMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(moveWorksheetLeftMenuItem);
        editMenu.add(jSeparator5);

        findMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK));
        findMenuItem.setText("Find");
        findMenuItem.addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent evt) {
                toggleSearchBar(evt);
            }
        });
        editMenu.add(findMenuItem);

        // Closing the window disposes the frame, the same as the Exit item, rather than calling
        // System.exit.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Spreadsheet Study Application");
        getContentPane().setLayout(new GridBagLayout());

        splitPane.setBorder(null);
        splitPane.setDividerLocation(-120);
        // A resize weight of 1.0 gives all extra width to the left side, the workbook view, so the
        // column tree keeps its width when the frame grows.
        splitPane.setResizeWeight(1.0);

        columnTreePanel.setLayout(new GridBagLayout());

        // The mnemonic S on this label moves focus to the column tree it is labelling.
        showHideColumnsLabel.setDisplayedMnemonic('S');
        showHideColumnsLabel.setLabelFor(columnJTree);
        showHideColumnsLabel.setText("Show/Hide Columns:");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(5, 0, 5, 0);
        columnTreePanel.add(showHideColumnsLabel, gridBagConstraints);

        columnJTreeScrollPane.setViewportView(columnJTree);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        columnTreePanel.add(columnJTreeScrollPane, gridBagConstraints);

        splitPane.setRightComponent(columnTreePanel);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 560;
        gridBagConstraints.ipady = 321;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        // ipadx and ipady add to the split pane's size in the layout, and weight 1.0 in both
        // directions lets it take the space the other rows leave.
        getContentPane().add(splitPane, gridBagConstraints);

        searchPanel.setLayout(new BorderLayout());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 741;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        getContentPane().add(searchPanel, gridBagConstraints);

        editPanel.setLayout(new GridBagLayout());

        schemaLabel.setText("Column data type:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(0, 5, 2, 0);
        editPanel.add(schemaLabel, gridBagConstraints);

        cellContentsLabel.setText("Cell contents:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(0, 10, 2, 5);
        editPanel.add(cellContentsLabel, gridBagConstraints);

        // These three names are placeholders until the first updateSchemaComboBox replaces the
        // model.
        schemaComboBox.setModel(new DefaultComboBoxModel<String>(new String[] { "Text", "Number", "Date" }));
        schemaComboBox.addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent evt) {
                schemaComboBoxActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 0, 0);
        editPanel.add(schemaComboBox, gridBagConstraints);

        // The CardLayout holds the text field card and the reference combo card, named "text" and
        // "combo"; updateEditFieldPanel shows one of them by name.
        editFieldPanel.setLayout(new CardLayout());

        // Enter in the text field hands focus back to the sheet; the value is already in the cell
        // through the document listener.
        editTextField.addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent evt) {
                editTextFieldActionPerformed(evt);
            }
        });
        // Tab and Shift+Tab reach editTextFieldKeyPressed instead of moving the focus
        editTextField.setFocusTraversalKeysEnabled(false);
        editTextField.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                // A new key press means the key that began the edit has passed, so the flag is
                // cleared before the key is handled and the next typed character is kept.
                editStartKeyPending = false;
                editTextFieldKeyPressed(evt);
            }
            public void keyTyped(KeyEvent evt) {
                // The key that started the edit is in the text already. When the focus gets here
                // before that key's typed event, the event is dropped so the key is not doubled.
                if (editStartKeyPending)
                    evt.consume();
                editStartKeyPending = false;
            }
            public void keyReleased(KeyEvent evt) {
                editStartKeyPending = false;
            }
        });

        GroupLayout editTextFieldPanelLayout = new GroupLayout(editTextFieldPanel);
        editTextFieldPanel.setLayout(editTextFieldPanelLayout);
        editTextFieldPanelLayout.setHorizontalGroup(
            editTextFieldPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(editTextField, GroupLayout.DEFAULT_SIZE, 662, Short.MAX_VALUE)
        );
        editTextFieldPanelLayout.setVerticalGroup(
            editTextFieldPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(editTextField, GroupLayout.DEFAULT_SIZE, 22, Short.MAX_VALUE)
        );

        editFieldPanel.add(editTextFieldPanel, "text");

        // The drop-down lists up to 30 rows before it scrolls. The placeholder items stay only
        // until updateEditFieldPanel fills the box with ComboObject entries.
        editComboBox.setMaximumRowCount(30);
        editComboBox.setModel(new DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        // Enter and Escape in the combo return focus to the sheet.
        editComboBox.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                editComboBoxKeyPressed(evt);
            }
        });

        GroupLayout editComboBoxPanelLayout = new GroupLayout(editComboBoxPanel);
        editComboBoxPanel.setLayout(editComboBoxPanelLayout);
        editComboBoxPanelLayout.setHorizontalGroup(
            editComboBoxPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(editComboBox, 0, 662, Short.MAX_VALUE)
        );
        editComboBoxPanelLayout.setVerticalGroup(
            editComboBoxPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(editComboBox, GroupLayout.DEFAULT_SIZE, 22, Short.MAX_VALUE)
        );

        editFieldPanel.add(editComboBoxPanel, "combo");

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 2.0;
        gridBagConstraints.insets = new Insets(0, 10, 0, 5);
        editPanel.add(editFieldPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 566;
        gridBagConstraints.ipady = 13;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        getContentPane().add(editPanel, gridBagConstraints);

        FileMenu.setMnemonic('F');
        FileMenu.setText("File");

        newDocumentMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_MASK));
        newDocumentMenuItem.setMnemonic('N');
        newDocumentMenuItem.setText("New");
        newDocumentMenuItem.addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent evt) {
                newDocumentMenuItemActionPerformed(evt);
            }
        });
        FileMenu.add(newDocumentMenuItem);

        openDocumentMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK));
        openDocumentMenuItem.setMnemonic('O');
        openDocumentMenuItem.setText("Open...");
        openDocumentMenuItem.addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent evt) {
                openDocumentMenuItemActionPerformed(evt);
            }
        });
        FileMenu.add(openDocumentMenuItem);
        FileMenu.add(jSeparator1);

        saveMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK));
        saveMenuItem.setMnemonic('S');
        saveMenuItem.setText("Save");
        saveMenuItem.addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent evt) {
                saveMenuItemActionPerformed(evt);
            }
        });
        FileMenu.add(saveMenuItem);

        // Adding Shift to the Save shortcut opens Save As.
        saveAsMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK));
        saveAsMenuItem.setMnemonic('a');
        saveAsMenuItem.setText("Save As...");
        saveAsMenuItem.addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent evt) {
                saveAsMenuItemActionPerformed(evt);
            }
        });
        FileMenu.add(saveAsMenuItem);
        FileMenu.add(jSeparator2);

        exitMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_MASK));
        exitMenuItem.setText("Exit");
        exitMenuItem.addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent evt) {
                exitMenuItemActionPerformed(evt);
            }
        });
        FileMenu.add(exitMenuItem);

        menuBar.add(FileMenu);

        setJMenuBar(menuBar);

        // pack lays the frame out at its preferred size, so its components have sizes before the
        // frame is shown.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void toggleDataHierarchyButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_toggleDataHierarchyButtonActionPerformed
        toggleDataHierarchy();
    }//GEN-LAST:event_toggleDataHierarchyButtonActionPerformed

    private void editTextFieldActionPerformed(ActionEvent evt) {//GEN-FIRST:event_editTextFieldActionPerformed
        workBookView.getSelectedComponent().requestFocus();
    }//GEN-LAST:event_editTextFieldActionPerformed

    private void schemaComboBoxActionPerformed(ActionEvent evt) {//GEN-FIRST:event_schemaComboBoxActionPerformed
        // Only react to user-triggered selections; a refill sets the selection in the model and
        // fires no action event
        if (evt.getModifiers() != 0) {
            // The index is read from the combo that sent the event and passed to changeSchemaTo,
            // which rebuilds the column's schema; focus then goes back to the sheet.
            changeSchemaTo(((javax.swing.JComboBox)evt.getSource()).getSelectedIndex());
            workBookView.getSelectedComponent().requestFocus();
        }
    }//GEN-LAST:event_schemaComboBoxActionPerformed

    /**
     * Only sheet tabs are handled. A key that WorkSheetController.navigational accepts, or Escape,
     * ends the edit by moving focus back to the sheet; any other key stays in the field.
     */
    private void editTextFieldKeyPressed(KeyEvent evt) {//GEN-FIRST:event_editTextFieldKeyPressed
        if (! (workBookView.getSelectedComponent() instanceof ScrollableWorkSheetView) )
            return;
        
        WorkSheetView wsv = ((ScrollableWorkSheetView)workBookView.getSelectedComponent()).getWorkSheetView();
            
        if (WorkSheetController.navigational(evt, wsv) || evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
            // If escape, edit the value in the WorkSheet and undo it
            if (evt.getKeyCode() == KeyEvent.VK_ESCAPE && WorkSheetController.previousValue != null)
                editTextField.setText(WorkSheetController.previousValue);

            // For Escape, the restore above runs first, and through the document listener it
            // writes previousValue back into the cell before focus leaves.
            workBookView.getSelectedComponent().requestFocus();
        }
    }//GEN-LAST:event_editTextFieldKeyPressed

    /**
     * Enter and Escape fall through to the same focus change. Escape leaves in the cell whatever
     * item is selected, because each selection was already written when it was made.
     */
    private void editComboBoxKeyPressed(KeyEvent evt) {//GEN-FIRST:event_editComboBoxKeyPressed
        switch (evt.getKeyCode()) {
            case KeyEvent.VK_ENTER:
            case KeyEvent.VK_ESCAPE: workBookView.getSelectedComponent().requestFocus();
        }
    }//GEN-LAST:event_editComboBoxKeyPressed

    private void toggleSearchBar(ActionEvent evt) {//GEN-FIRST:event_toggleSearchBar
        // Show or hide the SearchBar panel
        searchPanel.getComponent(0).setVisible(!searchPanel.getComponent(0).isVisible());
        ((SearchBar)searchPanel.getComponent(0)).getSearchField().requestFocus();
    }//GEN-LAST:event_toggleSearchBar

    private void launchFormatWindowButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_launchFormatWindowButtonActionPerformed
        launchFormatWindow();
        workBookView.getSelectedComponent().requestFocus();
    }//GEN-LAST:event_launchFormatWindowButtonActionPerformed

    /**
     * Closes only this frame through dispose; the process ends once no other windows or threads
     * keep it running.
     */
    private void exitMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_exitMenuItemActionPerformed
        this.dispose();
    }//GEN-LAST:event_exitMenuItemActionPerformed

    /**
     * The stream is closed after the read, also when the file is not gzip or fromXML throws.
     */
    private void openFile(File f) throws IOException {
        // fis is reassigned only after GZIPInputStream has been built, so the finally closes
        // whichever stream is current at that point.
        InputStream fis = new FileInputStream(f);
        
        // fromXML fills this empty book as its root object instead of making a new one.
        WorkBook newBook = new WorkBook();
        XStream xs = new XStream();
        // Deserialization is limited to the default security setup plus types under
        // no.evlelio.hier and the java.text formats that Number and Date columns keep, so a file
        // cannot name arbitrary classes.
        XStream.setupDefaultSecurity(xs);
        xs.allowTypesByWildcard(new String[] { "no.evlelio.hier.**", "java.text.*" });
        
        // For example "data.rsw" is read as plain XML and "data.rzw" as gzip.
        try {
            // Files ending in "rsw" are read uncompressed, all others as gzip
            if (!f.getName().endsWith("rsw"))
                fis = new GZIPInputStream(fis);
            xs.fromXML(fis, newBook);
        } finally {
            fis.close();
        }
        
        // The book's saved log is installed as the current instrumentation before "Opened the
        // file." is logged.
        Instrumentation.setInstrumentation(newBook.instrumentation);
        Instrumentation.instrumentMessage("Opened the file.");
        // reloadHack hands the loaded book to the view.
        workBookView.reloadHack(newBook);
    }
    
    /**
     * Path that Save writes to; null when the book has no file, which turns Save into Save As.
     */
    private String oldFilePath;
    
    /**
     * oldFilePath is set before opening and cleared if opening fails, so after a failed open Save
     * asks for a path. Every exception, including the unchecked ones XStream throws, is caught and
     * shown in a dialog, while the program keeps running.
     */
    private void openDocumentMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_openDocumentMenuItemActionPerformed

        if (openFileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            String filepath = openFileChooser.getSelectedFile().getAbsolutePath();
            oldFilePath = filepath;
            
            try {
                openFile(new File(filepath));

            } catch (Exception e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(this, "Could not open the file: " + e);
                oldFilePath = null;
            }
        }
    }
    
    /**
     * oldFilePath is set first so the next Save writes to the same file, and it goes back to null
     * when writing fails.
     */
    private void saveToFile(WorkBook workBook, String path) {
        XStream xs = new XStream();
        // omitField leaves out the observer list that java.util.Observable keeps, so the
        // registered observers are not written with the book.
        xs.omitField(Observable.class, "obs");
        
        oldFilePath = path;
        
        // As in openFile, names ending in "rsw" are written as plain XML, all others as gzip. The
        // stream is closed also when writing fails.
        try (OutputStream fos = path.endsWith("rsw") ? new FileOutputStream(path) : new GZIPOutputStream(new FileOutputStream(path))) {
            
            // The save message is logged before the log is copied into the book, so the file
            // includes it.
            Instrumentation.instrumentMessage("Saving the file.");
            workBook.instrumentation = Instrumentation.getInstrumentation();
            xs.toXML(workBook, fos);
            
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Could not save the file: " + e);
            oldFilePath = null;
        }
    }
    
    private void saveAsMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_saveAsMenuItemActionPerformed
        if (saveFileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            File file = saveFileChooser.getSelectedFile();
            // For example "report" becomes "report.rzw", "Report.RZW" is kept as it is, and
            // "report.rsw" becomes "report.rsw.rzw", which saveToFile writes with gzip.
            String filepath = file.getAbsolutePath();
            
            // The check ignores case, so a name already ending in the extension is not given a
            // second one.
            if (! filepath.toLowerCase().endsWith("." + FILE_EXTENSION))
                filepath += "." + FILE_EXTENSION;
            
            saveToFile(workBook, filepath);
        }
    }//GEN-LAST:event_saveAsMenuItemActionPerformed

    /**
     * The worksheet commands forward to the WorkBookView, which acts on its tabs.
     */
    private void insertWorksheetMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_insertWorksheetMenuItemActionPerformed
        workBookView.addTab();
    }//GEN-LAST:event_insertWorksheetMenuItemActionPerformed

    private void moveWorksheetLeftMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_moveWorksheetLeftMenuItemActionPerformed
        workBookView.moveTabLeft();
    }//GEN-LAST:event_moveWorksheetLeftMenuItemActionPerformed

    private void deleteWorksheetMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_deleteWorksheetMenuItemActionPerformed
        workBookView.removeTab();
    }//GEN-LAST:event_deleteWorksheetMenuItemActionPerformed

    private void moveWorksheetRightMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_moveWorksheetRightMenuItemActionPerformed
        workBookView.moveTabRight();
    }//GEN-LAST:event_moveWorksheetRightMenuItemActionPerformed

    private void renameWorksheetMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_renameWorksheetMenuItemActionPerformed
        workBookView.renameTab();
    }//GEN-LAST:event_renameWorksheetMenuItemActionPerformed

    private void columnFormattingMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_columnFormattingMenuItemActionPerformed
        launchFormatWindow();
    }//GEN-LAST:event_columnFormattingMenuItemActionPerformed

    private void showHideColumnMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_showHideColumnMenuItemActionPerformed
        toggleDataHierarchy();
    }//GEN-LAST:event_showHideColumnMenuItemActionPerformed

    private void newDocumentMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_newDocumentMenuItemActionPerformed
        workBookView.reloadHack(new WorkBook());
        // The new book has no file yet, so Save asks for one instead of writing over the old file.
        oldFilePath = null;
    }//GEN-LAST:event_newDocumentMenuItemActionPerformed

    /**
     * With no file yet, Save behaves as Save As; otherwise it writes over oldFilePath without
     * asking.
     */
    private void saveMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_saveMenuItemActionPerformed
        if (oldFilePath == null)
            saveAsMenuItemActionPerformed(evt);
        else
            saveToFile(workBook, oldFilePath);
    }//GEN-LAST:event_saveMenuItemActionPerformed

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Use the system look and feel */
        try {
            // When the system look and feel cannot be set, the error is printed and Swing keeps
            // its default look.
            UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
        } catch (Exception e) {
            System.err.println(e);
        }

        /* Create and display the form */
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Building the frame inside invokeLater keeps the Swing work on the event dispatch
                // thread.
                WorkBook workBook = new WorkBook();
                // Exactly one argument is taken as a file to open; with none or several, the
                // window starts with the empty book.
                Main main = new Main(workBook, (args.length == 1) ? args[0] : null);
                main.setVisible(true);
                // Runs after setVisible, so the divider is placed again from the split pane's
                // width at that point, 200 pixels from the right edge.
                main.toggleDataHierarchy(200);
            }
        });
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JMenu FileMenu;
    private JMenuItem columnFormattingMenuItem;
    /**
     * Built as a ColumnJTree in initComponents; updateColumnTreeView casts it back to call
     * setSheet.
     */
    private JTree columnJTree;
    private JPanel columnTreePanel;
    private JMenuItem deleteWorksheetMenuItem;
    /**
     * Holds ComboObject items after each refill; updateWorkSheetFromEditComboBox casts the
     * selected item to ComboObject.
     */
    private JComboBox editComboBox;
    private JPanel editComboBoxPanel;
    private JPanel editFieldPanel;
    private JMenu editMenu;
    private JPanel editPanel;
    private JTextField editTextField;
    private JPanel editTextFieldPanel;
    private JMenuItem exitMenuItem;
    private JMenuItem findMenuItem;
    private JMenu formatMenu;
    private JMenu helpMenu;
    private JMenu insertMenu;
    private JMenuItem insertWorksheetMenuItem;
    private JLabel cellContentsLabel;
    private JLabel showHideColumnsLabel;
    private JMenu jMenu3;
    private JMenu jMenu4;
    private JMenuBar jMenuBar1;
    private JMenuItem cutMenuItem;
    private JMenuItem insertColumnMenuItem;
    private JMenuItem pasteMenuItem;
    private JMenuItem copyMenuItem;
    private JMenuItem helpMenuItem;
    private JMenuItem columnWidthMenuItem;
    private JMenuItem insertRowMenuItem;
    private JScrollPane columnJTreeScrollPane;
    private JSeparator jSeparator1;
    private JSeparator jSeparator2;
    private JSeparator jSeparator3;
    private JSeparator jSeparator4;
    private JSeparator jSeparator5;
    private JSeparator jSeparator6;
    private JButton launchFormatWindowButton;
    private JMenuBar menuBar;
    private JMenuItem moveWorksheetLeftMenuItem;
    private JMenuItem moveWorksheetRightMenuItem;
    private JMenuItem newDocumentMenuItem;
    private JMenuItem openDocumentMenuItem;
    private JFileChooser openFileChooser;
    private JMenuItem redoMenuItem;
    private JMenuItem renameWorksheetMenuItem;
    private JMenuItem saveAsMenuItem;
    private JFileChooser saveFileChooser;
    private JMenuItem saveMenuItem;
    /**
     * An index below the primitive type count means a primitive type; a higher index is a sheet
     * index offset by that count.
     */
    private JComboBox schemaComboBox;
    private JLabel schemaLabel;
    /**
     * Public, static and assigned in the constructor; it is also component 0 of searchPanel, which
     * toggleSearchBar shows and hides.
     */
    public static SearchBar searchBar;
    private JPanel searchPanel;
    private JMenuItem showHideColumnMenuItem;
    private JSplitPane splitPane;
    private JButton toggleDataHierarchyButton;
    private JMenuItem undoMenuItem;
    // End of variables declaration//GEN-END:variables
}
