/*
 * Holds the listeners for one source object and delivers events to them. Each fireEvent builds a
 * single ClientEvent from a message or a numeric code and passes that same object to every
 * registered listener in turn.
 */
package org.quaroro.client;

import java.io.Serializable;

import org.apache.commons.net.util.ListenerList;

public final class ClientEventSupport implements Serializable {
	
	private static final long serialVersionUID = -8017692739988399978L;

	private final ListenerList listeners;

	private final Object source;

	public ClientEventSupport(Object source) {
		listeners = new ListenerList();
		this.source = source;
	}

	public void fireEvent(final String message, final String line) {
		final ClientEvent event = new ClientEvent(source, message, line);
		// The cast holds because addListener only accepts ClientEventListener. A listener that
		// throws stops delivery to the listeners after it.
		for (final Object l : listeners) {
			((ClientEventListener) l).onClientEvent(event);
		}
	}

	public void fireEvent(final int messageCode, final String line) {
		final ClientEvent event = new ClientEvent(source, messageCode, line);
		for (final Object l : listeners) {
			((ClientEventListener) l).onClientEvent(event);
		}
	}

	public void addListener(ClientEventListener listener) {
		listeners.addListener(listener);
	}

	public void removeListener(ClientEventListener listener) {
		listeners.removeListener(listener);
	}

	public int listenerCount() {
		return listeners.getListenerCount();
	}
}
