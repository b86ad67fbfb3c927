/*
 * Base for TCP clients. connect resolves the host, creates a socket from the factory, applies any
 * buffer sizes and the default read timeout, and keeps the socket's streams for subclasses.
 * disconnect releases all of these and resets the fields to null, which makes isConnected false
 * again. The other accessors use the socket directly, so they need a prior connect.
 */
package org.quaroro.client;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

public abstract class SocketClient {
	
	private static final SocketFactory DEFAULT_SOCKET_FACTORY = SocketFactory.getDefault();
	private static final ServerSocketFactory DEFAULT_SERVER_SOCKET_FACTORY = ServerSocketFactory.getDefault();
	
	protected int defaultPort = 0;
	/**
	 * -1 means unset, and connect then leaves the socket's own buffer size alone.
	 */
	private int receiveBufferSize = -1;
	private int sendBufferSize = -1;
	protected Socket socket = null;
	protected InputStream input = null;
	protected OutputStream output = null;
	/**
	 * Applied as SO_TIMEOUT in initStreams, so setDefaultTimeout only affects later connects. 0
	 * lets reads block without a limit.
	 */
	private int timeout = 0;
	protected SocketFactory socketFactory;
	protected ServerSocketFactory serverSocketFactory;

	public SocketClient() {
		socketFactory = DEFAULT_SOCKET_FACTORY;
		serverSocketFactory = DEFAULT_SERVER_SOCKET_FACTORY;
	}

	protected void initStreams() throws IOException {
		socket.setSoTimeout(timeout);
		input = socket.getInputStream();
		output = socket.getOutputStream();
	}

	public final void connect(String hostname, int port) throws IOException{
		InetAddress host;
		host = InetAddress.getByName(hostname);
		socket = socketFactory.createSocket();
		if (receiveBufferSize != -1) {
			socket.setReceiveBufferSize(receiveBufferSize);
		}

		if (sendBufferSize != -1) {
			socket.setSendBufferSize(sendBufferSize);
		}
		// A connect timeout of 0 waits without a limit. The buffer sizes are set before this call
		// so they apply from the start of the connection.
		socket.connect(new InetSocketAddress(host, port), 0);
		initStreams();
	}

    public void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (final IOException e) {
                // does not matter if close() fails
            }
        }

        // The streams are closed after the socket and every close error is ignored, so disconnect
        // does not throw and can also run when the client never connected.
        closeQuietly(input);
        closeQuietly(output);

        socket = null;
        input = null;
        output = null;
    }

    private static void closeQuietly(final Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (final IOException ioe) {
            // ignored
        }
	}

	public final boolean isConnected() {
		return socket == null ? false : socket.isConnected();
	}
	
	public final void setDefaultTimeout(int timeout) {
		this.timeout = timeout;
	}

	public final void setReadTimeout(int timeout) throws SocketException {
		socket.setSoTimeout(timeout);
	}

	public final int getReadTimeout() throws SocketException {
		return(socket.getSoTimeout());
	}

	public final InetAddress getLocalAddress() {
		return(socket.getLocalAddress());
	}

	public final InetAddress getRemoteAddress() {
		return(socket.getInetAddress());
	}

	public final boolean isConnectedTo(Socket socket) {
		// Compares remote addresses only, not ports, and needs this client to be connected.
		return socket.getInetAddress().equals(this.socket.getInetAddress());
	}
	
	protected final void logMessage(final int messageCode, final String line) {
        if (getEventSupport().listenerCount() > 0) {
            getEventSupport().fireEvent(messageCode, line);
        }
    }

	protected final void logMessage(final String message, final String line) {
        if (getEventSupport().listenerCount() > 0) {
            getEventSupport().fireEvent(message, line);
        }
    }

	/**
	 * Returns null here, so a subclass must override it before logMessage is used. The
	 * listenerCount check in logMessage skips building an event when no one is listening.
	 */
	protected ClientEventSupport getEventSupport() {
        return null;
    }
}
