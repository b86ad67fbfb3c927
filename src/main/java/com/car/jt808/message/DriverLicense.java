/*
 * Parses a driver's licence record from fixed-width fields: name 10, certificate number 19,
 * issuing office 30 and phone 20 bytes. Issue and expiry dates follow as 4 bytes each, kept as
 * strings from BcdCodec.toHexString. A read error is printed and leaves the fields not yet read as
 * null.
 */
package com.car.jt808.message;

import app.util.BcdCodec;
import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;

import java.util.Locale;

public final class DriverLicense extends BaseMessage {
    public String name;
    public String certNo;
    public String issueOffice;
    public String telNo;
    public String issueDate;
    public String expireDate;

    public DriverLicense(JtMessage jtMessage) {
        super(jtMessage);
        try {
            PacketReader pr = new PacketReader(this.body);
            name = pr.readString(10);
            certNo = pr.readString(19);
            issueOffice = pr.readString(30);
            telNo = pr.readString(20);
            issueDate = BcdCodec.toHexString(pr.readBytes(4));
            expireDate = BcdCodec.toHexString(pr.readBytes(4));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final String toString() {
        return super.toString() + String.format(Locale.getDefault(), "\n  name:%s,certNo=%s,issueOffice=%s,telNo:%s,issueDate:%s,expireDate:%s", name, certNo, issueOffice, telNo, issueDate, expireDate);
    }
}
