package no.evlelio.hier.view.events;

import java.awt.event.KeyEvent;
import java.util.EventListener;

/**
 * Kept in the WorkSheetView's listenerList.
 */
public interface WorkSheetViewListener extends EventListener {
	/**
	 * Each method here except viewPortChanged has a counterpart of the same name in
	 * WorkBookViewListener.
	 */
	void selectionChanged(WorkSheetViewEvent evt);

	void focusEditPanel(WorkSheetViewEvent evt);

	/**
	 * The key that started an edit in the sheet is handed on with the event.
	 */
	void focusEditPanel(WorkSheetViewEvent evt, KeyEvent e);

	void columnSchemaChanged(WorkSheetViewEvent evt);

	/**
	 * The header height or the number of rows or columns shown has changed.
	 */
	void viewPortChanged(WorkSheetViewEvent evt);
}
