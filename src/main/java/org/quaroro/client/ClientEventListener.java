package org.quaroro.client;

import java.util.EventListener;

/**
 * Receives the events that ClientEventSupport fires.
 */
public interface ClientEventListener extends EventListener {
	void onClientEvent(ClientEvent event);
}
