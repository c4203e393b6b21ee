/*
 * Bridges report progress texts into Swing property-change events.
 */
package tangram.swing.panel;

import javax.swing.SwingWorker;

import tangram.interfaces.TngProgressable;

/**
 * A worker whose progress text goes to its "progressText" property listeners, e.g. a Swing panel.
 */
public abstract class TngProgressableWorker extends SwingWorker<Void, Void>
		implements TngProgressable {

	@Override
	public void setProgressText(String text) {
		// Old value null makes every call fire, even for a repeated text; listeners get it on the
		// Swing event thread.
		firePropertyChange("progressText", null, text);
	}

}
