package no.evlelio.hier.view.events;

import java.util.EventObject;

import no.evlelio.hier.view.WorkSheetView;

/**
 * Sent by a WorkSheetView to its WorkSheetViewListeners; the source is the view itself.
 */
public class WorkSheetViewEvent extends EventObject {
	/**
	 * getSource returns this view to every listener of the event.
	 */
	public WorkSheetViewEvent(WorkSheetView source) {
		super(source);
	}
}
