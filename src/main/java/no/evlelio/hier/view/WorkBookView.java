package no.evlelio.hier.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import no.evlelio.hier.model.WorkBook;
import no.evlelio.hier.model.WorkSheet;
import no.evlelio.hier.view.events.WorkBookViewEvent;
import no.evlelio.hier.view.events.WorkBookViewListener;
import no.evlelio.hier.view.events.WorkSheetViewEvent;
import no.evlelio.hier.view.events.WorkSheetViewListener;

/**
 * View for a WorkBook
 * 
 */
public class WorkBookView extends JTabbedPane
{
	/**
	 * Model backing the tabs; sheet i of the workbook is kept at tab i, so every tab insert,
	 * remove or move is mirrored on this workbook in the same order.
	 */
	private WorkBook workBook;
	/**
	 * Index of the tab being dragged, or -1 when no drag is active. Set on press, kept in step
	 * while the tab moves, and reset on release or click.
	 */
	private int index = -1;

	/**
	 * The hotspot (14, 14) is the point of the cursor image that counts as the pointer position.
	 */
	final Cursor grabOpenCursor = Toolkit.getDefaultToolkit().createCustomCursor(
			Toolkit.getDefaultToolkit().getImage(
					this.getClass().getClassLoader().getResource("resources/grab-open_cursor.gif")),
			new Point(14, 14), "Grab Open");
	final Cursor grabClosedCursor = Toolkit.getDefaultToolkit().createCustomCursor(
			Toolkit.getDefaultToolkit().getImage(
					this.getClass().getClassLoader().getResource("resources/grab-closed_cursor.gif")),
			new Point(14, 14), "Grab Closed");
	final Cursor cancelCursor = Toolkit.getDefaultToolkit().createCustomCursor(
			Toolkit.getDefaultToolkit().getImage(
					this.getClass().getClassLoader().getResource("resources/cancel_cursor.gif")),
			new Point(14, 14), "Cancel");

	public void selectCell(WorkSheet.InnerCellCursor icc) {
		// The last tab is always the Add Tab tab, so the loop stops one short of getTabCount().
		for (int i = 0; i < getTabCount() - 1; i++) {
			if (getTabComponentAt(i) instanceof TabComponent) {
				WorkSheet ws = ((TabComponent) getTabComponentAt(i)).getWorkSheet();
				// Matches by identity, so only the WorkSheet object held by a tab can be found. If
				// no tab holds the sheet, nothing is selected and no event is fired.
				if (ws == icc.getCellCursor().getSheet()) {
					setSelectedIndex(i);
					((TabComponent) getTabComponentAt(i)).getWsv().setSelected(icc);
					fireTabChanged();
					return;
				}
			}
		}
	}

	/**
	 * Static, so it is shared by all views; nothing in this class reads or writes it.
	 */
	private static WorkBook instrumentationWorkBook = null;

