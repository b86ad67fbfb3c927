package org.quaroro.client;

import java.io.IOException;

/**
 * Subclasses IOException so callers already handling I/O failures also catch it.
 */
public final class NetworkException extends IOException {
	private static final long serialVersionUID = 6006765264250543945L;
	
	/** Constructor for NetworkException. */
	public NetworkException() {
		super();
	}

	/**
	 * Constructor for NetworkException.
	 * 
	 * @param message
	 *            the exception's message
	 */
	public NetworkException(String message) {
		super(message);
	}
}
