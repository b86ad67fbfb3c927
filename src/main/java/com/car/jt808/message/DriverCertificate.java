/*
 * Decodes an incoming driver certificate record from fixed-width fields into public strings.
 */
package com.car.jt808.message;

import app.util.BcdCodec;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;

import java.util.Locale;

/**
 * 驾驶员证件信息
 */
public final class DriverCertificate extends BaseMessage {
    public String name;
    public String certNo;
    public String issueOffice;
    public String issueDate;
    public String expireDate;
    public String telNo;
    public String carOwner;

    public DriverCertificate(final JtMessage request) {
        super(request);
        try {
            // The widths are 10, 9 and 30 bytes of text, then two 4-byte BCD dates kept as hex
            // digit strings, then 20 and 60 bytes of text, 137 bytes in all. If the body is short
            // or a read fails, the exception is printed and every field from the failing one
            // onward stays null.
            PacketReader reader = new PacketReader(body);
            name = reader.readString(10);
            certNo = reader.readString(9);
            issueOffice = reader.readString(30);
            issueDate = BcdCodec.toHexString(reader.readBytes(4));
            expireDate = BcdCodec.toHexString(reader.readBytes(4));
            telNo = reader.readString(20);
            carOwner = reader.readString(60);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final String toString() {
        return (super.toString() + String.format(Locale.getDefault(),
                "\n  name:%s,certNo=%s,issueOffice=%s,telNo:%s,issueDate:%s,expireDate:%s,carOwner:%s",
                name, certNo, issueOffice, telNo, issueDate, expireDate,carOwner));
    }
}
