/*
 * Wraps a WorkSheetView with its own scrollbars, which count in columns and rows instead of
 * pixels. Moving a bar pushes the offset into the view. A selection change first resizes the
 * ranges, then scrolls so the selected cell stays in view. Model and viewport changes only resize
 * the ranges. A strut above the vertical bar is kept at the header height, so the bar lines up
 * with the data rows.
 */
package no.evlelio.hier.view;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.util.Observable;
import java.util.Observer;

import no.evlelio.hier.model.WorkSheet;
import no.evlelio.hier.view.events.WorkSheetViewEvent;
import no.evlelio.hier.view.events.WorkSheetViewListener;

public class ScrollableWorkSheetView extends javax.swing.JComponent {

	private WorkSheetView internal;

	public WorkSheetView getWorkSheetView() {
		return internal;
	}

	public ScrollableWorkSheetView(WorkSheet model, WorkBookView bookView) {
		this.internal = new WorkSheetView(model, bookView);
		initComponents();
		viewPanel.add(internal, BorderLayout.CENTER);
		// Focus given to this wrapper is passed on to the inner view.
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				internal.requestFocus();
			}
		});
		internal.addWorkSheetViewListener(new WorkSheetViewListener() {
			public void selectionChanged(WorkSheetViewEvent evt) {
				updateScrollRanges();
				adjustScrollOffsets();
			}

			public void focusEditPanel(WorkSheetViewEvent evt, KeyEvent e) {
			}

			public void focusEditPanel(WorkSheetViewEvent evt) {
			}

			public void viewPortChanged(WorkSheetViewEvent evt) {
				// The header height is rounded up, so 20.3 gives a 21-pixel strut.
				strut.setPreferredSize(new Dimension(0, (int)Math
						.ceil(internal.getHeaderHeight())));
				// revalidate makes the panel lay itself out again at the new strut height.
				vertScrollBarPanel.revalidate();
				updateScrollRanges();
			}

			public void columnSchemaChanged(WorkSheetViewEvent evt) {
			}
		});
		horzScrollBar.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				propagateScrollOffsets();
			}
		});
		vertScrollBar.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				propagateScrollOffsets();
			}
		});
		internal.getModel().addObserver(new Observer() {
			public void update(Observable o, Object arg) {
				updateScrollRanges();
			}
		});
	}

	/**
	 * setValue on either bar fires its adjustment listener, so each scroll made by
	 * adjustScrollOffsets also arrives here.
	 */
	private void propagateScrollOffsets() {
		internal.setViewOffset(horzScrollBar.getValue(),
				vertScrollBar.getValue());
		updateScrollRanges();
	}

	/**
	 * Scrolls the minimum needed to bring the selected cell into view. The vertical value is
	 * treated as one below the number of the first shown row.
	 */
	private void adjustScrollOffsets() {
		WorkSheet.OuterCellCursor s = internal.getSelected().getCellCursor();
		int selCol = s.getColCursor()
				.getOuterColNum(internal.getModel().getShown());
		int selRow = s.getRowCursor().getOuterRowNum();
		// A selection left of or above the view scrolls back, making it the first shown column or
		// row.
		if (selCol < horzScrollBar.getValue()) {
			horzScrollBar.setValue(selCol);
		}
		if (selRow - 1 < vertScrollBar.getValue()) {
			vertScrollBar.setValue(selRow - 1);
		}
		// Both counts are one less than what the view reports, with a floor of 1 column and 2
		// rows.
		int colsShown = Math.max(internal.getColsShown() - 1, 1);
		int rowsShown = Math.max(internal.getRowsShown() - 1, 2);
		if (selCol >= horzScrollBar.getValue() + colsShown) {
			horzScrollBar.setValue(selCol - colsShown + 1);
		}
		// If the view reports 10 rows, rowsShown is 9. With the bar at 0, selecting row 12 gives
		// 12 >= 9, so the value becomes 12 - 9 + 1 = 4.
		if (selRow >= vertScrollBar.getValue() + rowsShown) {
			vertScrollBar.setValue(selRow - rowsShown + 1);
		}
	}

	/**
	 * Each maximum is the last scrollable index plus the visible amount minus one. With 30 columns
	 * and 8 visible, the maximum is 37, so the value can reach 29 and put the last column first.
	 * The rows subtract one more, to match the vertical offset.
	 */
	private void updateScrollRanges() {
		vertScrollBar.setBlockIncrement(internal.getRowsShown());
		horzScrollBar.setBlockIncrement(internal.getColsShown());
		vertScrollBar.setVisibleAmount(internal.getRowsShown());
		horzScrollBar.setVisibleAmount(internal.getColsShown());
		vertScrollBar.setMaximum(getLastScrollableRow()-1
				+ vertScrollBar.getVisibleAmount() - 1);
		horzScrollBar.setMaximum(getLastScrollableCol()
				+ horzScrollBar.getVisibleAmount() - 1);
	}

	/**
	 * At least one past the selected column, so a selection beyond the sheet's current columns can
	 * still be scrolled to.
	 */
	private int getLastScrollableCol() {
		return Math.max(internal.getModel().visualColCount(
				internal.getModel().getShown()), internal.getSelected()
				.getCellCursor().getColCursor().getOuterColNum(
						internal.getModel().getShown()) + 1);
	}

	/**
	 * Like getLastScrollableCol, but for rows and the selected row.
	 */
	private int getLastScrollableRow() {
		return Math
				.max(internal.getModel().visualRowCount(), internal
						.getSelected().getCellCursor().getRowCursor()
						.getOuterRowNum()
						+ 1);
	}

	public WorkSheetView getView() {
		return internal;
	}

	/**
	 * Lays out the view panel at top left, the horizontal bar below it and the vertical bar panel
	 * to its right. Only the view panel has weight, so it takes all spare space.
	 */
	private void initComponents() {
		viewPanel = new javax.swing.JPanel();
		horzScrollBar = new javax.swing.JScrollBar();
		vertScrollBarPanel = new javax.swing.JPanel();
		strut = new javax.swing.JPanel();
		vertScrollBar = new javax.swing.JScrollBar();
		java.awt.GridBagConstraints gridBagConstraints;
		setBorder(javax.swing.BorderFactory.createBevelBorder(
				javax.swing.border.BevelBorder.LOWERED,
				java.awt.SystemColor.controlLtHighlight,
				java.awt.SystemColor.controlHighlight,
				java.awt.SystemColor.controlDkShadow,
				java.awt.SystemColor.controlShadow));
		setLayout(new java.awt.GridBagLayout());
		viewPanel.setBackground(new java.awt.Color(255, 255, 255));
		viewPanel.setLayout(new java.awt.BorderLayout());
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		add(viewPanel, gridBagConstraints);
		horzScrollBar.setOrientation(javax.swing.JScrollBar.HORIZONTAL);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridheight = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		add(horzScrollBar, gridBagConstraints);
		vertScrollBarPanel.setLayout(new java.awt.BorderLayout());
		vertScrollBarPanel.add(strut, java.awt.BorderLayout.NORTH);
		vertScrollBarPanel.add(vertScrollBar, java.awt.BorderLayout.CENTER);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		add(vertScrollBarPanel, gridBagConstraints);
	}

	private javax.swing.JScrollBar horzScrollBar;
	/**
	 * An empty panel whose preferred height pushes the vertical bar down by the header height.
	 */
	private javax.swing.JPanel strut;
	private javax.swing.JScrollBar vertScrollBar;
	private javax.swing.JPanel vertScrollBarPanel;
	private javax.swing.JPanel viewPanel;

}
