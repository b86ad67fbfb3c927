/*
 * Byte output buffer that exposes its backing array so the codec can checksum and parse frames in
 * place; only the first size() bytes hold data.
 */
package com.car.jt808;

import app.util.BcdCodec;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public final class JtBuffer extends ByteArrayOutputStream {
    public JtBuffer() {
    }

    public JtBuffer(int size) {
        super(size);
    }

    public final byte[] getBuffer() {
        return this.buf;
    }

    public final void dump(PrintStream stream) {
        BcdCodec.dumpHex(this.buf, 0, this.size(), stream);
    }
}
