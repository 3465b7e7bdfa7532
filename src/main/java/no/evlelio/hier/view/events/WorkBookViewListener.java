package no.evlelio.hier.view.events;

import java.awt.event.KeyEvent;
import java.util.EventListener;

/**
 * Kept in the WorkBookView's listenerList; the events of all its worksheet views are passed on
 * here.
 */
public interface WorkBookViewListener extends EventListener {
	void selectionChanged(WorkBookViewEvent evt);

	void focusEditPanel(WorkBookViewEvent evt);

	/**
	 * The key that started an edit in the sheet is handed on with the event.
	 */
	void focusEditPanel(WorkBookViewEvent evt, KeyEvent e);

	void columnSchemaChanged(WorkBookViewEvent evt);

	/**
	 * Unlike the other methods here, this one has no counterpart in WorkSheetViewListener.
	 */
	void tabChanged(WorkBookViewEvent evt);
}
