package org.quaroro.client;

import java.util.EventObject;

public final class ClientEvent extends EventObject {

	private static final long serialVersionUID = 403743538418947240L;

	/**
	 * Message, code and line are not stored; only the source is kept.
	 */
	public ClientEvent(Object source, String message, String line) {
		super(source);
	}

	public ClientEvent(Object source, int messageCode, String line) {
		super(source);
	}

}
