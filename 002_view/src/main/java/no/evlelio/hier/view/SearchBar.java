package no.evlelio.hier.view;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import no.evlelio.hier.model.WorkSheet;
import no.evlelio.hier.model.WorkSheet.InnerCellCursor;
import no.evlelio.hier.model.WorkSheet.OuterCellCursor;
import no.evlelio.hier.model.WorkSheet.OuterColCursor;
import no.evlelio.hier.model.WorkSheet.OuterRowCursor;

@SuppressWarnings("serial")
public class SearchBar extends JToolBar {
	private static final String DEFAULT_TEXT = "Enter Search Term";

	private WorkBookView wbView;
	private JButton closeButton;
	private JButton nextButton;
	private JButton prevButton;
	private JTextField searchField;
	private JCheckBox  caseCheck;
	
	public void claimFocus() {
		searchField.requestFocus();
	}
	
	public SearchBar(WorkBookView v) {
		super("Search Bar", HORIZONTAL);

		wbView = v;
		
		setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));

		closeButton = new CloseButton();
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		
		searchField = new JTextField(20);
		searchField.setText(DEFAULT_TEXT);
		searchField.setFont(searchField.getFont().deriveFont(Font.ITALIC));
		searchField.setForeground(Color.LIGHT_GRAY);
		
		searchField.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				// The grey italic placeholder is cleared on focus, and Next and Previous are
				// enabled only while real text may be present.
				if (searchField.getText().equals(DEFAULT_TEXT)) {
					nextButton.setEnabled(true);
					prevButton.setEnabled(true);
					searchField.setText("");
					searchField.setFont(searchField.getFont().deriveFont(Font.PLAIN));
					searchField.setForeground(Color.BLACK);

					searchField.setBackground(Color.WHITE);
				}
			}
			public void focusLost(FocusEvent e) {
				// An empty field on focus loss gets the placeholder back and disables the buttons,
				// so the placeholder itself is never searched for from them.
				if (searchField.getText().equals("")) {
					nextButton.setEnabled(false);
					prevButton.setEnabled(false);
					searchField.setText(DEFAULT_TEXT);
					searchField.setFont(searchField.getFont().deriveFont(Font.ITALIC));
					searchField.setForeground(Color.LIGHT_GRAY);

					searchField.setBackground(Color.WHITE);
				}
			}
		});

		searchField.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// find previous with shift and the return key
				if (e.isShiftDown() && e.getKeyCode() == KeyEvent.VK_ENTER) {
					search(false);
				}
				
				// find next with the return key
				else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					search(true);
				}
								
				// escape is ignored
				else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				}
				
				// deleting text clears the not-found highlight
				else if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE || e.getKeyCode() == KeyEvent.VK_DELETE) {
					searchField.setBackground(Color.WHITE);
				}
				
				else {
					// Any other key runs a search that first tests the current cell, so a cell
					// that still matches stays selected while typing.
					search(true, false);
				}
			}
		});
		
		searchField.setMaximumSize(new Dimension(200, 25));
		add(searchField);

		nextButton = new JButton("Next");
		nextButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("resources/arrow_down.png")));
		nextButton.setEnabled(false);
		nextButton.setMnemonic(KeyEvent.VK_N);
		nextButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				search(true);
			}
		});
		add(nextButton);
		
		prevButton = new JButton("Previous");
		prevButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("resources/arrow_up.png")));
		prevButton.setEnabled(false);
		prevButton.setMnemonic(KeyEvent.VK_P);
		prevButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				search(false);
			}
		});
		add(prevButton);
		
		caseCheck = new JCheckBox("Case Sensitive");
		caseCheck.setMnemonic(KeyEvent.VK_C);
		add(caseCheck);
	}

	public JTextField getSearchField() {
		return searchField;
	}
	
	public void setVisible(boolean isVisible) {
		super.setVisible(isVisible);
		
		// On reopening with a previous term, all of it is selected so that typing replaces it.
		if (isVisible && !searchField.getText().equals(DEFAULT_TEXT)) {
			searchField.requestFocus();
			searchField.setSelectionStart(0);
			searchField.setSelectionEnd(searchField.getText().length());
		}
	}
	
	public void search(boolean isForward) {
		search(isForward, true);
	}
	
	/**
	 * Searches the selected sheet for the field text, moving by inner row, then column, then outer
	 * row, and wrapping at both ends. When preIncrement is true it steps before testing, so the
	 * current cell is checked last; when false it tests the current cell first, so a match under
	 * the cursor stays selected. Nothing happens for empty text or when the selected tab is not a
	 * ScrollableWorkSheetView.
	 */
	public void search(boolean isForward, boolean preIncrement) {
		if (searchField.getText().length() > 0) {
			boolean isFound = false;
			
			if (wbView.getSelectedComponent() instanceof ScrollableWorkSheetView) {
				ScrollableWorkSheetView wsView = (ScrollableWorkSheetView)wbView.getSelectedComponent();
				WorkSheet               sheet  = wsView.getView().getModel();
				
				int row, col, num;
				int initRow = wsView.getView().getSelected().getCellCursor().getRowCursor().getOuterRowNum();
				int initCol = wsView.getView().getSelected().getCellCursor().getColCursor().getOuterColNum(sheet.getShown());
				int initNum = wsView.getView().getSelected().getInnerRowNum();
				
				int    numRow = sheet.visualRowCount();
				int numCol = sheet.visualColCount(sheet.getShown());
			
				row = initRow;
				col = initCol;
				num = initNum;
				
				while (!isFound) {
					// step to the neighbouring inner cell, wrapping around, before checking it
					if (preIncrement) {
						if (isForward) {
							// Forward step: the last non-empty inner row of a cell moves to the
							// next column, and the last column moves to the next row. With 3
							// columns and 2 rows, the last inner row at column 2, row 1 wraps to
							// column 0, row 0, inner row 0.
							if (num >= new OuterCellCursor(new OuterColCursor(sheet, sheet.getShown(), col), new OuterRowCursor(sheet, row)).nonEmptyInnerRowCount()-1) {
								num = 0;
								if (col >= numCol-1) {
									col = 0;
									
									if (row >= numRow-1) 
										row = 0;
									
									else
										row++;
								}
								
								else
									col++;
							}
							
							else
								num++;
						}
						
						else {
							// Backward step: the previous cell is entered at its last non-empty
							// inner row, mirroring the forward order.
							if (num <= 0) {
								if (col <= 0) {
									col = numCol-1;
									
									if (row <= 0) 
										row = numRow-1;
									
									else
										row--;
								}
								
								else
									col--;
								
								// Math.max keeps num at 0 when the cell has no non-empty inner
								// rows.
								num = Math.max(0, new OuterCellCursor(new OuterColCursor(sheet, sheet.getShown(), col), new OuterRowCursor(sheet, row)).nonEmptyInnerRowCount()-1);
							}
							
							else
								num--;
						}
					}
					
					OuterRowCursor rowCur = new OuterRowCursor(sheet, row);
					OuterColCursor colCur = new OuterColCursor(sheet, sheet.getShown(), col);
					OuterCellCursor outCur = new OuterCellCursor(colCur, rowCur);
				
					InnerCellCursor innCur = new InnerCellCursor(outCur, num);
						
					// Without the case check, both the cell text and the search text are
					// lowercased before the substring test.
					if ((caseCheck.isSelected() && innCur.getInnerCellValue().toString().contains(searchField.getText())) || (!caseCheck.isSelected() && innCur.getInnerCellValue().toString().toLowerCase().contains(searchField.getText().toLowerCase())))
					{
						isFound = true;
						wsView.getView().setSelected(innCur);
						searchField.requestFocus();
					}
					
					// Stepping after the test leaves the next call free to test its own position
					// first.
					if (!preIncrement) {
						if (isForward) {
							if (num >= new OuterCellCursor(new OuterColCursor(sheet, sheet.getShown(), col), new OuterRowCursor(sheet, row)).nonEmptyInnerRowCount()-1) {
								num = 0;
								if (col >= numCol-1) {
									col = 0;
									
									if (row >= numRow-1) 
										row = 0;
									
									else
										row++;
								}
								
								else
									col++;
							}
							
							else
								num++;
						}
						
						else {
							if (num <= 0) {
								if (col <= 0) {
									col = numCol-1;
									
									if (row <= 0) 
										row = numRow-1;
									
									else
										row--;
								}
								
								else
									col--;
								
								num = Math.max(0, new OuterCellCursor(new OuterColCursor(sheet, sheet.getShown(), col), new OuterRowCursor(sheet, row)).nonEmptyInnerRowCount()-1);
							}
							
							else
								num--;
						}
					}
					
					// The loop stops after one full wrap back to the starting position. This check
					// runs after stepping, so every position, including the start, is tested once.
					if (row == initRow && col == initCol && num == initNum) {
						break;
					}
				}
				
				if (isFound) {
					searchField.setBackground(Color.WHITE);
				} 
				
				else {
					// Pink marks a search that went all the way round without a match; deleting
					// text or a later match turns it back to white.
					searchField.setBackground(Color.PINK);
				}
			}
		}
	}
	
	class CloseButton extends JButton {
		public CloseButton() {
			setPreferredSize(new Dimension(16, 16));
			setToolTipText("Close Search Bar");
			setIcon(new ImageIcon(getClass().getClassLoader().getResource("resources/cross.png")));
			
			setVerticalAlignment(SwingConstants.CENTER);
			setHorizontalAlignment(SwingConstants.CENTER);

			setForeground(Color.BLACK);
			setFont(getFont().deriveFont(Font.BOLD));
			
			// Keeping this button out of focus traversal leaves the keyboard focus with the search
			// field.
			setFocusable(false);
		}
	}
}