	/**
	 * Constructor that handles a WorkBook model.
	 * 
	 * @param model
	 *            The WorkBook to be displayed.
	 */
	public WorkBookView(WorkBook model)
	{
		workBook = model;

		JPanel instructionPanel = new JPanel();
		instructionPanel.setBackground(Color.WHITE);
		instructionPanel.setLayout(new BorderLayout());
		instructionPanel.add(new JLabel("Click the tab above to insert a new worksheet.", new ImageIcon(this.getClass()
				.getClassLoader().getResource("resources/information.png")), SwingConstants.CENTER),
				BorderLayout.CENTER);
		// The instruction panel becomes the permanent last tab, which works as the Add Tab button.
		// Worksheet tabs are always inserted before it, and all index arithmetic in this class
		// relies on that position.
		addTab(null, instructionPanel);
		setTabComponentAt(0, new NewTabComponent());

		/*
		 * Keep the Add Tab tab from being selected and show the close button of the selected worksheet only.
		 */
		addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				// Selecting the Add Tab tab is reversed here, so a worksheet stays selected
				// whenever one exists.
				if ((e.getSource() instanceof WorkBookView)
						&& ((WorkBookView) e.getSource()).getSelectedIndex() == ((WorkBookView) e.getSource())
								.getTabCount() - 1)
				{
					// The Add Tab tab was selected, select the last worksheet instead
					WorkBookView wbView = (WorkBookView) e.getSource();
					// With no worksheets only the Add Tab tab is left, so it remains selected.
					if (wbView.getTabCount() > 1)
					{
						// setSelectedIndex triggers this listener again; the second call goes down
						// the else branch and updates the close buttons.
						wbView.setSelectedIndex(wbView.getTabCount() - 2);
						fireTabChanged();
					}
				}
				else
				{
					// Select other worksheet
					for (int i = 0; i < getTabCount() - 1; i++)
					{
						// Show close button for selected worksheet
						if (i == getSelectedIndex() && getTabComponentAt(i) instanceof TabComponent)
						{
							((TabComponent) getTabComponentAt(i)).getButton().setVisible(true);
						}
						else if (getTabComponentAt(i) instanceof TabComponent)
						{
							((TabComponent) getTabComponentAt(i)).getButton().setVisible(false);
						}
					}
					// In the Add Tab branch, listeners are notified once through this nested call
					// and once more by the outer fireTabChanged.
					fireTabChanged();
				}
			}
		});

		/*
		 * Clicks to add or rename tabs, and press and release to drag tabs
		 */
		addMouseListener(new MouseAdapter()
		{

			@Override
			public void mouseClicked(MouseEvent e)
			{
				// A click inside the bounds of the Add Tab component adds a sheet. The add itself
				// selects the new tab, and the listener above then returns selection from the Add
				// Tab tab to a worksheet.
				if (e.getY() > getTabComponentAt(getTabCount() - 1).getY()
						&& e.getY() < getTabComponentAt(getTabCount() - 1).getY()
								+ getTabComponentAt(getTabCount() - 1).getHeight()
						&& e.getX() > getTabComponentAt(getTabCount() - 1).getX()
						&& e.getX() < getTabComponentAt(getTabCount() - 1).getX()
								+ getTabComponentAt(getTabCount() - 1).getWidth())
				{
					// Mouse click on the add tab button
					addTab();
				}
				else if (e.getClickCount() == 2
						&& e.getY() < getTabComponentAt(getTabCount() - 1).getY()
								+ getTabComponentAt(getTabCount() - 1).getHeight()
						&& e.getX() > getTabComponentAt(getTabCount() - 1).getX()
								+ getTabComponentAt(getTabCount() - 1).getWidth())
				{
					// Double-click on whitespace
					addTab();
				}
				else if (e.getClickCount() == 2
						&& e.getY() > getTabComponentAt(getSelectedIndex()).getY()
						&& e.getY() < getTabComponentAt(getSelectedIndex()).getY()
								+ getTabComponentAt(getSelectedIndex()).getHeight()
						&& e.getX() > getTabComponentAt(getSelectedIndex()).getX()
						&& e.getX() < getTabComponentAt(getSelectedIndex()).getX()
								+ getTabComponentAt(getSelectedIndex()).getWidth())
				{
					// Double-click on tab name
					renameTab();
				}
				// A click always ends any drag state left by the press.
				index = -1;
				setCursor(grabOpenCursor);
			}

			/**
			 * The mouse entered the tab component
			 */
			public void mouseEntered(MouseEvent e)
			{
				if (index < 0)
				{
					setCursor(grabOpenCursor);
				}
				else
				{
					// A drag that leaves the pane and comes back resumes here. The target is
					// limited to worksheet positions, so a tab can never be moved past the Add Tab
					// tab.
					if (getMoveToIndex(e) >= 0 && getMoveToIndex(e) < getTabCount() - 1)
					{
						moveTab(index, getMoveToIndex(e));
						// After the move the dragged tab sits at its new index, so index follows
						// it. Otherwise the next move would take the wrong tab.
						index = getMoveToIndex(e);
					}
					setCursor(grabClosedCursor);
				}
			}

			/**
			 * The mouse exited the tab component
			 */
			public void mouseExited(MouseEvent e)
			{
				if (index < 0)
				{
					setCursor(Cursor.getDefaultCursor());
				}
				else
				{
					// When a drag leaves the pane the cancel cursor is shown. If the mouse is
					// released outside, the release test below fails and the tab stays where it
					// last moved to.
					setCursor(cancelCursor);
				}
			}

			/**
			 * The mouse was pressed on tab component
			 */
			public void mousePressed(MouseEvent e)
			{
				// Returns -1 for the Add Tab tab and for empty space, so pressing there never
				// starts a drag.
				index = getClickIndex(e);
				if (index >= 0)
				{
					setCursor(grabClosedCursor);
				}
			}

			/**
			 * The mouse was released on tab component
			 */
			public void mouseReleased(MouseEvent e)
			{
				// The bound getTabCount() - 1 keeps the drop target off the Add Tab tab.
				if (index >= 0 && getMoveToIndex(e) >= 0 && getMoveToIndex(e) < getTabCount() - 1)
				{
					moveTab(index, getMoveToIndex(e));
				}
				index = -1;
				// The open-hand cursor shows only while the pointer is over the strip from the
				// first worksheet tab to the last one. The check against getTabCount() == 1 can
				// never be true here because of the getTabCount() > 1 guard before it.
				if (getTabCount() > 1
						&& e.getY() > getTabComponentAt(0).getY()
						&& e.getY() < getTabComponentAt(getTabCount() == 1 ? 0 : getTabCount() - 2).getY()
								+ getTabComponentAt(getTabCount() == 1 ? 0 : getTabCount() - 2).getHeight()
						&& e.getX() > getTabComponentAt(0).getX()
						&& e.getX() < getTabComponentAt(getTabCount() == 1 ? 0 : getTabCount() - 2).getX()
								+ getTabComponentAt(getTabCount() == 1 ? 0 : getTabCount() - 2).getWidth())
				{
					setCursor(grabOpenCursor);
				}
				else
				{
					setCursor(Cursor.getDefaultCursor());
				}
			}

		});

		/*
		 * The mouse moved on the tab component
		 */
		addMouseMotionListener(new MouseMotionAdapter()
		{
			/**
			 * The mouse was dragged on tab component
			 */
			@Override
			public void mouseDragged(MouseEvent e)
			{
				// The tab moves as soon as the pointer crosses the midpoint of a neighbour, not
				// only on release. index is updated after each move so that later moves start from
				// the new position.
				if (index >= 0 && getMoveToIndex(e) >= 0 && getMoveToIndex(e) < getTabCount() - 1)
				{
					moveTab(index, getMoveToIndex(e));
					index = getMoveToIndex(e);
					setCursor(grabClosedCursor);
				}
			}

			/**
			 * The mouse was moved on tab component
			 */
			public void mouseMoved(MouseEvent e)
			{
				if (getTabCount() > 1
						&& e.getY() > getTabComponentAt(0).getY()
						&& e.getY() < getTabComponentAt(getTabCount() == 1 ? 0 : getTabCount() - 2).getY()
								+ getTabComponentAt(getTabCount() == 1 ? 0 : getTabCount() - 2).getHeight()
						&& e.getX() > getTabComponentAt(0).getX()
						&& e.getX() < getTabComponentAt(getTabCount() == 1 ? 0 : getTabCount() - 2).getX()
								+ getTabComponentAt(getTabCount() == 1 ? 0 : getTabCount() - 2).getWidth())
				{
					setCursor(grabOpenCursor);
				}
				else
				{
					setCursor(Cursor.getDefaultCursor());
				}
			}
		});
	}

	/**
	 * Find a tab at the mouse click
	 * 
	 * @param e
	 *            MouseEvent
	 * @return The tab that was selected, or -1
	 */
	private int getRawClickIndex(MouseEvent e)
	{
		// Check the first tab
		if (e.getY() > getTabComponentAt(0).getY()
				&& e.getY() < getTabComponentAt(0).getY() + getTabComponentAt(0).getHeight()
				&& e.getX() < getTabComponentAt(0).getX() + getTabComponentAt(0).getWidth())
		{
			// The first tab has no left edge check, so any x to the left of its right edge counts
			// as a hit.
			return 0;
		}
		// Check the following tabs, except for the last tab, which is the Add Tab button
		for (int i = 1; i < getTabCount() - 1; i++)
		{
			if (e.getY() > getTabComponentAt(i).getY()
					&& e.getY() < getTabComponentAt(i).getY() + getTabComponentAt(i).getHeight()
					&& e.getX() > getTabComponentAt(i).getX()
					&& e.getX() < getTabComponentAt(i).getX() + getTabComponentAt(i).getWidth())
			{
				return i;
			}
		}
		// Check the Add Tab button
		if (e.getY() > getTabComponentAt(getTabCount() - 1).getY()
				&& e.getY() < getTabComponentAt(getTabCount() == 1 ? 0 : getTabCount() - 2).getY()
						+ getTabComponentAt(getTabCount() == 1 ? 0 : getTabCount() - 2).getHeight()
				&& e.getX() > getTabComponentAt(getTabCount() == 1 ? 0 : getTabCount() - 2).getX())
		{
			// Anything past the left edge of the last worksheet tab within its row reports the Add
			// Tab index, which getClickIndex then turns into -1.
			return getTabCount() - 1;
		}
		return -1;
	}

	/**
	 * Find a tab at the mouse click. If the Add Tab button is selected ignore
	 * it.
	 * 
	 * @param e
	 *            MouseEvent
	 * @return The tab that was selected, or -1
	 */
	private int getClickIndex(MouseEvent e)
	{
		int i = getRawClickIndex(e);
		// Hits on the Add Tab tab are dropped, so a press there can never start a drag.
		if (i == getTabCount() - 1)
		{
			return -1;
		}
		return i;
	}

	/**
	 * Find a tab at the mouse location. Swap half way over other tabs.
	 * 
	 * @param e
	 *            MouseEvent
	 * @return The tab that was selected, or -1
	 */
	private int getMoveToIndex(MouseEvent e)
	{
		// Check the first tab
		if (e.getY() > getTabComponentAt(0).getY()
				&& e.getY() < getTabComponentAt(0).getY() + getTabComponentAt(0).getHeight()
				&& e.getX() < getTabComponentAt(0).getX() + getTabComponentAt(0).getWidth() / 2)
		{
			return 0;
		}
		// Check the tabs between the first and the last worksheet tab
		for (int i = 1; i < getTabCount() - 2; i++)
		{
			if (i < index
					&& e.getY() > getTabComponentAt(i).getY()
					&& e.getY() < getTabComponentAt(i).getY() + getTabComponentAt(i).getHeight()
					&& e.getX() > getTabComponentAt(i - 1).getX() + getTabComponentAt(i - 1).getWidth() / 2
					&& e.getX() < getTabComponentAt(i).getX() + getTabComponentAt(i).getWidth() / 2)
			{
				return i;
			}
			else if (i > index
					&& e.getY() > getTabComponentAt(i).getY()
					&& e.getY() < getTabComponentAt(i).getY() + getTabComponentAt(i + 1).getHeight()
					&& e.getX() > getTabComponentAt(i).getX() + getTabComponentAt(i).getWidth() / 2
					&& e.getX() < getTabComponentAt(i + 1).getX() + getTabComponentAt(i + 1).getWidth() / 2)
			{
				return i;
			}
		}
		// Check beyond the middle of the last worksheet tab, before the Add Tab button
		if (e.getY() > getTabComponentAt(getTabCount() - 2).getY()
				&& e.getY() < getTabComponentAt(getTabCount() == 1 ? 0 : getTabCount() - 2).getY()
						+ getTabComponentAt(getTabCount() == 1 ? 0 : getTabCount() - 2).getHeight()
				&& e.getX() > getTabComponentAt(getTabCount() == 1 ? 0 : getTabCount() - 2).getX()
						+ getTabComponentAt(getTabCount() == 1 ? 0 : getTabCount() - 2).getWidth() / 2)
		{
			return getTabCount() == 1 ? 0 : getTabCount() - 2;
		}
		return -1;
	}

	/**
	 * Removes all sheets and sets the tabs again from the given WorkBook.
	 * 
	 * @param newBook
	 */
	public void reloadHack(WorkBook newBook)
	{
		// Delete all tabs
		while (getTabCount() > 1)
		{
			// Removes the first view tab and the first model sheet together, so the two stay
			// aligned. Removal stops when only the Add Tab tab remains.
			remove(0);
			workBook.removeSheet(0);
		}

		// Add all sheets in new workbook
		for (int i = 0; i < newBook.getSheetCount(); i++)
		{
			// Each add also calls workBook.addSheet, so the sheets of newBook are appended to this
			// view's own workbook rather than replacing it.
			addTab(newBook.getSheet(i));
		}
		// Assumes newBook has at least one sheet; with none, index 0 is the Add Tab tab and the
		// change listener keeps it selected.
		setSelectedIndex(0);
	}

	/**
	 * Add a new WorkBookViewListener to the list of Listeners.
	 * 
	 * @param l
	 *            WorkBookViewListener
	 */
	public void addWorkBookViewListener(WorkBookViewListener l)
	{
		listenerList.add(WorkBookViewListener.class, l);
	}

	/**
	 * Remove a WorkBookViewListener from the list of Listeners.
	 * 
	 * @param l
	 *            WorkBookViewListener
	 */
	public void removeWorkBookViewListener(WorkBookViewListener l)
	{
		listenerList.remove(WorkBookViewListener.class, l);
	}

	/**
	 * Notify all listeners that the selection was changed.
	 */
	private void fireSelectionChanged()
	{
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();

		// The listener list stores class and listener in pairs, so the loop steps by 2 and walks
		// backwards over it.
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == WorkBookViewListener.class)
			{
				WorkBookViewEvent selectionEvent = new WorkBookViewEvent(this);
				((WorkBookViewListener) listeners[i + 1]).selectionChanged(selectionEvent);
			}
		}

	}

	/**
	 * Notify all listeners that focus for the edit panel (cell contents) should be activated.
	 */
	private void fireFocusEditPanel()
	{
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();

		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == WorkBookViewListener.class)
			{
				WorkBookViewEvent event = new WorkBookViewEvent(this);
				((WorkBookViewListener) listeners[i + 1]).focusEditPanel(event);
			}
		}
	}

	/**
	 * Notify all listeners that focus for the edit panel (cell contents) should be activated.
	 */
	private void fireFocusEditPanel(KeyEvent e)
	{
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();

		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == WorkBookViewListener.class)
			{
				WorkBookViewEvent event = new WorkBookViewEvent(this);
				((WorkBookViewListener) listeners[i + 1]).focusEditPanel(event, e);
			}
		}
	}

	/**
	 * Notify all listeners that the column schema was changed.
	 */
	private void fireColumnSchemaChanged()
	{
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();

		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == WorkBookViewListener.class)
			{
				WorkBookViewEvent event = new WorkBookViewEvent(this);
				((WorkBookViewListener) listeners[i + 1]).columnSchemaChanged(event);
			}
		}
	}

	private void fireTabChanged()
	{
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();

		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == WorkBookViewListener.class)
			{
				WorkBookViewEvent event = new WorkBookViewEvent(this);
				((WorkBookViewListener) listeners[i + 1]).tabChanged(event);
			}
		}
	}

	/**
	 * Adds a new empty worksheet and asks for its name.
	 */
	public void addTab()
	{
		// The sheet is added and selected first, so the rename dialog that follows applies to the
		// new tab.
		addTab(new WorkSheet());
		renameTab();
	}

	/**
	 * Adds a worksheet to the workbook.
	 * 
	 * @param workSheet
	 */
	public void addTab(WorkSheet workSheet)
	{
		// The model is updated before the tab is inserted, keeping the sheet index equal to the
		// tab index.
		workBook.addSheet(workSheet);

		/*
		 * Create a ScrollableWorkSheetView instance and add it to the tab container
		 */
		ScrollableWorkSheetView tab = new ScrollableWorkSheetView(workSheet, this);
		tab.setBackground(Color.WHITE);
		// Inserting at getTabCount() - 1 places the new tab just before the Add Tab tab. The title
		// "test" does not show, because a tab component replaces it.
		insertTab("test", null, tab, null, getTabCount() - 1);
		setFocusable(false);
		// After the insert, the new tab sits at getTabCount() - 2.
		setTabComponentAt(getTabCount() - 2, new TabComponent(this, tab.getWorkSheetView()));
		setSelectedComponent(tab);

		/*
		 * Wrap the WorkSheetViewListener events into WorkBookViewEvent events.
		 */
		tab.getView().addWorkSheetViewListener(new WorkSheetViewListener()
		{
			public void selectionChanged(WorkSheetViewEvent evt)
			{
				fireSelectionChanged();
			}

			public void focusEditPanel(WorkSheetViewEvent evt)
			{
				fireFocusEditPanel();
			}

			public void columnSchemaChanged(WorkSheetViewEvent evt)
			{
				fireColumnSchemaChanged();
			}

			// View port changes are not passed on to WorkBookView listeners.
			public void viewPortChanged(WorkSheetViewEvent evt)
			{
				// Not supported
			}

			public void focusEditPanel(WorkSheetViewEvent evt, KeyEvent e)
			{
				fireFocusEditPanel(e);
			}
		});
	}

	/**
	 * Removes the selected tab, after a confirmation.
	 */
	public void removeTab()
	{
		removeTab(getSelectedIndex());
	}

	/**
	 * Removes a worksheet from the workbook, after a confirmation.
	 * 
	 * @param index
	 *            The index of the tab to be deleted
	 */
	public void removeTab(int index)
	{
		// Assumes the tab at index holds a TabComponent, so it must be a worksheet tab.
		// getParent().getParent() needs two parent levels to exist.
		int answer =
				JOptionPane.showConfirmDialog(getParent().getParent(), "Delete Worksheet: "
						+ ((TabComponent) getTabComponentAt(index)).getLabel().getText() + " ?", "Confirm Delete",
						JOptionPane.OK_CANCEL_OPTION);
		if (answer == JOptionPane.OK_OPTION)
		{
			// When the last worksheet is selected and about to be removed, the selection moves
			// left first. Otherwise the selection would fall onto the Add Tab tab.
			if (index == getSelectedIndex() && index == getTabCount() - 2 && index != 0)
			{
				setSelectedComponent(getComponentAt(index - 1));
			}
			// Removing from the view and from the model at the same index keeps the two aligned.
			removeTabAt(index);
			workBook.removeSheet(index);
			fireSelectionChanged();
		}
	}

	/**
	 * Brings up a dialog to rename the selected tab, and calls the rename function
	 */
	public void renameTab()
	{
		JLabel label = ((TabComponent) getTabComponentAt(getSelectedIndex())).getLabel();
		String text =
				(String) JOptionPane.showInputDialog(this,
						"Enter worksheet name (e.g. \"Employees\" or \"Parts\"):\n", "Worksheet Name",
						JOptionPane.PLAIN_MESSAGE, null, null, label.getText());
		// A cancelled dialog returns null, which renameTab(String) ignores.
		renameTab(text);
	}

	/**
	 * Renames the selected tab.
	 * 
	 * @param title
	 *            String
	 */
	public void renameTab(String title)
	{
		// Null or empty names are ignored, so the old name stays.
		if (title != null && title.length() > 0)
		{
			JLabel label = ((TabComponent) getTabComponentAt(getSelectedIndex())).getLabel();
			label.setText(title);
			workBook.getSheet(getSelectedIndex()).setName(title);
		}
	}

	/**
	 * Moves the selected tab to a new location
	 * 
	 * @param oldIndex
	 *            The index of the tab to be moved
	 * @param newIndex
	 *            The new location of the tab
	 */
	public void moveTab(int oldIndex, int newIndex)
	{
		Component cTab = getTabComponentAt(oldIndex);
		Component component = getComponentAt(oldIndex);
		// The component is removed and added back at newIndex, and the tab component is set again
		// because removing the tab drops it.
		remove(oldIndex);
		add(component, newIndex);
		setTabComponentAt(newIndex, cTab);
		setSelectedIndex(newIndex);
		// The same move is applied to the model so that sheet indices keep matching tab indices.
		// moveSheet takes the target first.
		workBook.moveSheet(newIndex, oldIndex);
	}

	/**
	 * Moves the selected tab right
	 */
	public void moveTabRight()
	{
		// The upper bound getTabCount() - 2 stops a move into the Add Tab position.
		if (getSelectedIndex() < getTabCount() - 2)
		{
			moveTab(getSelectedIndex(), getSelectedIndex() + 1);
		}
	}

	/**
	 * Moves the selected tab left
	 */
	public void moveTabLeft()
	{
		if (getSelectedIndex() > 0)
		{
			moveTab(getSelectedIndex(), getSelectedIndex() - 1);
		}
	}

	/**
	 * The last tab component. A fixed tab to add a new tab
	 */
	class NewTabComponent extends JPanel
	{
		public NewTabComponent()
		{
			setOpaque(false);
			setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			add(new JLabel(new ImageIcon(getClass().getClassLoader().getResource("resources/note_add.png"))));
		}
	}

	/**
	 * Custom button to remove tab
	 */
	class RemoveTabButton extends JButton
	{
		private TabComponent tab;

		public RemoveTabButton(TabComponent tab)
		{
			this.tab = tab;
			setPreferredSize(new Dimension(16, 16));
			setToolTipText("Delete this Worksheet");
			setIcon(new ImageIcon(getClass().getClassLoader().getResource("resources/cross.png")));
			setVerticalAlignment(SwingConstants.CENTER);
			setHorizontalAlignment(SwingConstants.CENTER);
			setForeground(Color.BLACK);
			setFont(getFont().deriveFont(Font.BOLD));
			setFocusable(false);
		}

		public TabComponent getTabComponent()
		{
			return tab;
		}
	}

	/**
	 * Custom tab component
	 */
	class TabComponent extends JPanel implements ActionListener
	{
		private WorkBookView view;
		private WorkSheetView wsv;
		private JLabel label;
		private JButton button;
		private WorkSheet workSheet;

		public TabComponent(WorkBookView bookView, WorkSheetView wsv)
		{
			super(new FlowLayout(FlowLayout.LEFT, 1, 0));
			this.view = bookView;
			workSheet = wsv.getModel();
			this.wsv = wsv;
			setOpaque(false);

			// Drag handle
			JLabel spacer = new JLabel();
			spacer.setIcon(new ImageIcon(getClass().getClassLoader().getResource("resources/tab_handle.png")));
			spacer.setPreferredSize(new Dimension(15, 15));
			add(spacer);

			// Render default tab name, or the custom name if defined
			label = new JLabel("");
			if (workSheet.getName() != null && !workSheet.getName().equals(""))
			{
				label.setText(workSheet.getName());
			}
			label.setOpaque(false);
			label.setBorder(BorderFactory.createEmptyBorder());

			add(label);

			// Space between name and button
			JPanel spacer2 = new JPanel();
			spacer2.setPreferredSize(new Dimension(5, 1));
			add(spacer2);

			// Tab button
			button = new RemoveTabButton(this);
			button.addActionListener(this);
			add(button);

			setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
		}

		public void actionPerformed(ActionEvent e)
		{
			// Looks up the tab's current index when clicked, so the index stays correct after tabs
			// have been moved.
			view.removeTab(view.indexOfTabComponent(this));
		}

		public WorkSheet getWorkSheet()
		{
			return workSheet;
		}

		public WorkSheetView getWsv()
		{
			return wsv;
		}

		public JLabel getLabel()
		{
			return label;
		}

		public JButton getButton()
		{
			return button;
		}

	}

}
