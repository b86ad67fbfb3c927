/*
 * Gives a test the device end of a serial line. The script command runs a shell on a fresh
 * pseudo-terminal, and the constructor takes the terminal name that shell prints as path. The app
 * opens path; bytes written here reach the app, and what it writes is read back from the process
 * output.
 */
package com.car.serialport;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/** Test helper: a pseudo-terminal made by util-linux script; the app opens path, the test is the device. */
public final class Pty implements Closeable {
    public final String path;
    private final Process process;
    private final InputStream fromApp;
    private final OutputStream toApp;

    public Pty() throws IOException {
        // raw -echo stops the terminal from echoing or translating bytes, -f makes script pass
        // output on at once, and sleep keeps the terminal open for up to 120 s.
        process = new ProcessBuilder("script", "-qfc", "stty raw -echo; tty; sleep 120", "/dev/null").start();
        fromApp = process.getInputStream();
        toApp = process.getOutputStream();
        StringBuilder name = new StringBuilder();
        // The first output line is the name; end of stream before its newline means no terminal
        // was made.
        for (int c; (c = fromApp.read()) != '\n'; name.append((char) c)) {
            if (c < 0) {
                throw new EOFException("no pseudo-terminal");
            }
        }
        path = name.toString().trim();
    }

    public void write(byte[] data) throws IOException {
        toApp.write(data);
        toApp.flush();
    }

    /** reads what the app writes until it has written `expected`, for at most 5 s */
    boolean receives(byte[] expected) throws Exception {
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // Polls available instead of blocking in read, so the loop can stop at the deadline.
            if (fromApp.available() == 0) {
                Thread.sleep(20);
                continue;
            }
            seen.write(fromApp.read());
            byte[] b = seen.toByteArray();
            // Only the tail is compared, after each byte, so anything the app wrote before the
            // expected bytes is passed over.
            if (b.length >= expected.length
                    && Arrays.equals(expected, 0, expected.length, b, b.length - expected.length, b.length)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void close() {
        process.destroy();
    }
}
