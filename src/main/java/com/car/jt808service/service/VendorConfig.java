/*
 * Holds the JT808 client settings as static fields that are filled once, when the class loads. The
 * static block first reads /system/etc/jt808.conf into props and reads a custom id from a system
 * property. A switch then applies a built-in preset for each known id, or, for id 10000, copies
 * nearly every setting from the file; any other id throws and fails class initialisation.
 * Afterwards the block pushes the packet length, time zone and protocol options into Config. The
 * getters layer values saved in the "jt808" SharedPreferences, the file and the preset fields.
 */
package com.car.jt808service.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.car.jt808.Config;
import com.car.log.Logger;
import com.car.log.SystemProps;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public final class VendorConfig {
    /**
     * Read once at class load from a system property, with 0 when the property is unset.
     */
    public static int debugLevel = SystemProps.get("persist.808.debug", 0);
    /**
     * Handed to Config.setMaxPacketBodyLen at the end of the static block. Preset 2000 lowers it
     * to 512, and id 10000 reads it from "maxmsglen".
     */
    public static int maxMsgLen = 1024;
    /**
     * The raw number set through updateTelNum. Before protocol version 2019, getTelNum cuts
     * simPadLength+2 leading characters and the last character from it.
     */
    public static String telnumRaw = "";
    /**
     * Set only from the "prefix" key for id 10000. It overwrites the start of an 11-digit number
     * in getTelNum.
     */
    private static String telnumPrefix = "";
    public static String ipBak = "";
    public static int portBak = 0;
    public static String ipBak2 = "";
    public static int portBak2 = 0;
    public static long lastReportTime;
    public static int reportCount;
    /**
     * is905 and version905 are set from the "905" and "version_905" keys for id 10000 only.
     */
    public static boolean is905 = false;
    public static int version905 = 2011;
    public static boolean rtmpEnabled = false;
    public static String rtmpPath = "live";
    public static int extraFlag = 0;
    /**
     * A protocol year. At 2019 or later, getTelNum keeps telnumRaw unchanged, and
     * Config.useExtendedProtocol is called unless clientId is 1001 or 1003.
     */
    public static int version = 2011;
    /**
     * Read from "client" for id 10000. A value of 1004 forces the GMT+08 time zone in the static
     * block.
     */
    public static int clientId = 0;
    public static int codec = 6;
    public static boolean authEnabled = false;
    public static boolean dirOnly = false;
    public static boolean sosHint = false;
    public static boolean sosRear = false;
    public static boolean sosLong = false;
    public static boolean gsensorUploadPic = true;
    public static boolean filterGps = false;
    public static boolean newAttachUpMode = false;
    /**
     * Fallback used by getTerminalId when no "tid" is saved in SharedPreferences. Each preset sets
     * it directly, except id 3000, which leaves it empty.
     */
    public static String terminalId = "";
    public static int colorId = 1;
    public static int provinceId = 1;
    public static int cityId = 1;

    /**
     * These defaults stay in force unless a preset or the file replaces them. Presets touch only
     * gpsInterval and heartInterval here; the sleep and SOS intervals, overSpeed, collisionSwitch,
     * overDuration and sleepMode come only from the file for id 10000.
     */
    public static int ackTimeout = 10;
    public static int gpsInterval = 10;
    public static int sleepGpsInterval = 10;
    public static int sosGpsInterval = 10;
    public static int heartInterval = 20;
    public static int reportMode = 0;
    public static int overSpeed = 120;
    public static int ackMode = 0;
    public static int alarmFlag = 0;
    public static int sosMode = 0;
    public static int alarmSpeedLimit = 45;
    public static int collisionSwitch = 1;
    public static int overDuration = 0;
    public static int sleepMode = 0;

    public static int port2 = 0;
    public static int port3 = 0;
    public static int port4 = 0;
    public static int port905Primary = 0;
    public static int port905Secondary = 0;
    public static int serverPort;
    public static int vendor;
    /**
     * The number of zeros getTelNum adds in front of numbers shorter than 12 digits. It is also
     * part of the offset used to cut telnumRaw; for example, 1 skips three leading characters.
     */
    public static int simPadLength = 0;
    private static int dvrSwitch = 1;
    public static int maxMissCount = 10000;
    public static boolean missCountEnabled = true;
    // default custom id, replaced by the configured one during static init
    private static int currentCustomId = 10000;
    /**
     * Field initialisers run in text order before the static block, so this reads the same system
     * property with 10000 as the fallback. Reassigning currentCustomId later does not change it.
     */
    public static final int customSetting = SystemProps.get("persist.jt808.custom", currentCustomId);
    /**
     * Assigned in the static block. It is empty when the file is missing or fails to load, so
     * every getProperty call then returns its default.
     */
    public static Properties props;
    public static String defaultKey = "12345678";
    public static String ip2 = "";
    public static String ip3 = "";
    public static String ip4 = "";
    public static String ip905Primary = "";
    public static String ip905Secondary = "";
    public static String serverIp;
    public static String manuf;
    public static String terminalModel;


    /**
     * A value saved under "manuf", or "module" in the next method, wins whenever the key exists.
     * Otherwise the preset or file value is used.
     */
    public static String getManufacturer(Context context) {
        SharedPreferences sp = context.getSharedPreferences("jt808", 0);
        return sp.getString("manuf", manuf);
    }

    public static String getTerminalModule(Context context) {
        SharedPreferences sp = context.getSharedPreferences("jt808", 0);
        return sp.getString("module", terminalModel);
    }

    /**
     * Tries three sources in turn: a saved "tid", the terminalId field, and the formatted phone
     * number minus its first five characters. For example, if getTelNum returns "012345678901",
     * the id becomes "5678901".
     */
    public static String getTerminalId(Context context) {
        String id = context.getSharedPreferences("jt808", 0).getString("tid", "");
        if (id.length() <= 0) {
            id = terminalId;
        }
        if (id.length() <= 0) {
            // This is checked before calling getTelNum, so a "sim" entry in the file is not used
            // here while telnumRaw is empty.
            if (telnumRaw.length() == 0) {
                return "";
            }
            id = getTelNum(context).substring(5);
        }
        return id;
    }

    /**
     * The secondary numbers come from saved "telnum2" to "telnum4" or from "sim2" to "sim4" in the
     * file. Unlike getTelNum, they get no padding.
     */
    public static String getTelNum2(Context context) {
        String tel = context.getSharedPreferences("jt808", 0).getString("telnum2", "");
        if (tel.length() == 0) {
            tel = props.getProperty("sim2", "");
        }
        return tel;
    }

    public static String getTelNum3(Context context) {
        String tel = context.getSharedPreferences("jt808", 0).getString("telnum3", "");
        if (tel.length() == 0) {
            tel = props.getProperty("sim3", "");
        }
        return tel;
    }

    public static String getTelNum4(Context context) {
        String tel = context.getSharedPreferences("jt808", 0).getString("telnum4", "");
        if (tel.length() == 0) {
            tel = props.getProperty("sim4", "");
        }
        return tel;
    }

    /**
     * Picks the number from a saved "telnum", then the file's "sim", then telnumRaw. It then
     * left-pads the result with zeros in two stages.
     */
    public static String getTelNum(Context context) {
        String tel;
        if (context.getSharedPreferences("jt808", 0).getString("telnum", "").length() > 0) {
            tel = context.getSharedPreferences("jt808", 0).getString("telnum", "");
        } else {
            if (props.containsKey("sim")) {
                tel = props.getProperty("sim", "012345678901");
            } else if (telnumRaw.length() == 0) {
                return "";
            } else {
                String tel2;
                if (version >= 2019) {
                    tel2 = telnumRaw;
                } else {
                    // Example: with simPadLength 1 and a 15-character telnumRaw, substring(3, 14)
                    // keeps 11 characters, dropping the first three and the last one.
                    tel2 = telnumRaw.substring(simPadLength + 2, telnumRaw.length() - 1);
                    if (tel2.length() == 11 && telnumPrefix.length() > 0) {
                        // Only an exact 11-digit result is changed. For example, prefix "14" and
                        // "13800001111" give "14800001111".
                        tel2 = telnumPrefix + tel2.substring(telnumPrefix.length());
                    }
                }
                tel = tel2;
            }
        }
        // With simPadLength 1, an 11-digit number gains one leading zero and becomes 12 digits;
        // numbers of 12 or more digits are left as they are.
        if (tel.length() < 12) {
            tel =  "00000000000000000000".substring(0, simPadLength) + tel;
        }
        // Fills to phoneBcdLen*2 digits. For example, if phoneBcdLen were 10, a 12-digit number
        // would gain 8 zeros and become 20 digits. Both stages take their zeros from the 20-zero
        // string.
        if (tel.length() < (Config.phoneBcdLen << 1)) {
            tel = "00000000000000000000".substring(0, ((Config.phoneBcdLen << 1) - tel.length())) + tel;
        }
        return tel;
    }

    /**
     * Stores the raw number before formatting, so later getTelNum and getTerminalId calls see it
     * too.
     */
    public static String updateTelNum(Context context, String tn) {
        telnumRaw = tn;
        return getTelNum(context);
    }

    static {
        {
            // The file is read as UTF-8. If anything fails, the exception is only logged and props
            // still receives this Properties object, which may be empty or partly filled.
            Properties prop = new Properties();
            try {
                File confFile = new File("/system/etc/jt808.conf");
                if (confFile.exists()) {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(new FileInputStream(confFile)), StandardCharsets.UTF_8))) {
                        prop.load(reader);
                    }
                }
            } catch (Exception e) {
                Logger.debug("jt808config", "loadProperties error: " + e);
            }
            props = prop;
        }

        // currentCustomId still holds 10000 at this point, so an unset property selects the
        // file-driven case.
        final int customId = SystemProps.get("persist.jt808.custom", currentCustomId);
        currentCustomId = customId;
        Logger.warn("jt808config", "init custom id:" + customId);
        // Each preset sets the server endpoint and identity fields, plus whatever tuning it names.
        // Every field it leaves out keeps its declared default.
        switch (customId) {
            case 0: {
                serverIp = "tracker1.example";
                serverPort = 9999;

                manuf = "TPL";
                vendor = 1;
                terminalId = "E100C1";
                terminalModel = "E18";
                break;
            }
            case 1: {
                serverIp = "tracker1.example";
                serverPort = 9999;

                manuf = "VendorTwo";
                vendor = 1;
                terminalId = "D200-C1";
                terminalModel = "D200";
                maxMissCount = 1000;
                gpsInterval = 10;
                heartInterval = 20;
                break;
            }
            case 2000: {
                serverIp = "203.0.113.1";
                serverPort = 6973;

                manuf = "VendorOne";
                vendor = 2;
                terminalId = "T10H";
                terminalModel = "4GMirror";
                heartInterval = 3600;
                maxMsgLen = 512;
                break;
            }
            case 2001: {
                serverIp = "tracker2.example";
                serverPort = 10999;

                manuf = "VendorOne";
                terminalId = "T10H";
                terminalModel = android.os.Build.MODEL;

                gpsInterval = 30;
                missCountEnabled = true;
                break;
            }
            case 3000: {
                serverIp = "jtext.js.cmcconenet.com";
                serverPort = 4362;
                manuf = "8000873";
                vendor = 3;
                terminalModel = "TPL86S";
                break;
            }
            case 4000: {
                serverIp = "tracker3.example";
                serverPort = 7110;
                manuf = "VendorTwo";
                vendor = 0;
                terminalId = "D200-C1";
                terminalModel = "D200";
                missCountEnabled = true;
                maxMissCount = 1000;
                gpsInterval = 30;
                heartInterval = 3600;
                break;
            }
            case 5000: {
                serverIp = "203.0.113.2";
                serverPort = 6608;
                manuf = "WSC";
                vendor = 0;
                terminalId = "Test-1";
                terminalModel = android.os.Build.MODEL;
                missCountEnabled = true;
                maxMissCount = 1000;
                gpsInterval = 30;
                break;
            }
            case 5500: {
                serverIp = "203.0.113.3";
                serverPort = 7788;
                manuf = "12345";
                // Builds the id from the custom id, here "1005500". Several cases below use the
                // same "100" + customId form.
                terminalId = "100" + customId;
                terminalModel = android.os.Build.MODEL;
                missCountEnabled = true;
                maxMissCount = 1000;
                gpsInterval = 10;
                heartInterval = 20;
                simPadLength = 1;
                break;
            }
            case 6000: {
                serverIp = "203.0.113.4";
                serverPort = 20011;
                manuf = "70316";
                vendor = 0;
                terminalId = "70316";
                terminalModel = android.os.Build.MODEL;
                missCountEnabled = true;
                maxMissCount = 1000;
                gpsInterval = 10;
                heartInterval = 20;
                break;
            }
            case 6001:
            // 6001 and 9000 share one preset; only the derived terminalId differs, giving
            // "1006001" or "1009000".
            case 9000: {
                serverIp = "203.0.113.5";
                serverPort = 2005;
                ip2 = "203.0.113.5";
                port2 = 6076;
                manuf = "12345";
                terminalId = "100" + customId;
                terminalModel = android.os.Build.MODEL;
                missCountEnabled = true;
                maxMissCount = 1000;
                gpsInterval = 10;
                heartInterval = 20;
                simPadLength = 1;
                break;
            }
            case 7000: {
                serverIp = "203.0.113.6";
                serverPort = 998;
                ip2 = "203.0.113.7";
                port2 = 6608;
                ipBak = "203.0.113.8";
                portBak = 998;
                manuf = "12345";
                terminalId = "1008612";
                terminalModel = android.os.Build.MODEL;
                missCountEnabled = true;
                gpsInterval = 15;
                heartInterval = 20;
                vendor = 4;
                simPadLength = 1;
                break;
            }
            case 8000: {
                serverIp = "203.0.113.9";
                serverPort = 9016;
                manuf = "12345";
                terminalId = "1008611";
                terminalModel = android.os.Build.MODEL;
                missCountEnabled = true;
                maxMissCount = 2000;
                gpsInterval = 10;
                heartInterval = 20;
                break;
            }
            case 8666: {
                serverIp = "203.0.113.10";
                serverPort = 9660;
                manuf = "12345";
                terminalId = "100" + customId;
                terminalModel = android.os.Build.MODEL;
                missCountEnabled = true;
                maxMissCount = 1000;
                gpsInterval = 10;
                heartInterval = 20;
                simPadLength = 1;
                break;
            }
            case 8777: {
                serverIp = "203.0.113.11";
                serverPort = 9555;
                manuf = "12345";
                terminalId = "100" + customId;
                terminalModel = android.os.Build.MODEL;
                missCountEnabled = true;
                maxMissCount = 1000;
                gpsInterval = 10;
                heartInterval = 20;
                simPadLength = 1;
                break;
            }
            case 8888: {
                serverIp = "203.0.113.12";
                serverPort = 7000;
                manuf = "12345";
                terminalId = "100" + customId;
                terminalModel = android.os.Build.MODEL;
                missCountEnabled = true;
                maxMissCount = 1000;
                gpsInterval = 10;
                heartInterval = 20;
                simPadLength = 1;
                break;
            }
            case 8999: {
                serverIp = "203.0.113.13";
                serverPort = 8095;
                manuf = "12345";
                terminalId = "100" + customId;
                terminalModel = android.os.Build.MODEL;
                missCountEnabled = true;
                maxMissCount = 1000;
                gpsInterval = 10;
                heartInterval = 20;
                break;
            }
            case 9001: {
                serverIp = "203.0.113.14";
                serverPort = 7001;
                manuf = "12345";
                terminalId = "0001029";
                terminalModel = android.os.Build.MODEL;
                missCountEnabled = true;
                maxMissCount = 1000;
                gpsInterval = 10;
                heartInterval = 20;
                break;
            }
            case 9002: {
                serverIp = "203.0.113.15";
                serverPort = 6608;
                manuf = "12345";
                terminalId = "1234567";
                terminalModel = android.os.Build.MODEL;
                missCountEnabled = true;
                maxMissCount = 1000;
                gpsInterval = 10;
                heartInterval = 20;
                break;
            }
            case 9003: {
                serverIp = "device.tracker4.example";
                serverPort = 1985;
                ipBak = "devicebak.tracker4.example";
                portBak = 1985;
                manuf = "12345";
                terminalId = "100" + customId;
                terminalModel = android.os.Build.MODEL;
                missCountEnabled = true;
                maxMissCount = 1000;
                gpsInterval = 10;
                heartInterval = 20;
                simPadLength = 1;
                break;
            }
            case 9004: {
                serverIp = "203.0.113.16";
                serverPort = 6608;
                manuf = "12345";
                terminalId = "100" + customId;
                terminalModel = android.os.Build.MODEL;
                missCountEnabled = true;
                maxMissCount = 1000;
                gpsInterval = 10;
                heartInterval = 20;
                simPadLength = 1;
                break;
            }
            // Every setting comes from the file, each with its own default. A non-numeric value in
            // any key parsed with Integer.parseInt throws NumberFormatException out of the static
            // block.
            case 10000: {
                serverIp = props.getProperty("ip", "8.8.8.8");
                serverPort = Integer.parseInt(props.getProperty("port", "0"));
                terminalId = props.getProperty("tid", "");
                telnumPrefix = props.getProperty("prefix", "");
                ip2 = props.getProperty("ip2", "");
                port2 = Integer.parseInt(props.getProperty("port2", "0"));
                ip3 = props.getProperty("ip3", "");
                port3 = Integer.parseInt(props.getProperty("port3", "0"));
                ip4 = props.getProperty("ip4", "");
                port4 = Integer.parseInt(props.getProperty("port4", "0"));
                ip905Primary = props.getProperty("905ip1", "");
                port905Primary = Integer.parseInt(props.getProperty("905port1", "0"));
                ip905Secondary = props.getProperty("905ip2", "");
                port905Secondary = Integer.parseInt(props.getProperty("905port2", "0"));
                ipBak = props.getProperty("ipbak", "");
                portBak = Integer.parseInt(props.getProperty("portbak", "0"));
                ipBak2 = props.getProperty("ipbak2", "");
                portBak2 = Integer.parseInt(props.getProperty("portbak2", "0"));
                // Flags like this one are on only when the value is exactly 1; any other number
                // turns them off.
                is905 = (Integer.parseInt(props.getProperty("905", "0")) == 1);
                version905 = Integer.parseInt(props.getProperty("version_905", "2011"));
                Log.d("jt808config", "initCustoms: " + "P_905=" + is905 + ", Version_905=" + version905);
                extraFlag = Integer.parseInt(props.getProperty("extra", "0"));
                version = Integer.parseInt(props.getProperty("version", "2011"));
                clientId = Integer.parseInt(props.getProperty("client", "0"));
                Log.d("jt808config", "initCustoms: " + "ClientID=" + clientId);
                rtmpEnabled = (Integer.parseInt(props.getProperty("rtmp", "0")) == 1);
                codec = Integer.parseInt(props.getProperty("codec", "6"));
                // Read from "sim11" with a default of 1, so one leading zero is added unless the
                // file says otherwise.
                simPadLength = Integer.parseInt(props.getProperty("sim11", "1"));
                authEnabled = (Integer.parseInt(props.getProperty("auth", "0")) == 1);
                dirOnly = (Integer.parseInt(props.getProperty("dironly", "0")) == 1);
                sosHint = (Integer.parseInt(props.getProperty("soshint", "0")) == 1);
                sosRear = (Integer.parseInt(props.getProperty("sosrear", "0")) == 1);
                sosLong = (Integer.parseInt(props.getProperty("soslong", "0")) == 1);

                newAttachUpMode = (Integer.parseInt(props.getProperty("newattachupmode", "0")) == 1);
                manuf = props.getProperty("manufacturer", "12345");
                terminalModel = props.getProperty("terminalModule", android.os.Build.MODEL);
                missCountEnabled = true;
                maxMissCount = Integer.parseInt(props.getProperty("missloccount", "1000"));
                Logger.error("jt808config", "initCustoms: " + "MaxLocationMissCount=" + maxMissCount);
                gpsInterval = Integer.parseInt(props.getProperty("gpsinterval", "10"));
                Logger.error("jt808config", "initCustoms: " + "GpsReportInterval=" + gpsInterval);
                sleepGpsInterval = Integer.parseInt(props.getProperty("sleepgpsinterval", "10"));
                Logger.error("jt808config", "initCustoms: " + "SleepGpsReportInterval=" + sleepGpsInterval);
                sosGpsInterval = Integer.parseInt(props.getProperty("sosgpsinterval", "10"));
                Logger.error("jt808config", "initCustoms: " + "SosGpsReportInterval=" + sosGpsInterval);
                heartInterval = Integer.parseInt(props.getProperty("heart", "20"));
                vendor = Integer.parseInt(props.getProperty("vendor", "0"));
                colorId = Integer.parseInt(props.getProperty("color", "1"));
                provinceId = Integer.parseInt(props.getProperty("province", "1"));
                cityId = Integer.parseInt(props.getProperty("city", "1"));
                // The "terminalId" key overrides the "tid" value read earlier; when it is absent,
                // the "tid" value stays.
                terminalId = props.getProperty("terminalId", terminalId);
                maxMsgLen = Integer.parseInt(props.getProperty("maxmsglen", "1024"));
                Log.d("jt808config", "initCustoms: " + "maxmsglen=" + maxMsgLen);
                rtmpPath = props.getProperty("rtmppath", "live");
                Log.d("jt808config", "initCustoms: " + "rtmppath=" + rtmpPath);
                // Unlike the other flags, any nonzero value enables this one, and it is on by
                // default.
                gsensorUploadPic = (Integer.parseInt(props.getProperty("gsensorupload", "1")) != 0);
                Log.d("jt808config", "initCustoms: " + "GSensorUploadPic=" + gsensorUploadPic);
                // A string compare, so a non-numeric value simply leaves filtering off instead of
                // throwing.
                filterGps = "1".equals(props.getProperty("filtergps", "0"));
                Log.d("jt808config", "initCustoms: " + "filtergps=" + filterGps);
                overSpeed = Integer.parseInt(props.getProperty("overspeed", "120"));
                Log.d("jt808config", "initCustoms: " + "overspeed=" + overSpeed);
                collisionSwitch = Integer.parseInt(props.getProperty("collisionswitch", "1"));
                Log.d("jt808config", "initCustoms: " + "collisionswitch=" + collisionSwitch);
                dvrSwitch = Integer.parseInt(props.getProperty("dvrswitch", "1"));
                Log.d("jt808config", "initCustoms: " + "dvrswitch=" + dvrSwitch);

                overDuration = Integer.parseInt(props.getProperty("overduration", "0"));
                Log.d("jt808config", "initCustoms: " + "overduration=" + overDuration);
                sleepMode = Integer.parseInt(props.getProperty("sleepmode", "0"));
                Log.d("jt808config", "initCustoms: " + "sleepmode=" + sleepMode);
                break;
            }
            default: {
                // An unknown id makes class initialisation fail with ExceptionInInitializerError
                // on first use of the class. After that, any access to VendorConfig throws
                // NoClassDefFoundError.
                throw new RuntimeException("Unknown vendor:" + customId);
            }
        }

        // Done after the switch so that the preset or file value of maxMsgLen is the one applied.
        Config.setMaxPacketBodyLen(maxMsgLen);

        // clientId 1004 or persist.808.usebeijingtime=1 forces GMT+08. Otherwise a non-empty
        // persist.808.timezone is applied. If neither holds, Config's time zone is left alone.
        if (clientId == 1004 || SystemProps.get("persist.808.usebeijingtime", 0) == 1) {
            Config.setTimeZoneId("GMT+08"); // GMT+08:00
            Log.i("jt808config", "static initializer: MsgCodec.setTIME_ZONE(\"GMT+08\")");
        } else {
            String tz = SystemProps.get("persist.808.timezone", "");
            if (tz.length() > 0) {
                Config.setTimeZoneId(tz);
                Log.i("jt808config", "static initializer: MsgCodec.setTIME_ZONE:" + tz);
            }
        }
        // The extended protocol is switched on only for version 2019 or later when the client id
        // is neither 1003 nor 1001. For example, version 2019 with client 0 calls it, but version
        // 2011 never does.
        if (version >= 2019 && clientId != 1003) {
            if (clientId != 1001) {
                Config.useExtendedProtocol(1, 10);
            }
        }
    }
}
