package no.evlelio.hier.view.events;

import java.util.EventObject;

import no.evlelio.hier.view.WorkBookView;

/**
 * Sent by a WorkBookView to its WorkBookViewListeners; the source is the view itself.
 */
public class WorkBookViewEvent extends EventObject {
	/**
	 * getSource returns this view to every listener of the event.
	 */
	public WorkBookViewEvent(WorkBookView source) {
		super(source);
	}
}
