package org.quaroro.client;

import java.util.EventObject;

public final class ClientEvent extends EventObject {

	private static final long serialVersionUID = 403743538418947240L;

	private final String message;
	private final int messageCode;
	private final String line;

	/**
	 * An event named by a message (its code is 0), or by a numeric code (its message is null).
	 */
	public ClientEvent(Object source, String message, String line) {
		super(source);
		this.message = message;
		this.messageCode = 0;
		this.line = line;
	}

	public ClientEvent(Object source, int messageCode, String line) {
		super(source);
		this.message = null;
		this.messageCode = messageCode;
		this.line = line;
	}

	public String getMessage() {
		return message;
	}

	public int getMessageCode() {
		return messageCode;
	}

	public String getLine() {
		return line;
	}

}
