/*
 * Provides a toolbar for finding text in the worksheet shown in the workbook view's selected tab.
 * The text field shows an italic grey placeholder until it gets focus, and the focus handlers swap
 * it for real input and turn the Next and Previous buttons on or off. Enter, Shift+Enter, the two
 * buttons and other key presses all call search. Search walks the sheet one inner row at a time,
 * cell by cell, wrapping around and starting from the current selection. A match moves the sheet's
 * selection, and a full lap with no match tints the field pink.
 */
package no.evlelio.hier.view;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import no.evlelio.hier.model.WorkSheet;

public class SearchBar extends JToolBar {
	private static final String DEFAULT_TEXT = "Enter Search Term";
	
	/**
	 * Only a selected tab that holds a ScrollableWorkSheetView is searched; any other tab makes
	 * search do nothing.
	 */
	private WorkBookView wbView;
	
	private JButton closeButton;
	private JButton nextButton;
	private JButton prevButton;
	private JTextField searchField;
	private JCheckBox caseCheck;

	/**
	 * Requesting focus fires the focus handler, which clears the placeholder and enables the arrow
	 * buttons if the placeholder was showing.
	 */
	public void claimFocus() {
		searchField.requestFocus();
	}
	
	public SearchBar(WorkBookView wb) {
		super("Search Bar",JToolBar.HORIZONTAL);		
		
		this.wbView = wb;
		// A left-aligned FlowLayout with a 5 pixel horizontal gap and no vertical gap replaces the
		// toolbar's default layout.
		setLayout(new FlowLayout(FlowLayout.LEFT,5,0));
		
		closeButton = new CloseButton();
		// Clicking hides the bar through the overridden setVisible.
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		
		searchField = new JTextField(20);
		searchField.setText(DEFAULT_TEXT);
		searchField.setFont(searchField.getFont().deriveFont(java.awt.Font.ITALIC));
		searchField.setForeground(Color.LIGHT_GRAY);
		searchField.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				// The field is cleared only while the placeholder is showing, so a real term
				// survives a return of focus; in both cases selectAll lets new typing replace the
				// whole text.
				if(searchField.getText().equals(DEFAULT_TEXT)) {
					nextButton.setEnabled(true);
					prevButton.setEnabled(true);
					searchField.setText("");
					searchField.setFont(searchField.getFont().deriveFont(java.awt.Font.PLAIN));
					searchField.setForeground(Color.BLACK);
					searchField.setBackground(Color.WHITE);
				} 
				searchField.selectAll();
			} 
			public void focusLost(FocusEvent e) {
				// Leaving the field empty brings the placeholder back and disables Next and
				// Previous, so the buttons are only active while there is a term.
				if(searchField.getText().equals("")) {
					nextButton.setEnabled(false);
					prevButton.setEnabled(false);
					searchField.setText(DEFAULT_TEXT);
					searchField.setFont(searchField.getFont().deriveFont(java.awt.Font.ITALIC));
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
					// Any other key starts an incremental search, which checks the current cell
					// first, so the selection stays put while it still matches.
					search(true, false);
				}
			}
		});
		
		add(new JLabel("Search: "));
		searchField.setMaximumSize(new Dimension(200, 25));
		add(searchField);
		
		nextButton = new JButton("Next");
		nextButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("resources/arrow_down.png")));
		// Stays disabled until the focus handler clears the placeholder.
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
	
	public JTextField getSearchField() { return searchField; }
	
	public void setVisible(boolean b) {
		super.setVisible(b);
		// Reopening with a real term focuses the field and selects all of it so typing replaces
		// it; this is skipped while the placeholder is showing.
		if (b && !searchField.getText().equals(DEFAULT_TEXT)) {
			searchField.requestFocus();
			searchField.setSelectionStart(0);
			searchField.setSelectionEnd(searchField.getText().length());
		}
	}

	/**
	 * Step-first search, used by Enter and the buttons: the current cell is examined only after a
	 * full lap.
	 */
	public void search(boolean direction) {
		search(direction,true);
	}
	
	/**
	 * When direction is true the walk moves forward (next inner row, then next column, then next
	 * outer row) and when false it moves backward. When incr is true the position is stepped
	 * before each check, so the current match is skipped. When incr is false it is checked first
	 * and stepped afterwards. The loop ends on a match or when the position gets back to its
	 * start.
	 */
	public void search(boolean direction,boolean incr) {
		// An empty term does nothing, not even a change to the background colour.
		if (searchField.getText().length() > 0) {			
			boolean found=false;
				
			if (wbView.getSelectedComponent() instanceof ScrollableWorkSheetView) {
				ScrollableWorkSheetView wbComp = (ScrollableWorkSheetView) wbView.getSelectedComponent();
				
				
				WorkSheet s = wbComp.getView().getModel();
			
				// The start position is the outer row, outer column and inner row of the current
				// selection.
				int initRow = wbComp.getView().getSelected().getCellCursor().getRowCursor().getOuterRowNum();
				int initCol=wbComp.getView().getSelected().getCellCursor().getColCursor().getOuterColNum(s.getShown()); 
				int initNum= wbComp.getView().getSelected().getInnerRowNum();
				int numRow = s.visualRowCount();				
				int numCol = s.visualColCount(s.getShown());
				
				// A start past the data begins at the first cell; row, col and num are taken after
				// these resets.
				if (initNum>= wbComp.getView().getSelected().getCellCursor().nonEmptyInnerRowCount()) {
					initNum=0;
				}
				if (initRow >= numRow) {
					initRow=0;
					initNum=0;
					}
				if (initCol >= numCol) {
					initRow=0;
					initCol=0;
					initNum=0;
				}
				
				int row = initRow;
				int col = initCol;
				int num = initNum;
				
				// Forward step with numCol 3 and numRow 2: at row 0, col 2, on that cell's last
				// non-empty inner row, num resets to 0, col wraps to 0 and row becomes 1; from row
				// 1, col 2 the walk wraps to row 0, col 0, so it runs in a circle.
				while (!found) {  
					if (incr) {
						if (direction) {
						if (num>= ( (new WorkSheet.OuterCellCursor(new WorkSheet.OuterColCursor(s,s.getShown(), col),
								new WorkSheet.OuterRowCursor(s,row) )).nonEmptyInnerRowCount() - 1)){
							num=0;
							if (col>= (numCol-1)) {
								col=0;								
								if (row>= (numRow-1)) {
									row=0;
								}
								else row++;
							}
							else col++;
						}
						else num++;
						
					}
					else {
						// A backward step goes to the previous column, wrapping to the last column
						// of the previous row (or of the last row), and lands on that cell's last
						// non-empty inner row; Math.max keeps num at 0 for a cell with no
						// non-empty inner rows.
						if (num<=0) {
							if (col<=0) {
								col=numCol-1;
								if (row<=0) {
									row=numRow-1;
								}
								else row--;
								}
							else col--;
							// jump to the last inner row of the previous cell
							
							num=Math.max( 0,(new WorkSheet.OuterCellCursor(new WorkSheet.OuterColCursor(s,s.getShown(), col),
							new WorkSheet.OuterRowCursor(s,row) )).nonEmptyInnerRowCount() - 1);
						}
						else num--;
					}
					}
					
					WorkSheet.OuterRowCursor rowCur= new WorkSheet.OuterRowCursor(s,row);
					WorkSheet.OuterColCursor colCur=new WorkSheet.OuterColCursor(s,s.getShown(),col);
					WorkSheet.OuterCellCursor outCur=new WorkSheet.OuterCellCursor(colCur,rowCur);
					WorkSheet.InnerCellCursor innCur=new WorkSheet.InnerCellCursor(outCur,num);
					
					// Slashes become spaces and each run of whitespace becomes one space, so the
					// term "a b" matches a value shown as "a/b" or "a   b".
					String examineString=innCur.getInnerCellValue().stringRep(colCur.getSheet().getShown().getChild(colCur)).replace("/"," ");
					Pattern pattern= Pattern.compile("\\s+");					
					Matcher matcher= pattern.matcher(examineString);					
					examineString=matcher.replaceAll(" ");
					
					// Without case sensitivity, both sides are lower-cased before the substring
					// test.
					if ( (caseCheck.isSelected() && examineString.contains( searchField.getText() )) ||
							 (!caseCheck.isSelected() && examineString.toLowerCase().contains( searchField.getText().toLowerCase() )) ) {
							found = true;
						
							// innCur is built before the step that follows in incremental mode, so
							// the selection lands on the cell that was checked, not on the next
							// one.
							wbComp.getView().setSelected(innCur);
							searchField.requestFocusInWindow();
						}
					// In incremental mode the step comes after the check, so the start cell is
					// examined first.
					if (!incr) {
						if (direction) {
					if (num>= ( (new WorkSheet.OuterCellCursor(new WorkSheet.OuterColCursor(s,s.getShown(), col),
							new WorkSheet.OuterRowCursor(s,row) )).nonEmptyInnerRowCount() - 1)){
						num=0;
						if (col>= (numCol-1)) {
							col=0;								
							if (row>= (numRow-1)) {
								row=0;
							}
							else row++;
						}
						else col++;
					}
					else num++;
					
				}
				else {
					if (num<=0) {
						if (col<=0) {
							col=numCol-1;
							if (row<=0) {
								row=numRow-1;
							}
							else row--;
							}
						else col--;
						// jump to the last inner row of the previous cell
						
						num=Math.max( 0,(new WorkSheet.OuterCellCursor(new WorkSheet.OuterColCursor(s,s.getShown(), col),
						new WorkSheet.OuterRowCursor(s,row) )).nonEmptyInnerRowCount() - 1);
					}
					else num--;
				}
					}
					// Because this check comes after the step, a step-first search checks the
					// start cell last, while a check-first search stops just before checking it a
					// second time.
					if (row==initRow && col==initCol && num==initNum) break; //break when you've come back to the selected element.
					
				}	
								
				if (found) {
					searchField.setBackground(Color.WHITE);
				}
				else {
					// Pink marks a full lap with no match; a later match or a backspace or delete
					// key turns the field white again.
					searchField.setBackground(Color.PINK);
				}
			}
		}
	}
	
	/**
	 * Not focusable, so clicking it leaves focus in the search field.
	 */
	class CloseButton extends JButton {
		
		public CloseButton() {
			super();
			setPreferredSize(new Dimension(16,16));
			setToolTipText("Close Search Bar");
			setIcon(new ImageIcon(getClass().getClassLoader().getResource("resources/cross.png")));
			setVerticalAlignment(SwingConstants.CENTER);
			setHorizontalAlignment(SwingConstants.CENTER);
			setForeground(Color.BLACK);
			setFont(getFont().deriveFont(java.awt.Font.BOLD));
			setFocusable(false);
		}
	}
	
}
