/*
 * Checks SocketClient through a small subclass that owns its ClientEventSupport. The first test
 * shows that logMessage calls, with a reply code or with a command name, become events with the
 * client as source for the listeners registered at that moment. The second shows that a default
 * timeout set before connect becomes the socket's read timeout once connected to a local server
 * socket.
 */
package org.quaroro.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ClientEventSupportTest {

    static final class Client extends SocketClient {
        final ClientEventSupport support = new ClientEventSupport(this);

        @Override
        protected ClientEventSupport getEventSupport() {
            return support;
        }

        /**
         * reply and command only expose the two protected logMessage forms to the test.
         */
        void reply(int code, String line) {
            logMessage(code, line);
        }

        void command(String message, String line) {
            logMessage(message, line);
        }
    }

    @Test
    public void loggedMessagesReachTheClientsListeners() {
        Client client = new Client();
        List<ClientEvent> events = new ArrayList<>();
        ClientEventListener listener = events::add;
        client.support.addListener(listener);
        client.reply(220, "220 ready");
        client.command("USER", "USER car");
        client.support.removeListener(listener);
        // Logged after the listener is removed, so two events are expected, not three.
        client.reply(221, "221 bye");

        assertEquals(2, events.size());
        assertSame(client, events.get(0).getSource());
        assertEquals(220, events.get(0).getMessageCode());
        assertEquals("220 ready", events.get(0).getLine());
        assertEquals("USER", events.get(1).getMessage());
        assertEquals("USER car", events.get(1).getLine());
    }

    @Test
    public void theDefaultTimeoutIsTheReadTimeoutOnceConnected() throws Exception {
        // Port 0 picks a free port; connect completes once the connection is queued in the
        // backlog, so accept is never called.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Client client = new Client();
            client.setDefaultTimeout(1500);
            client.connect("127.0.0.1", server.getLocalPort());
            assertEquals(1500, client.getReadTimeout());
            client.disconnect();
        }
    }
}
