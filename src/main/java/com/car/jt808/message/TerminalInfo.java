/*
 * Builds the 0x0107 terminal attributes reply from public fields the caller fills in, writing them
 * in a fixed order with widths that depend on VendorConfig.version. toString gives a one-line log
 * form and describe a multi-line form of the same values.
 */
package com.car.jt808.message;

import app.util.BcdCodec;
import com.car.jt808.PacketWriter;
import com.car.jt808service.service.VendorConfig;
import java.util.Locale;

public final class TerminalInfo extends BaseMessage {
    public int terminalType;
    public String manufacturer;
    public String moduleModel;
    public String terminalId;
    public String iccid;
    public String hwVersion;
    public String fwVersion;
    /**
     * Private and never reassigned in this class, so every encoded body ends with these two flag
     * bytes.
     */
    private int gnssFlag = 0x03;
    private int gprsFlag = 0x3f;

    public TerminalInfo() {
        super(0x0107);
    }

    @Override
    public final void encodeBody(PacketWriter writer) {
        // Fixed-width fields: the manufacturer takes 5 bytes. The model takes 30 bytes from
        // version 2019, otherwise 20.
        writer.writeWord(this.terminalType).writeString(this.manufacturer, 5, 0)
                .writeString(this.moduleModel, VendorConfig.version >= 2019 ? 30 : 20, 0);
        // The terminal ID likewise takes 30 bytes from 2019, otherwise 7.
        writer.writeString(this.terminalId, VendorConfig.version >= 2019 ? 30 : 7, 0);
        // The ICCID string is converted by BcdCodec.hexToBytes and written into a 10-byte field.
        writer.writeFixed(BcdCodec.hexToBytes(this.iccid), 10, 0);
        // Each version is written as a length byte then its text; length() counts chars, not
        // encoded bytes, and a null version string throws here.
        writer.writeByte(this.hwVersion.length()).writeText(this.hwVersion);
        writer.writeByte(this.fwVersion.length()).writeText(this.fwVersion);
        writer.writeByte(this.gnssFlag).writeByte(this.gprsFlag);
    }

    @Override
    public final String toString() {
        String str = super.toString();
        Locale locale = Locale.getDefault();
        String info = String.format(locale, "\n   type:%d,manu:%s,module:%s,id:%s,iccid:%s,hw:%s,fw:%s,gnss:%x,rf:%x",
                this.terminalType, this.manufacturer, this.moduleModel, this.terminalId,
                iccid, this.hwVersion, this.fwVersion, this.gnssFlag, this.gprsFlag);
        str += info;
        return str;
    }

    public final String describe() {
        Locale locale = Locale.getDefault();
        return String.format(locale, "type:%d\nmanu:%s\nmodule:%s\nid:%s\niccid:%s\nhw:%s\nfw:%s\ngnss:%x\ngprs:%x",
                this.terminalType, this.manufacturer, this.moduleModel, this.terminalId,
                iccid, this.hwVersion, this.fwVersion, this.gnssFlag, this.gprsFlag);
    }
}
