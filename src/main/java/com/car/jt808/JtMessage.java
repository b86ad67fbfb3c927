/*
 * Pairs a header with a raw body; decoded messages carry the received body, and outgoing ones
 * produce it through an overriding encodeBody.
 */
package com.car.jt808;

public class JtMessage {
    public final JtHeader header;
    public byte[] body;

    public JtMessage(int msgId, String msgName) {
        this.header = new JtHeader();
        this.header.msgId = msgId;
        this.header.msgName = msgName;
    }

    /**
     * Shares the header and body references of the given message instead of copying them.
     */
    protected JtMessage(JtMessage copyFrom) {
        this.header = copyFrom.header;
        this.body = copyFrom.body;
    }

    public JtMessage(JtHeader header) {
        this.header = header;
    }

    /**
     * Subclasses write their body here; the encoder calls it once per encode.
     */
    public void encodeBody(PacketWriter writer) {
        throw new RuntimeException(
                "Derived class must implement encodeBody:" + JtMessage.class.getCanonicalName());
    }

    @Override
    public String toString() {
        String text = JtMessage.class.getSimpleName() + ":" + this.header.toString();
        if (this.body != null) {
            text = text + ",bodylen:" + this.body.length;
        }
        return text;
    }
}
