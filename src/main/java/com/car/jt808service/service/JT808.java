/*
 * Runs the vehicle terminal. init reads feature flags from system properties and builds the
 * singleton with its handler, camera API and GPS listener. It registers the broadcast receiver and
 * queues handler messages 0 and 23; the platform connections are built later through
 * startConnections. UploadHelper is the single listener of every ClientConn and turns platform
 * commands into camera, broadcast, settings and FTP actions. StatusReceiver turns local broadcasts
 * into photos, alarms and a status reply. State is shared between the handler, callbacks and
 * worker threads through static fields (ACC, GPS, flags) and instance fields (intervals, upload
 * counter, blind-area lists).
 */
package com.car.jt808service.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.ContentValues;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.widget.Toast;

import app.util.BcdCodec;

import pririmex.cn.API;
import pririmex.cn.live.LiveUrlManager;

import com.car.camera.CameraServiceImpl;
import com.car.canbus.CanBus;
import com.car.canbus.CanFrame;
import com.car.canbus.cartype.CarTypeConfig;
import com.car.canbus.changcheng.ChangChengReader;
import com.car.client.ClientConn;
import com.car.client.message.CaptureRequest;
import com.car.client.message.HeartbeatReply;
import com.car.jt808.JtMessage;
import com.car.jt808.message.AckWithInfo;
import com.car.jt808.message.AlarmEvent;
import com.car.jt808.message.AudioCodecConfig;
import com.car.jt808.message.CallbackRequest;
import com.car.jt808.message.CameraShotCommand;
import com.car.jt808.message.CarInfoResp;
import com.car.jt808.message.ChannelCloseNotice;
import com.car.jt808.message.ChannelInfo;
import com.car.jt808.message.ChannelPlaybackInfo;
import com.car.jt808.message.DateRangeMessage;
import com.car.jt808.message.DriverFaceSet;
import com.car.jt808.message.DriverLicense;
import com.car.jt808.message.EventSetMsg;
import com.car.jt808.message.FaceVerifyResult;
import com.car.jt808.message.MediaSearchReply;
import com.car.jt808.message.ResourceListReply;
import com.car.jt808.message.FtpPlaybackInfo;
import com.car.jt808.message.TextMessage;
import com.car.jt808.message.LaunchActivity;
import com.car.jt808.message.LocationIntervalConfig;
import com.car.jt808.message.NavigationRouteInfo;
import com.car.jt808.message.ParamIdList;
import com.car.jt808.message.SetParamsCommand;
import com.car.jt808.message.PhotoData;
import com.car.jt808.message.PlatformGeneralResponse;
import com.car.jt808.message.PlaybackRequest;
import com.car.jt808.message.QuestionRequest;
import com.car.jt808.message.Region;
import com.car.jt808.message.RegionIdList;
import com.car.jt808.message.RegionSetMsg;
import com.car.jt808.message.AlarmConfirm;
import com.car.jt808.message.ServerAddress;
import com.car.jt808.message.AlarmAttachmentRequest;
import com.car.jt808.message.NameListReply;
import com.car.jt808.message.TerminalInfo;
import com.car.jt808.message.TerminalParam;
import com.car.jt808.message.TerminalParamsResp;
import com.car.jt808.message.TerminalParamsSet;
import com.car.jt808.message.TransparentData;
import com.car.jt808.message.TtsPlayRequest;
import com.car.jt808.message.UploadControlCommand;
import com.car.jt808.message.UploadResult;
import com.car.jt808.message.UploadUrlResponse;
import com.car.jt808.message.UrlMessage;
import com.car.jt808.message.VideoControl;
import com.car.jt808.message.VideoListQuery;
import com.car.jt808.message.VideoListReply;
import com.car.jt808.message.VideoResourceInfo;
import com.car.jt808.message.AlarmAttachmentUpload;
import com.car.jt808.message.AuthPacket;
import com.car.jt808.message.LocationBatchMessage;
import com.car.jt808.message.LocationData;
import com.car.jt808.message.LocationReport;
import com.car.jt808.message.TerminalAuth;
import com.car.jt808.message.TerminalParamList;
import com.car.jt808.message.TerminalRegister;
import com.car.jt808service.CollisionSensor;
import com.car.jt808service.FtpTask;
import com.car.jt808service.MessageDbHelper;
import com.car.jt808service.PicFileList;
import com.car.jt808service.VideoFileList;
import com.car.jt808service.ftp.FtpUtils;
import com.car.jt808service.ftp.TextViewLogger;
import com.car.log.Logger;
import com.car.log.SystemProps;
import com.car.serialport.HdtxSerialManager;
import com.car.serialport.TaximeterManager;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.commons.net.ftp.FTPClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The terminal service. CarService starts it with init(context): it gets the IMEI (JT808Handler,
 * message 0), connects to every platform configured in the "jt808" settings, registers and
 * authenticates there, and reports the location. JT808Handler and the classes beside it are its
 * handler, callbacks and threads; UploadHelper answers the platform commands of every connection.
 */
public final class JT808 implements CanBus.FrameListener {
    private static final String TAG = "jt808";
    /** Message 5 (GPS lost) follows when no fix arrives for this long. */
    private static final long GPS_LOST_DELAY = 10000L;

    /**
     * Published by init after the handler, API and CAN setup but before the camera client and the
     * location listener. getInstance returns null before the first init.
     */
    private static JT808 instance;

    // Identity and VIN (JT808Handler messages 0, 8-12).
    public static String imei;
    /**
     * Set from persist.808.getvin by init. The other VIN fields are driven through the handler
     * messages named above.
     */
    static boolean getVinEnabled;
    static boolean isGetVin;
    static boolean stopGetVin;
    static int getVinTimes;

    // Vehicle and location state, also read by CollisionSensor.
    public static boolean accOn;
    /**
     * From persist.808.accoffupload. accOffCount is reset to 0 whenever ACC turns on.
     */
    static boolean accOffIgnored;
    static int accOffCount;
    /**
     * extraCopy and support905 both come from persist.808.ip2905, so they always hold the same
     * value after init.
     */
    static boolean extraCopy;
    /**
     * Set true by each fix. fillLocation refuses to fill a report when VendorConfig.filterGps is
     * on and this is false.
     */
    static boolean gpsValid;
    static boolean gpsLostFlag;
    /**
     * The newest fix. While it is null, fillLocation falls back to the latitude and longitude
     * stored in the "Location" preferences.
     */
    public static Location lastLocation;
    /**
     * Set by the first fix. StatusReceiver reports it in the status broadcast.
     */
    public static boolean gpsReady;
    public static long lastGetOnCarTime;
    public static long lastBrakeTime;
    /** BCD time of the codec ("yyMMddHHmmss"). */
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
    /** G-sensor samples queued by CollisionSensor when persist.808.upgetoncarval is 1. */
    public static final List<Integer> pendingValues = Collections.synchronizedList(new ArrayList<Integer>());
    /** The recordings folder, ending with "/". */
    static String basePath;

    // Flags read by the settings screen, the connections and the codec; set by init.
    public static boolean lockConfig;
    /** True while the terminal is awake; false after the ACC-off sleep step (message 14). */
    public static boolean sleepMode = true;
    /** ro.ban.808sleepkeeplive: while asleep, the connections open no socket. */
    public static boolean sleepKeepAlive;
    /**
     * Filled from system properties in init; each flag is true only when its property is 1.
     */
    public static boolean support905;
    public static boolean backupExtended;
    public static boolean authWithImei;
    public static String softVersion = "";
    public static boolean isOverSpeed;
    public static boolean overSpeedCheckEnabled = true;
    public static boolean extendedHeader;
    public static boolean extendedRegistration;
    public static boolean noUploadHeader;
    public static boolean withExtraAuthInfo;

    Context context;
    Handler mainHandler;
    API api;
    private final UploadHelper uploadHelper = new UploadHelper(this);
    /**
     * client to client6 connect to servers[0] to servers[5]. Each stays null when that platform
     * has no host or a port of 0 or less.
     */
    ClientConn client;
    ClientConn client2;
    ClientConn client3;
    ClientConn client4;
    ClientConn client5;
    ClientConn client6;
    /**
     * Blind-area reports, one list per server index. missedLocationsOf picks the list, and
     * resendMissedLocations drains it when that connection becomes ready.
     */
    final List<LocationReport> missedLocations = new ArrayList<>();
    final List<LocationReport> missedLocationsIp2 = new ArrayList<>();
    final List<LocationReport> missedLocationsIp3 = new ArrayList<>();
    final List<LocationReport> missedLocationsIp4 = new ArrayList<>();
    final List<LocationReport> missedLocationsIp5 = new ArrayList<>();
    final List<LocationReport> missedLocationsIp6 = new ArrayList<>();
    /**
     * startClient puts each connection here under its server index. A later connection of the same
     * index replaces the earlier entry.
     */
    final SparseArray<ClientConn> clientsByIndex = new SparseArray<>();
    CanBus canBus;
    /**
     * Frames of the VIN answer, gathered by onFrame. sendGetVinCmd and each new first frame clear
     * the list.
     */
    final List<CanFrame> canFrames = Collections.synchronizedList(new ArrayList<CanFrame>());
    /** The registration the terminal sends (0x0100); built by startConnections. */
    TerminalRegister registration;
    /**
     * BCD phone number built by connectServers. It stays empty until then, and every connection
     * receives it at construction.
     */
    private byte[] phoneBcd = new byte[0];
    /**
     * Last status reported by any connection. The most recent report wins, whichever server it
     * came from.
     */
    private int state;
    private int satelliteCount;
    public boolean taximeterAbnormal;

    boolean skipNextUpload;
    boolean accOffCollision;
    boolean sosActive;
    boolean overDrivingTime;
    boolean ftpBusy;
    /** Report intervals in seconds; traceInterval in milliseconds. */
    int sosInterval;
    int reportInterval;
    int sleepInterval;
    int traceInterval;
    /**
     * Channel bits of the vendor 0x5004 timed photos: body byte 0, or 1 when the body is empty.
     */
    int mediaFlags;
    int getOnCarPicTimes;
    int customLocEnabled;
    int batchIndex;
    int batchInterval;
    int batchSize;
    int photoUploadState = -1;
    int videoUploadState = -1;
    /**
     * Running FTP clip uploads. It is raised when a 0x9206 FTP request arrives and while
     * FtpUploadResume runs. Whichever path ends that upload lowers it once.
     */
    int activeUploads;
    /** SystemClock.uptimeMillis deadlines of the periodic and the tracking reports. */
    long endTime = Long.MAX_VALUE;
    long traceEndTime;
    long lastLocationTime;
    long lastConnectTime;
    long registerTime;
    long drivingStartTime;
    long lastCustomTick;
    LocationReport batchLocation;
    final ArrayList<LocationReport> customLocList = new ArrayList<>();
    final Set<String> activeStreams = Collections.synchronizedSet(new HashSet<String>());
    final List<AuthPacket> authPackets = new ArrayList<>();
    /**
     * Attachment entries per alarm serial number. 0x9208 puts an empty synchronized list here. In
     * the new attachment mode, whatever entries the list holds after five seconds are uploaded
     * together.
     */
    final Map<String, List<AlarmAttachmentUpload.AttachmentEntry>> pendingUploads = Collections.synchronizedMap(new HashMap<String, List<AlarmAttachmentUpload.AttachmentEntry>>());

    private JT808() {
    }

    public static JT808 getInstance() {
        return instance;
    }

    public static String getImei() {
        return imei;
    }

    public static UploadHelper getUploadHelper() {
        // Null before the first init.
        return instance == null ? null : instance.uploadHelper;
    }

    /**
     * Creates the service and starts it: message 0 gets the IMEI, then startConnections connects. A
     * second call replaces the running service and stops its connections.
     */
    public static void init(Context context) {
        // The old instance's connections are stopped first, so they no longer report into the
        // state that is about to be replaced.
        if (instance != null) {
            for (ClientConn conn : instance.clients()) {
                conn.stop();
            }
        }
        Logger.sink = new TextViewLogger();
        getVinEnabled = SystemProps.get("persist.808.getvin", 0) == 1;
        accOffIgnored = SystemProps.get("persist.808.accoffupload", 0) == 1;
        extraCopy = SystemProps.get("persist.808.ip2905", 0) == 1;
        support905 = extraCopy;
        lockConfig = SystemProps.get("persist.808.lockconfig", 0) == 1;
        sleepKeepAlive = SystemProps.get("ro.ban.808sleepkeeplive", 0) == 1;
        backupExtended = SystemProps.get("persist.808.ip2extended", 0) == 1;
        authWithImei = SystemProps.get("persist.808.authimei", 0) == 1;
        softVersion = SystemProps.get("ro.product.fw_ver", "");
        // Speed checking is on only when a positive limit is configured. The same limit is copied
        // into the codec's LocationData.
        overSpeedCheckEnabled = VendorConfig.overSpeed > 0;
        LocationData.overSpeedLimit = VendorConfig.overSpeed;
        extendedHeader = SystemProps.get("persist.808.attachext", 0) == 1;
        extendedRegistration = SystemProps.get("persist.808.regext", 0) == 1;
        noUploadHeader = SystemProps.get("persist.808.noupheader", 0) == 1;
        withExtraAuthInfo = SystemProps.get("persist.808.authextra", 0) == 1;
        // The default is the external storage "DVR" folder with a trailing "/". A property value
        // is used as given, and paths such as basePath + "getoncar" rely on that slash.
        basePath = SystemProps.get("persist.808.videopath", new File(Environment.getExternalStorageDirectory(), "DVR").getPath() + "/");

        JT808 service = new JT808();
        service.context = context.getApplicationContext();
        service.mainHandler = new JT808Handler(service);
        service.api = new API(service.context);
        service.reportInterval = VendorConfig.gpsInterval;
        service.sleepInterval = VendorConfig.sleepGpsInterval;
        service.sosInterval = VendorConfig.sosGpsInterval;
        // drivingStartTime is kept in seconds, while lastConnectTime is kept in milliseconds for
        // the watchdog.
        service.drivingStartTime = System.currentTimeMillis() / 1000L;
        service.lastConnectTime = System.currentTimeMillis();
        // Message 24: a location sample every batchInterval s, sent as one 0x07F9 every batchSize s.
        service.customLocEnabled = SystemProps.get("persist.808.customloc", 0);
        // Math.max keeps both values at least 1. For example, an interval setting of 0 becomes 1
        // s, and a size of -5 becomes 1.
        service.batchInterval = Math.max(1, SystemProps.get("persist.808.customloc.interval", 1));
        service.batchSize = Math.max(1, SystemProps.get("persist.808.customloc.size", 10));
        // Only with a can0 device: the bus is opened and message 15 is queued at once. Message 11
        // (pollVin) follows two seconds later.
        if (CanBus.isCan0Present()) {
            service.canBus = new CanBus(service.context, "can0");
            service.canBus.openDevice();
            service.mainHandler.sendEmptyMessage(15);
            service.mainHandler.sendEmptyMessageDelayed(11, 2000L);
        }
        // From here on, getInstance, getUploadHelper and tempPathFor see the new service.
        instance = service;
        // startRecording in UploadHelper uses this client, so it has to be set before any platform
        // command arrives.
        service.uploadHelper.camera = new CameraServiceImpl(service.context);
        // GPS updates arrive on the main looper, the same thread as the handler messages.
        service.startLocation();
        IntentFilter filter = new IntentFilter("com.car.get.808.status");
        filter.addAction("com.car.gsensor.getoncar");
        filter.addAction("com.car.sos");
        filter.addAction("com.car.takephoto");
        filter.addAction("com.car.face.compare");
        filter.addAction("com.car.cos.upload");
        service.context.registerReceiver(new StatusReceiver(service), filter);
        // The collision sensor is started only when collisionSwitch is 1.
        if (VendorConfig.collisionSwitch == 1) {
            new CollisionSensor(service.context).start();
        }
        // The serial devices of the clients that have them: the taximeter, the HDTX relay.
        if (VendorConfig.clientId == 1001) {
            TaximeterManager.getInstance().start(service.context);
        } else if (VendorConfig.clientId == 1002) {
            HdtxSerialManager.getInstance().start(service.context);
        }
        // Queued last, after the handler, API, receiver and location listener all exist.
        service.mainHandler.sendEmptyMessage(0);
        service.mainHandler.sendEmptyMessage(23);
    }

    /** Feeds lastLocation from Android's GPS provider; message 5 follows a lost fix. */
    private void startLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this::onLocation, Looper.getMainLooper());
        } catch (RuntimeException e) {
            Logger.infoWithError(TAG, "requestLocationUpdates error", e);
        }
    }

    /**
     * Called for each fix. It refreshes the GPS flags and the over-speed flag, then restarts the
     * ten-second timer of message 5. Message 5 therefore fires only when fixes stop for ten
     * seconds.
     */
    private void onLocation(Location location) {
        lastLocation = location;
        gpsValid = true;
        gpsReady = true;
        gpsLostFlag = true;
        // getSpeed is in m/s, and × 3.6 gives km/h. For example, 25 m/s is 90 km/h, which is over
        // a limit of 80.
        isOverSpeed = location.getSpeed() * 3.6f > VendorConfig.overSpeed;
        mainHandler.removeMessages(5);
        mainHandler.sendEmptyMessageDelayed(5, GPS_LOST_DELAY);
    }

    /**
     * A fresh list of the connections that exist, in server order 0 to 5. Callers may stop or
     * replace connections while they iterate over it.
     */
    private List<ClientConn> clients() {
        List<ClientConn> list = new ArrayList<>();
        for (ClientConn conn : new ClientConn[]{client, client2, client3, client4, client5, client6}) {
            if (conn != null) {
                list.add(conn);
            }
        }
        return list;
    }

    /** The blind-area list of a connection, by its server index. */
    private List<LocationReport> missedLocationsOf(ClientConn conn) {
        // Server index 0, and any index outside 1 to 5, share missedLocations.
        switch (conn.getServerIndex()) {
            case 1: return missedLocationsIp2;
            case 2: return missedLocationsIp3;
            case 3: return missedLocationsIp4;
            case 4: return missedLocationsIp5;
            case 5: return missedLocationsIp6;
            default: return missedLocations;
        }
    }

    /**
     * Builds the registration and one connection per platform set in the "jt808" settings
     * (VendorConfig gives the defaults), and connects them.
     */
    private void connectServers(String deviceImei) {
        // The number from VendorConfig is turned from hex digits into bytes. For example,
        // "012345678901" gives the six bytes 01 23 45 67 89 01.
        String telNum = VendorConfig.updateTelNum(context, deviceImei);
        phoneBcd = BcdCodec.hexToBytes(telNum);
        Logger.warn(TAG, "connectServers: imei=" + deviceImei + " telnum=" + telNum);
        SharedPreferences prefs = context.getSharedPreferences("jt808", 0);
        TerminalRegister register = new TerminalRegister();
        register.province = prefs.getInt("provinceid", VendorConfig.provinceId);
        register.city = prefs.getInt("cityid", VendorConfig.cityId);
        // String.valueOf turns a null manufacturer into the text "null" rather than throwing.
        register.manufacturerId = String.valueOf(VendorConfig.getManufacturer(context)).getBytes();
        register.model = String.valueOf(VendorConfig.getTerminalModule(context));
        register.terminalId = VendorConfig.getTerminalId(context);
        register.terminalIdBytes = register.terminalId.getBytes();
        register.plateColor = prefs.getInt("platecolor", VendorConfig.colorId);
        register.plateNumber = getCarId();
        register.firmwareVersion = softVersion;
        register.hardwareVersion = SystemProps.get("ro.product.hw_ver", "");
        register.deviceSn = getDeviceSerial().getBytes();
        // Stored before any connection is started. onStatusChanged reads its terminal id as soon
        // as a connection reports.
        registration = register;

        ClientConn.ServerConfig config = new ClientConn.ServerConfig();
        config.host = prefs.getString("host", VendorConfig.serverIp);
        config.port = prefs.getInt("port", VendorConfig.serverPort);
        config.backupHost = prefs.getString("hostbak", VendorConfig.ipBak);
        config.backupPort = prefs.getInt("portbak", VendorConfig.portBak);
        config.host2 = prefs.getString("host2", VendorConfig.ip2);
        config.port2 = prefs.getInt("port2", VendorConfig.port2);
        config.host3 = prefs.getString("hostbak2", VendorConfig.ipBak2);
        config.port3 = prefs.getInt("portbak2", VendorConfig.portBak2);
        config.heartbeatInterval = VendorConfig.heartInterval;
        // The heartbeat timeout is the ack timeout plus the heartbeat interval. For example, 30 +
        // 10 = 40, in VendorConfig's units.
        config.heartbeatTimeout = VendorConfig.ackTimeout + VendorConfig.heartInterval;
        config.retryInterval = VendorConfig.ackTimeout;
        config.servers[0] = new ClientConn.ServerEndpoint(config.host, config.port, "host", false, false, "", "", 0);
        config.servers[1] = new ClientConn.ServerEndpoint(config.host2, config.port2, "host2", false, false, "", "", 0);
        // servers[2] reads "host3", while the "hostbak2" value in config.host3 serves as the
        // backup of servers[1].
        config.servers[2] = new ClientConn.ServerEndpoint(prefs.getString("host3", VendorConfig.ip3), prefs.getInt("port3", VendorConfig.port3), "host3", false, false, "", "", 0);
        config.servers[3] = new ClientConn.ServerEndpoint(prefs.getString("host4", VendorConfig.ip4), prefs.getInt("port4", VendorConfig.port4), "host4", false, false, "", "", 0);
        config.servers[4] = new ClientConn.ServerEndpoint(prefs.getString("905ip1", VendorConfig.ip905Primary), prefs.getInt("905port1", VendorConfig.port905Primary), "905ip1", false, false, "", "", 0);
        config.servers[5] = new ClientConn.ServerEndpoint(prefs.getString("905ip2", VendorConfig.ip905Secondary), prefs.getInt("905port2", VendorConfig.port905Secondary), "905ip2", false, false, "", "", 0);
        // Only the first two platforms get a backup host. The others have none.
        config.servers[0].backupHost = config.backupHost;
        config.servers[1].backupHost = config.host3;

        // Each assignment is null when startClient skips that platform.
        client = startClient(config, 0);
        client2 = startClient(config, 1);
        client3 = startClient(config, 2);
        client4 = startClient(config, 3);
        client5 = startClient(config, 4);
        client6 = startClient(config, 5);
    }

    /** A connection to servers[index] when that platform has a host and a port, else null. */
    private ClientConn startClient(ClientConn.ServerConfig config, int index) {
        // A platform counts as configured only with a non-empty host and a positive TCP port.
        ClientConn.ServerEndpoint endpoint = config.servers[index];
        if (endpoint.host == null || endpoint.host.length() == 0 || endpoint.tcpPort <= 0) {
            return null;
        }
        ClientConn conn = new ClientConn(phoneBcd, uploadHelper, index);
        // Only server index 1 is told to use its backup host.
        if (index == 1) {
            conn.setUseBackup(true);
        }
        // Registered before connect, so the index map already holds the connection when its first
        // status arrives.
        clientsByIndex.put(index, conn);
        conn.connect(config);
        return conn;
    }

    /** Fills the report from the last fix (or the position kept at GPS loss) and the state. */
    private boolean fillLocation(LocationReport report) {
        // With GPS filtering on and no valid fix, the report is left untouched and the caller gets
        // false.
        if (VendorConfig.filterGps && !gpsValid) {
            return false;
        }
        LocationData data = report.location;
        Location location = lastLocation;
        double latitude;
        double longitude;
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            data.altitude = (int) location.getAltitude();
            // m/s × 36 gives units of 0.1 km/h. For example, 10 m/s gives 360, that is 36.0 km/h.
            data.speed = (int) (location.getSpeed() * 36f);
            data.direction = (int) location.getBearing();
        } else {
            // Without any fix only latitude and longitude are restored. Altitude, speed and
            // direction keep the report's values.
            SharedPreferences saved = context.getSharedPreferences("Location", 0);
            latitude = saved.getFloat("Lat", 0f);
            longitude = saved.getFloat("Lon", 0f);
        }
        // Degrees × 10^6, without sign. For example, -33.8688 gives 33868800, and the sign moves
        // to the status bits below.
        data.latitude = (int) Math.round(Math.abs(latitude) * 1000000);
        data.longitude = (int) Math.round(Math.abs(longitude) * 1000000);
        // 905 layout: 1/10000 minute and direction in 2-degree steps.
        data.latitudeExt = (int) Math.round(Math.abs(latitude) * 600000);
        data.longitudeExt = (int) Math.round(Math.abs(longitude) * 600000);
        // For example, 359° becomes 179 steps. Integer division drops the odd degree.
        data.directionExt = data.direction / 2;
        // Status bits: 1 is ACC on, 2 is a valid fix, 4 is south, 8 is west. For example, ACC on
        // with a fix at a western longitude gives 1 | 2 | 8 = 11.
        data.status = (accOn ? 1 : 0) | (gpsValid ? 2 : 0) | (latitude < 0 ? 4 : 0) | (longitude < 0 ? 8 : 0);
        data.statusExt = data.status;
        // Only the SOS bit is set here. It stays set until a 0x8203 with bit 0, or a 905 confirm,
        // clears sosActive.
        data.warnFlags = sosActive ? 1 : 0;
        data.warnFlagsExt = data.warnFlags;
        // The fix's own time is used only for a valid fix with a positive timestamp. Otherwise the
        // current time is used.
        data.time = location != null && gpsValid && location.getTime() > 0 ? new Date(location.getTime()) : new Date();
        // Extra item 0x31 carries the satellite count last passed to setSatelliteCount.
        report.addExtra(new LocationReport.ByteExtraInfo(0x31, satelliteCount));
        return true;
    }

    /** Sends a connection's blind-area reports as 0x0704 batches, oldest first. */
    private void resendMissedLocations(ClientConn conn) {
        List<LocationReport> missed = missedLocationsOf(conn);
        // Holding the list's lock keeps other threads from adding reports while batches are cut
        // from it.
        synchronized (missed) {
            while (!missed.isEmpty()) {
                // Each batch is built from a copy of everything left, and encodedCount tells how
                // many fitted. For example, 250 reports with room for 100 go out as 100, 100 and
                // 50.
                LocationBatchMessage batch = new LocationBatchMessage(new ArrayList<>(missed), missed.size(), true);
                // A failed send, or a batch that encoded nothing, stops the loop. The remaining
                // reports wait for the next ready status.
                if (conn.sendMessage(batch) != 0 || batch.encodedCount == 0) {
                    return;
                }
                // Removes exactly the oldest reports that were sent. The rest stay in order.
                missed.subList(0, batch.encodedCount).clear();
                Logger.warn(TAG, "resent " + batch.encodedCount + " missed locations, left " + missed.size());
            }
        }
    }

    // ---- calls from CarService and the other parts ----

    /** ACC from the battery broadcast: the report interval follows it; messages 10/14/20/21. */
    public void setAccOn(boolean on) {
        Logger.warn(TAG, "setAccOn: " + on);
        accOn = on;
        // A pending message 21 is dropped on every change, so quick toggles leave at most the
        // newest one.
        mainHandler.removeMessages(21);
        if (on) {
            accOffCount = 0;
            accOffCollision = false;
            setSleeping(this, false);
            mainHandler.sendEmptyMessage(10);
            // Status 4 is the ready status on which onStatusChanged resends blind-area reports. In
            // that state the periodic report restarts at once.
            if (state == 4) {
                mainHandler.removeMessages(1);
                mainHandler.sendEmptyMessage(1);
            }
        } else {
            // Message 14 is the sleep step. The immediate report (message 20) is sent only when a
            // primary connection exists, and message 21 follows one second later.
            mainHandler.sendEmptyMessage(14);
            // An immediate report; the next follows on the sleep interval.
            if (client != null) {
                mainHandler.sendEmptyMessage(20);
            }
            mainHandler.sendEmptyMessageDelayed(21, 1000L);
        }
    }

    /** The watchdog: message 7 power-cycles the modem after an hour without a platform. */
    public void feedDog() {
        mainHandler.sendEmptyMessage(7);
    }

    public void reconnect() {
        // Asks every existing connection to reconnect. Platforms without a connection are not
        // started here.
        for (ClientConn conn : clients()) {
            conn.reconnect();
        }
    }

    public void setSatelliteCount(int count) {
        // Sent with every later report as extra item 0x31.
        satelliteCount = count;
    }

    public ClientConn getPrimaryClient() {
        return client;
    }

    public ClientConn getSecondaryClient() {
        return client2;
    }

    public ClientConn getConnection() {
        return client;
    }

    /** The last status a connection reported (ClientConn's codes 0-6). */
    public int getState() {
        return state;
    }

    /** The plate or VIN the settings keep as "carid". */
    public String getCarId() {
        return context.getSharedPreferences("jt808", 0).getString("carid", "");
    }

    public String getDeviceName() {
        return getCarId();
    }

    public TerminalRegister getConfig() {
        return registration;
    }

    public String getDeviceSerial() {
        return SystemProps.get("ro.serialno", "");
    }

    public byte[] getPhoneBcd() {
        return phoneBcd;
    }

    /** A platform text: spoken when asked (tts), and shown. */
    void sendText(String text, boolean tts) {
        // Client 1001 also shows the text on the taximeter.
        if (VendorConfig.clientId == 1001) {
            TaximeterManager.getInstance().sendText(text);
        }
        if (tts) {
            // TTS goes through the camera API's speak with stream argument 3. The toast is shown
            // in both cases.
            api.speak(text, 3);
        }
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /** A platform question with its two answers. */
    void sendText(String text, boolean tts, String yes, String no) {
        // The answers are appended to the text. For example, "Ready?" with "Yes" and "No" shows
        // "Ready? (Yes/No)".
        sendText(text + " (" + yes + "/" + no + ")", tts);
    }

    /**
     * Message 11, after the VIN phase: the "carid" setting follows sys.vin; after a give-up the
     * VIN is asked for again (message 9).
     */
    void pollVin() {
        String vin = SystemProps.get("sys.vin", "");
        SharedPreferences prefs = context.getSharedPreferences("jt808", 0);
        // Only a 17-character value, the length of a VIN, is accepted. The setting is written only
        // when it differs from the stored one.
        if (vin.length() == 17) {
            if (!vin.equals(prefs.getString("carid", ""))) {
                prefs.edit().putString("carid", vin).apply();
            }
        } else if (stopGetVin) {
            mainHandler.sendEmptyMessage(9);
        }
    }

    /** Message 12: the OBD-II request for the VIN (mode 09, PID 02). */
    void sendGetVinCmd() {
        canFrames.clear();
        // 0x7DF is the OBD-II functional request address. The payload is a single frame of length
        // 2, followed by the mode and the PID.
        canBus.sendFrame(new CanFrame(0x7DF, 8, new byte[]{0x02, 0x09, 0x02, 0, 0, 0, 0, 0}));
    }

    /** CAN frames: the VIN answer (0x7E8) and the signals ChangChengReader decodes. */
    @Override
    public void onFrame(CanFrame frame) {
        // Every frame is kept by id for ChangChengReader. A later frame with the same id replaces
        // the earlier one.
        ChangChengReader.canFrames.put((int) frame.id, frame.data);
        if (frame.id != 0x7E8) {
            return;
        }
        // 0x10 starts an ISO-TP first frame. It restarts the collection, and the flow control
        // (0x30: continue, no block limit, no gap) is sent to 0x7E0.
        if (frame.data[0] == 0x10) {
            canFrames.clear();
            canFrames.add(frame);
            // Flow control: the ECU may send the rest of the answer (the bus may deliver it at once).
            canBus.sendFrame(new CanFrame(0x7E0, 8, new byte[]{0x30, 0, 0, 0, 0, 0, 0, 0}));
            return;
        }
        canFrames.add(frame);
        // The VIN answer is 20 bytes (3 header bytes and 17 characters). That is 6 bytes in the
        // first frame and 7 in each of two consecutive frames, so three frames complete it.
        if (canFrames.size() >= 3) {
            mainHandler.sendEmptyMessage(8);
        }
    }

    /** The car type named by persist.cartype; Great Wall models are the ones decoded. */
    static int carTypeOf(String name) {
        // Every name yields CHANGCHENG. The name itself is only stored as ChangChengReader.model.
        ChangChengReader.model = name;
        return CarTypeConfig.CHANGCHENG;
    }

    /** Deletes the oldest files of dir until at most max are left. */
    static void trimDirectory(String dir, int max) {
        File[] files = new File(dir).listFiles();
        // A missing folder, or a path that is not a folder, gives null and nothing is deleted.
        if (files == null || files.length <= max) {
            return;
        }
        // Oldest first by modification time. Arrays.sort on objects is stable, so equal times keep
        // their listing order.
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        // For example, 3005 files with max 3000 delete the five oldest. deleteRecursively also
        // clears subfolders.
        for (int i = 0; i < files.length - max; i++) {
            BcdCodec.deleteRecursively(files[i]);
        }
    }

    // ---- the accessors the handler, callbacks and threads call ----

    static void startConnections(JT808 service, String deviceImei) {
        // Called with the IMEI once it is known. All platform connections are created by this one
        // call.
        service.connectServers(deviceImei);
    }

    /**
     * Returns false only when GPS filtering is on and there is no valid fix.
     */
    static boolean fillReport(JT808 service, LocationReport report) {
        return service.fillLocation(report);
    }

    static void setGetVinTimes(int times) {
        getVinTimes = times;
    }

    /** Reports a terminal state code to the platform as a transparent message. */
    static void reportState(JT808 service, int type, String code) {
        // The code goes out as transparent data type 0xF0 with the text "type:code".
        Logger.error(TAG, "report state " + type + ": " + code);
        service.uploadHelper.sendState(type, code);
    }

    /** Reports the URL of a picture uploaded to the cloud. */
    static void reportUrl(JT808 service, int status, int type, String url) {
        // Status 1 becomes answer result 0, and any other status becomes 1.
        service.uploadHelper.sendUrl(status, type, url);
    }

    /** Sleep (true, message 14) or wake (false, ACC on). */
    static void setSleeping(JT808 service, boolean sleep) {
        // The flag is inverted: sleep true leaves sleepMode false, meaning asleep.
        sleepMode = !sleep;
    }

    /** The MCU's power cut-off voltage, in 0.1 V. */
    static void setPowerOffVoltage(JT808 service, int voltage) {
        // The value is written as a decimal string. For example, 105 gives "105", meaning 10.5 V.
        service.api.setProperty("persist.sys.mcu.poweroff", String.valueOf(voltage));
    }

    /** The MCU's low-voltage alarm level, in 0.1 V. */
    static void setLowVoltageLevel(JT808 service, int voltage) {
        service.api.setProperty("persist.sys.mcu.lowvoltage", String.valueOf(voltage));
    }

    static void continueFtpUpload(JT808 service, FtpTask task, ClientConn conn) {
        // needRetry is cleared before the thread starts. FtpUploadResume counts itself in
        // activeUploads while it runs.
        task.needRetry = false;
        new Thread(new FtpUploadResume(service, task, conn)).start();
    }

    static void scanRecordings(JT808 service) {
        new Thread(new RecordingScan(service)).start();
    }

    static void setBatchIndex(JT808 service, int index) {
        // Set by the handler side. It is only stored here.
        service.batchIndex = index;
    }

    /** Message 25: sends the queued g-sensor samples. */
    static void sendSensorValues(JT808 service) {
        service.uploadHelper.sendSensorValues();
    }

    static void applyParams(JT808 service, TerminalParamList params) {
        service.uploadHelper.applyParams(params);
    }

    static void saveGetOnCarPhoto(JT808 service, String json) {
        // The time is recorded before the threads start. The copy and the folder trim then run on
        // separate threads in no fixed order.
        lastGetOnCarTime = System.currentTimeMillis();
        new Thread(new GetOnCarPhotoMover(service, json)).start();
        new Thread(new GetOnCarFolderTrim(service)).start();
    }

    static void logAttachmentReplies(JT808 service, InputStream input) {
        new Thread(new AttachmentReplyLogger(service, input)).start();
    }

    /** The file time of a recording (VideoFileList.modifiedTimes): its last change. */
    static Date fileTime(JT808 service, String dir, String name) {
        // File.lastModified is 0 for a missing file, which gives the epoch start.
        return new Date(new File(dir, name).lastModified());
    }

    /** Renames a clip for the FTP upload after the requested remote name; null when that fails. */
    static String renameForFtp(JT808 service, FtpPlaybackInfo request, String path) {
        File source = new File(path);
        // The clip stays in its folder and takes the last name element of the remote path. For
        // example, "/upload/ch1/clip.mp4" gives "clip.mp4".
        File target = new File(source.getParent(), new File(request.path).getName());
        return source.renameTo(target) ? target.getPath() : null;
    }

    /**
     * The listener of every platform connection: registration and authentication, and the
     * answers to the platform's commands.
     */
    public static final class UploadHelper implements ClientConn.ClientListener {
        private static final String TAG = "jt808UploadHelper";
        final JT808 service;
        /** The terminal parameters as last set by 0x8103 (and the values the terminal uses). */
        private final TerminalParamList params = new TerminalParamList();
        /**
         * Paths passed to addFile, in the order they were added, guarded by the list's own lock.
         * It grows with each file.
         */
        private final List<String> mediaFiles = new ArrayList<>();
        /**
         * Regions by id, guarded by synchronizing on the map.
         */
        private final Map<Integer, Region> regions = new HashMap<>();
        /** The camera app's client; bound by init. */
        CameraServiceImpl camera;

        UploadHelper(JT808 service) {
            this.service = service;
        }

        public ClientConn getClient() {
            return service.client;
        }

        /** A temporary file of that name in the app's cache folder. */
        static String tempPathFor(String name) {
            JT808 current = instance;
            // Without a running service it falls back to the JVM temp folder.
            File dir = current != null ? current.context.getCacheDir() : new File(System.getProperty("java.io.tmpdir"));
            return new File(dir, name).getPath();
        }

        // ---- connection status ----

        @Override
        public void onStatusChanged(ClientConn conn, int status, String message) {
            Logger.warn(TAG, "onStatusChanged: server " + conn.getServerIndex() + " status " + status);
            // The shared state follows whichever connection reported last.
            service.state = status;
            String tid = service.registration.terminalId;
            switch (status) {
                // Status 2: with a stored auth code the terminal authenticates with it. Otherwise
                // it sends the registration first.
                case 2: {
                    String code = AuthStorage.loadAuthCode(service.context, tid);
                    if (code.length() > 0) {
                        conn.sendMessage(new TerminalAuth(code));
                    } else {
                        conn.sendMessage(service.registration);
                    }
                    break;
                }
                // Status 3 carries the new auth code in message. It is stored per terminal id for
                // later connections.
                case 3:
                    AuthStorage.saveAuthCode(service.context, message, tid);
                    break;
                // Status 4 (ready) records the contact, resends that server's blind-area reports
                // and restarts report message 1 at once. Only the primary connection restarts
                // message 24 (the custom location batch).
                case 4:
                    service.lastConnectTime = System.currentTimeMillis();
                    service.resendMissedLocations(conn);
                    service.mainHandler.removeMessages(1);
                    service.mainHandler.sendEmptyMessage(1);
                    if (conn == service.client) {
                        service.mainHandler.removeMessages(24);
                        service.mainHandler.sendEmptyMessage(24);
                    }
                    break;
                case 5:
                    // The code is refused: forget it, the next connection registers again.
                    AuthStorage.saveAuthCode(service.context, "", tid);
                    break;
                case 6:
                    Logger.error(TAG, "register refused by server " + conn.getServerIndex());
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onSocketError() {
            Logger.info(TAG, "socket error, state " + service.state);
        }

        @Override
        public void onRegisterFailed(int result) {
            Logger.error(TAG, "register failed: " + result);
            // Clearing the code makes the next connection register again instead of
            // authenticating.
            AuthStorage.saveAuthCode(service.context, "", service.registration.terminalId);
        }

        @Override
        public void onMessage(PlatformGeneralResponse response, int serverIndex) {
            Logger.info(TAG, "server " + serverIndex + " answered " + Integer.toHexString(response.resultMsgId) + ": " + response.result);
            // Every general response counts as platform contact, which the watchdog (message 7)
            // reads through lastConnectTime.
            service.lastConnectTime = System.currentTimeMillis();
        }

        @Override
        public void onMessage(HeartbeatReply reply) {
            service.lastConnectTime = System.currentTimeMillis();
        }

        // ---- location ----

        @Override
        public void fill(LocationReport report) {
            service.fillLocation(report);
        }

        /** 0x9F04: the position, with the platform's alarm as the car alarm item (0x70). */
        @Override
        public void fillReply(LocationReport report, AlarmEvent alarm) {
            service.fillLocation(report);
            LocationReport.CarCustomAlarmExtraInfo info = new LocationReport.CarCustomAlarmExtraInfo();
            info.alarmId = alarm.alarmId;
            info.alarmType = alarm.alarmType;
            info.alarmLevel = alarm.alarmLevel;
            info.status = alarm.flags;
            // The speed is converted from 0.1 km/h to km/h; for example, 360 becomes 36. When
            // fillLocation declined, the location time falls back to the alarm time.
            info.speed = report.location.speed / 10;
            info.altitude = report.location.altitude;
            info.locationTime = report.location.time != null ? report.location.time : alarm.time;
            info.alarmNo = service.registration.terminalId;
            info.alarmTime = alarm.time;
            report.addExtra(info);
        }

        /** 0x8202: temporary tracking every interval seconds for duration seconds. */
        @Override
        public void onMessage(LocationIntervalConfig intervalConfig) {
            // Seconds become milliseconds. For example, interval 5 and duration 60 give 5000 ms
            // and a deadline 60000 ms from now.
            service.traceInterval = intervalConfig.interval * 1000;
            service.traceEndTime = SystemClock.uptimeMillis() + intervalConfig.duration * 1000L;
            service.mainHandler.removeMessages(16);
            // An interval of 0 only cancels message 16, which ends temporary tracking.
            if (service.traceInterval > 0) {
                service.mainHandler.sendEmptyMessage(16);
            }
        }

        /** 0x8203: the platform confirmed the alarms of type; the SOS (bit 0) ends. */
        @Override
        public void onMessage(AlarmConfirm confirm) {
            Logger.warn(TAG, "alarm confirmed: " + confirm.seqId + " type " + Integer.toHexString(confirm.type));
            // Only bit 0 ends the SOS. Other confirmed alarm types leave sosActive as it is.
            if ((confirm.type & 1) != 0) {
                service.sosActive = false;
            }
        }

        // ---- parameters and control ----

        @Override
        public void onMessage(SetParamsCommand command) {
            applyParams(command.params);
        }

        /** Keeps the parameters and applies those the terminal uses. */
        void applyParams(TerminalParamList set) {
            // Merged first, so values from earlier 0x8103 messages still take part in what
            // follows.
            params.mergeFrom(set);
            if (VendorConfig.clientId == 1001) {
                TaximeterManager.getInstance().handleParams(set);
            }
            SharedPreferences.Editor editor = service.context.getSharedPreferences("jt808", 0).edit();
            // For example, a set carrying 0x0001 = 60 makes the heartbeat 60 in VendorConfig and
            // in each live connection's config.
            VendorConfig.heartInterval = params.getInt(0x0001, VendorConfig.heartInterval);
            for (ClientConn conn : service.clients()) {
                conn.getConfig().heartbeatInterval = VendorConfig.heartInterval;
            }
            service.sleepInterval = params.getInt(0x0027, service.sleepInterval);
            service.sosInterval = params.getInt(0x0028, service.sosInterval);
            service.reportInterval = params.getInt(0x0029, service.reportInterval);
            VendorConfig.overSpeed = params.getInt(0x0055, VendorConfig.overSpeed);
            LocationData.overSpeedLimit = VendorConfig.overSpeed;
            // These checks look at the incoming set, not the merged list, so a setting is written
            // only when this command carries it. The stored host and port are read again only by
            // connectServers.
            if (set.params.containsKey(0x0013)) {
                editor.putString("host", params.getString(0x0013, ""));
            }
            if (set.params.containsKey(0x0017)) {
                editor.putString("hostbak", params.getString(0x0017, ""));
            }
            if (set.params.containsKey(0x0018)) {
                editor.putInt("port", params.getInt(0x0018, 0));
            }
            if (set.params.containsKey(0x0081)) {
                editor.putInt("provinceid", params.getInt(0x0081, 0));
            }
            if (set.params.containsKey(0x0082)) {
                editor.putInt("cityid", params.getInt(0x0082, 0));
            }
            if (set.params.containsKey(0x0083)) {
                editor.putString("carid", params.getString(0x0083, ""));
            }
            if (set.params.containsKey(0x0084)) {
                editor.putInt("platecolor", params.getInt(0x0084, 0));
            }
            // apply() writes asynchronously. The values take effect at the next connectServers or
            // when they are next read.
            editor.apply();
        }

        /** All parameters: the ones set, and the values in use. */
        private TerminalParamList currentParams() {
            // Defaults from the running service and the settings are written first.
            // mergeFrom(params) then lets any value the platform set win for the same id.
            TerminalParamList list = new TerminalParamList();
            list.putInt(0x0001, VendorConfig.heartInterval);
            list.putInt(0x0027, service.sleepInterval);
            list.putInt(0x0028, service.sosInterval);
            list.putInt(0x0029, service.reportInterval);
            list.putInt(0x0055, VendorConfig.overSpeed);
            SharedPreferences prefs = service.context.getSharedPreferences("jt808", 0);
            list.putInt(0x0081, prefs.getInt("provinceid", VendorConfig.provinceId));
            list.putInt(0x0082, prefs.getInt("cityid", VendorConfig.cityId));
            list.putString(0x0083, service.getCarId());
            list.putInt(0x0084, prefs.getInt("platecolor", VendorConfig.colorId));
            list.mergeFrom(params);
            return list;
        }

        @Override
        public void onMessage(TerminalParamsResp response) {
            response.params = currentParams();
        }

        @Override
        public TerminalParamsSet onRequest(ParamIdList paramIds) {
            TerminalParamsSet reply = new TerminalParamsSet(paramIds, paramIds.isCompact);
            TerminalParamList all = currentParams();
            // Requested ids this terminal does not know are left out of the reply.
            for (Integer id : paramIds.paramIds) {
                TerminalParam param = all.params.get(id);
                if (param != null) {
                    reply.params.params.put(id, param);
                }
            }
            return reply;
        }

        @Override
        public TerminalInfo getTerminalInfo() {
            TerminalInfo info = new TerminalInfo();
            info.manufacturer = VendorConfig.getManufacturer(service.context);
            info.moduleModel = VendorConfig.getTerminalModule(service.context);
            info.terminalId = VendorConfig.getTerminalId(service.context);
            String iccid = service.api.getNumber();
            // A null ICCID from the API is reported as an empty string.
            info.iccid = iccid == null ? "" : iccid;
            info.hwVersion = SystemProps.get("ro.product.hw_ver", "");
            info.fwVersion = softVersion;
            return info;
        }

        /** 0x8105: 2 connect again, 4 reset (the service restarts), 6/7 close them. */
        @Override
        public void onTerminalControl(int cmd, String params) {
            Logger.warn(TAG, "terminal control " + cmd + ": " + params);
            // 2: connection control;auth code;APN;user;password;address;TCP port;UDP port;time limit,
            // control 0 switches the primary platform to the given address
            String[] fields = String.valueOf(params).split(";", -1);
            // The primary platform is switched only for control 0 with a host and an all-digit
            // port, and only when a primary connection exists.
            if (cmd == 2 && fields.length > 6 && fields[0].equals("0") && fields[5].length() > 0
                    && fields[6].matches("\\d+") && service.client != null) {
                ClientConn.ServerConfig config = service.client.getConfig();
                // The same config object is updated, so the new connection and later reads of
                // servers[0] see the new address.
                config.host = config.servers[0].host = fields[5];
                config.port = config.servers[0].tcpPort = Integer.parseInt(fields[6]);
                service.context.getSharedPreferences("jt808", 0).edit()
                        .putString("host", config.host).putInt("port", config.port).apply();
                service.client.stop();
                // startClient gives null for port 0. In that case the terminal is left without a
                // primary connection.
                service.client = service.startClient(config, 0);
                return;
            }
            if (cmd == 4) {
                // Posted to the handler, so this callback returns before init stops every
                // connection, including this one.
                service.mainHandler.post(() -> JT808.init(service.context));
            } else if (cmd == 2) {
                // Control 2 without the address fields reconnects all platforms to their present
                // addresses.
                service.mainHandler.post(service::reconnect);
            } else if (cmd == 6 || cmd == 7) {
                for (ClientConn conn : service.clients()) {
                    conn.stop();
                }
            }
        }

        /** 0x8500: bit 0 locks (1) or unlocks (0) the doors. */
        @Override
        public void onPlatformCommand(int cmd) {
            // Only bit 0 counts. For example, 0x03 writes "1" and 0x02 writes "0".
            service.api.setProperty("sys.car.doorlock", String.valueOf(cmd & 1));
        }

        @Override
        public void onMessage(CallbackRequest request) {
            Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + request.phoneNumber));
            call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // ACTION_CALL needs the call permission. A refused start (SecurityException,
            // ActivityNotFoundException) is caught as a RuntimeException and logged.
            try {
                service.context.startActivity(call);
            } catch (RuntimeException e) {
                Logger.infoWithError(TAG, "call back failed", e);
            }
        }

        // ---- texts, events, questions ----

        /** Keeps a platform text in message.db, where the info list reads it. */
        private void store(String msgId, String title, JSONObject content) {
            ContentValues values = new ContentValues();
            values.put("msgid", msgId);
            values.put("title", title);
            values.put("time", System.currentTimeMillis());
            values.put("content", content.toString());
            // One row per call in table "message", with the time in milliseconds.
            MessageDbHelper.getInstance(service.context).getWritableDatabase().insert("message", null, values);
        }

        /** 0x8300: a text, spoken when its TTS flag (bit 3) is set. */
        @Override
        public void onMessage(TextMessage text) {
            // arg1 is 1 when flag bit 3 is set; for example, flags 0x09 give 1 and 0x01 give 0.
            // The text goes to handler message 2.
            android.os.Message show = service.mainHandler.obtainMessage(2, (text.flags & 8) != 0 ? 1 : 0, 0, text.message);
            service.mainHandler.sendMessage(show);
            try {
                store("0x8300", "文本信息", new JSONObject().put("content", text.message));
            } catch (JSONException e) {
                Logger.infoWithError(TAG, "store text", e);
            }
        }

        @Override
        public void onMessage(EventSetMsg events) {
            try {
                // Each event of the set becomes its own stored row.
                for (Map.Entry<Integer, String> event : events.events.entrySet()) {
                    store("0x8301", "事件", new JSONObject().put("eventid", event.getKey()).put("content", event.getValue()));
                }
            } catch (JSONException e) {
                Logger.infoWithError(TAG, "store event", e);
            }
        }

        /** 0x8302: a question, shown, and spoken when its TTS flag (bit 3) is set. */
        @Override
        public void onMessage(QuestionRequest question) {
            android.os.Message show = service.mainHandler.obtainMessage(19, (question.flag & 8) != 0 ? 1 : 0, 0, question.question);
            service.mainHandler.sendMessage(show);
            try {
                JSONArray answers = new JSONArray();
                // The TreeMap orders the answers by id before they are stored.
                for (Map.Entry<Integer, String> answer : new TreeMap<>(question.answers).entrySet()) {
                    answers.put(new JSONObject().put("id", answer.getKey()).put("content", answer.getValue()));
                }
                store("0x8302", "提问", new JSONObject().put("content", question.question).put("answers", answers));
            } catch (JSONException e) {
                Logger.infoWithError(TAG, "store question", e);
            }
        }

        @Override
        public void onMessage(TtsPlayRequest request) {
            service.api.speak(request.ttsMsg, 3);
        }

        // ---- regions ----

        @Override
        public void onMessage(RegionSetMsg regionSet) {
            synchronized (regions) {
                for (Region region : regionSet.regions) {
                    // A region with an id already held replaces the old one, whatever its type.
                    regions.put(region.regionId, region);
                }
            }
        }

        /** Deletes the listed regions of that type; an empty list deletes them all. */
        @Override
        public void onMessage(RegionIdList regionIds) {
            synchronized (regions) {
                // An empty id list removes every region of that type. Listed ids are removed only
                // when their type matches.
                if (regionIds.regionIds.length == 0) {
                    regions.values().removeIf(region -> region.regionType == regionIds.regionType);
                }
                for (int id : regionIds.regionIds) {
                    Region region = regions.get(id);
                    if (region != null && region.regionType == regionIds.regionType) {
                        regions.remove(id);
                    }
                }
            }
        }

        @Override
        public void onMessage(NavigationRouteInfo route) {
            Logger.warn(TAG, "navigation to " + route.endName + " " + route.endLat + "," + route.endLon);
        }

        // ---- photos and media ----

        /** Takes one photo on the shot's channel and hands its file to the callback. */
        @Override
        public void capturePhoto(CameraShotCommand shot, ClientConn.StringCallback callback) {
            // The callback receives null when the camera's answer lacks the channel's key or is
            // not valid JSON.
            service.api.takePicture(shot.channel, json -> callback.onResult(pathOf(json, shot.channel, "img")));
        }

        /** Records one video on the shot's channel and hands its file to the callback. */
        @Override
        public void captureVideo(CameraShotCommand shot, ClientConn.StringCallback callback) {
            service.api.takePicture(shot.channel, json -> callback.onResult(pathOf(json, shot.channel, "video")), true);
        }

        /** The file of a channel in the camera's answer: 1 "url", 2 "urlrear", 3 "urlinside". */
        private static String pathOf(String json, int channel, String kind) {
            // For example, kind "img" and channel 2 give "imgurlrear". Channel 1, and any channel
            // other than 2 or 3, give "imgurl".
            String key = kind + (channel == 2 ? "urlrear" : channel == 3 ? "urlinside" : "url");
            try {
                return new JSONObject(json).optString(key, null);
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public void addFile(String path) {
            // A null path is ignored.
            if (path != null) {
                synchronized (mediaFiles) {
                    mediaFiles.add(path);
                }
            }
        }

        /** The stored pictures, from the folders of the files taken, between start and end. */
        @Override
        public List<MediaSearchReply.PictureFileEntry> queryMedia(int channel, int event, Date start, Date end) {
            List<MediaSearchReply.PictureFileEntry> result = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            List<String> files;
            synchronized (mediaFiles) {
                // Works on a copy, so addFile on other threads is not blocked while folders are
                // scanned.
                files = new ArrayList<>(mediaFiles);
            }
            for (String path : files) {
                File file = new File(path);
                // Each recorded file's folder is scanned. A folder holding several recorded files
                // is scanned again for each, and the seen set drops repeated entries.
                String dir = file.getParent() + "/";
                // Pictures are named after their camera: "A..." channel 1, "B..." channel 2.
                char camera = channel == 0 ? file.getName().charAt(0) : (char) ('A' + channel - 1);
                for (PicFileList.PicFileEntry entry : new PicFileList(dir, camera).files) {
                    Date date = entry.getDate();
                    // Entries without a parsable date are skipped. Both start and end bounds
                    // include their own instant.
                    if (date == null || !seen.add(dir + entry.name) || (start != null && date.before(start)) || (end != null && date.after(end))) {
                        continue;
                    }
                    MediaSearchReply.PictureFileEntry item = new MediaSearchReply.PictureFileEntry();
                    // The picture id is the timestamp in seconds, and the channel is recovered
                    // from the letter ('B' gives 2).
                    item.pictureId = date.getTime() / 1000L;
                    item.channel = (byte) (camera - 'A' + 1);
                    item.time = date;
                    item.size = entry.size;
                    item.fileName = dir + entry.name;
                    item.eventType = event;
                    result.add(item);
                }
            }
            return result;
        }

        /** 0x8803: the stored files of that media type, pictures (0) or recordings (2). */
        @Override
        public List<MediaSearchReply.PictureFileEntry> queryMedia(int channel, Date start, Date end, int mediaType) {
            if (mediaType != 2) {
                // Media type 0 lists pictures with event 0. Types other than 0 and 2 get an empty
                // list.
                return mediaType == 0 ? queryMedia(channel, 0, start, end) : new ArrayList<MediaSearchReply.PictureFileEntry>();
            }
            List<MediaSearchReply.PictureFileEntry> result = new ArrayList<>();
            for (VideoFileList.PlaySegment segment : recordings(channel, start, end)) {
                MediaSearchReply.PictureFileEntry item = new MediaSearchReply.PictureFileEntry();
                item.time = segment.getStartTime();
                item.pictureId = item.time.getTime() / 1000L;
                item.channel = (byte) channel;
                item.fileType = 2;
                item.size = segment.size;
                // Only the segment's first file is named, with basePath prepended.
                item.fileName = basePath + segment.fileNames.get(0);
                result.add(item);
            }
            return result;
        }

        /** 0x8804: the camera app records. */
        @Override
        public void startRecording(int duration) {
            camera.startRecording();
            // A positive duration posts stopRecording that many seconds later. Duration 0 leaves
            // recording to be stopped elsewhere.
            if (duration > 0) {
                service.mainHandler.postDelayed(camera::stopRecording, duration * 1000L);
            }
        }

        /** Vendor 0x5004: timed photos; body byte 0 = channels, word 1-2 = interval (s). */
        @Override
        public void onMessage(CaptureRequest request) {
            byte[] body = request.body == null ? new byte[0] : request.body;
            service.mediaFlags = body.length > 0 ? body[0] : 1;
            // For example, body 03 00 3C gives mediaFlags 3 and an interval of 60 s. Bodies of
            // three bytes or fewer fall back, to channel 1 for an empty body and to 60 s when no
            // interval word is present.
            int interval = body.length > 2 ? ((body[1] & 0xff) << 8) | (body[2] & 0xff) : 60;
            service.mainHandler.removeMessages(13);
            // Message 13 carries the interval in arg1 and replaces any earlier capture schedule.
            service.mainHandler.sendMessage(service.mainHandler.obtainMessage(13, interval, 0));
        }

        @Override
        public void onCaptureStop() {
            service.mainHandler.removeMessages(13);
        }

        @Override
        public void onMessage(PhotoData photo) {
            Logger.warn(TAG, "photo data for " + photo.useFor + ", " + (photo.data == null ? 0 : photo.data.length) + " bytes");
        }

        @Override
        public void onMessage(DriverLicense license) {
            Logger.warn(TAG, "driver " + license.name + " " + license.certNo);
        }

        /** 905 0x8B0A/0x8B0B: the alarm is confirmed or cleared. */
        @Override
        public void onDataTransfer() {
            service.sosActive = false;
        }

        // ---- JT/T 1078 audio and video ----

        @Override
        public void onMessage(AudioCodecConfig attributes) {
            // Fills the platform's query object with one audio channel and three video channels.
            attributes.audioMaxChannels = 1;
            attributes.videoMaxChannels = 3;
        }

        /** Live video through the camera app's broadcast. */
        private void live(int action, int channel, String url) {
            Intent intent = new Intent("com.car.camera.living");
            // Actions used here: 1 starts live video, 0 stops it, and 2 plays a recording back.
            intent.putExtra("action", action);
            intent.putExtra("camid", channel);
            intent.putExtra("url", url);
            service.context.sendBroadcast(intent);
        }

        @Override
        public void onMessage(ServerAddress address, int serverIndex) {
            // The stream path is the configured RTMP path followed by the hex phone number, "_",
            // and the channel. Channel 1 ends in "_1".
            String url = "rtmp://" + address.serverIp + ":" + address.tcpPort + "/" + VendorConfig.rtmpPath + "/"
                    + BcdCodec.toHexString(service.phoneBcd) + "_" + address.channel;
            live(1, address.channel, url);
        }

        @Override
        public void onMessage(ChannelCloseNotice notice) {
            live(0, notice.channelId, "");
        }

        @Override
        public UploadResult onRequest(ChannelInfo info) {
            UploadResult result = new UploadResult(info.header.seq);
            String stream = BcdCodec.toHexString(service.phoneBcd) + "_" + info.channel;
            // The same stream name is started through LiveUrlManager and returned as both the
            // serial number and the file name.
            new LiveUrlManager(service.context, info.key, info.backupKey, new String[]{info.ep}).startLive(info.channel, stream);
            result.serialNum = stream;
            result.fileName = stream;
            return result;
        }

        /** The recordings of a channel (files "A..." for channel 1, "B..." for 2) between start and end. */
        private List<VideoFileList.PlaySegment> recordings(int channel, Date start, Date end) {
            List<VideoFileList.PlaySegment> result = new ArrayList<>();
            // Channel 0 or below is treated as channel 1 by Math.max.
            for (VideoFileList.PlaySegment segment : new VideoFileList(basePath, (char) ('A' + Math.max(channel, 1) - 1)).segments) {
                Date begin = segment.getStartTime();
                // Only the start time is compared. A recording that began before start, even if it
                // runs into the range, is left out.
                if (begin != null && (start == null || !begin.before(start)) && (end == null || !begin.after(end))) {
                    result.add(segment);
                }
            }
            return result;
        }

        private ResourceListReply fileList(JtMessage request, int channel, Date start, Date end) {
            ResourceListReply list = new ResourceListReply(request);
            for (VideoFileList.PlaySegment segment : recordings(channel, start, end)) {
                ResourceListReply.FileInfo info = new ResourceListReply.FileInfo();
                info.channel = (byte) channel;
                info.startTime = segment.getStartTime();
                // The segment's file time serves as its end time.
                info.endTime = segment.getFileTime();
                info.size = segment.size;
                list.files.add(info);
            }
            return list;
        }

        @Override
        public ResourceListReply onRequest(VideoResourceInfo info) {
            return fileList(info, info.channelId, info.startTime, info.endTime);
        }

        @Override
        public ResourceListReply onRequest(PlaybackRequest request) {
            return fileList(request, request.channel, request.startTime, request.endTime);
        }

        @Override
        public VideoListReply onRequest(VideoListQuery query) {
            VideoListReply reply = new VideoListReply(query);
            for (VideoFileList.PlaySegment segment : recordings(query.channelId, query.startTime, query.endTime)) {
                VideoListReply.VideoListEntry entry = new VideoListReply.VideoListEntry();
                entry.channel = (byte) query.channelId;
                entry.startTime = segment.getStartTime();
                entry.endTime = segment.getFileTime();
                entry.size = segment.size;
                reply.entries.add(entry);
            }
            return reply;
        }

        /** 0x920F: one bit per day of the month with recordings. */
        @Override
        public AckWithInfo onRequest(DateRangeMessage message) {
            AckWithInfo reply = new AckWithInfo(0x120F, message.header.seq);
            java.util.Calendar calendar = java.util.Calendar.getInstance();
            // Only channel 1 is scanned. Recordings on days 1 and 3 set bits 0 and 2, so info
            // becomes 5, and day 31 sets bit 30.
            for (VideoFileList.PlaySegment segment : recordings(1, message.startTime, message.endTime)) {
                calendar.setTime(segment.getStartTime());
                reply.info |= 1 << (calendar.get(java.util.Calendar.DAY_OF_MONTH) - 1);
            }
            return reply;
        }

        /** Playback: the recording from the start time is streamed through the camera app. */
        @Override
        public void onMessage(PlaybackRequest request, int serverIndex) {
            List<VideoFileList.PlaySegment> found = recordings(request.channel, request.startTime, request.endTime);
            if (!found.isEmpty()) {
                // Only the first matching segment is played. File and RTMP target travel together
                // in the url extra, separated by "|".
                VideoFileList.PlaySegment segment = found.get(0);
                live(2, request.channel, basePath + segment.fileNames.get(0) + "|rtmp://" + request.serverIp + ":" + request.tcpPort);
            }
        }

        @Override
        public void onMessage(VideoControl control) {
            Intent intent = new Intent("com.car.camera.playback");
            intent.putExtra("cmd", control.cmd);
            intent.putExtra("ratio", control.ratio);
            service.context.sendBroadcast(intent);
        }

        // ---- uploads ----

        /** 0x9206: the clip of that time range, uploaded by FTP (FtpClipCallback) and answered 0x1206. */
        @Override
        public void onMessage(FtpPlaybackInfo request, ClientConn conn) {
            // Raised before the clip thread starts. FtpClipCallback or FtpClipUpload lowers it
            // again.
            service.activeUploads++;
            clip(request.channelId, request.startTime, request.endTime, new FtpClipCallback(this, request, false, conn));
        }

        /** 0x9207: 0 pause, 1 continue, 2 cancel the FTP upload of that request. */
        @Override
        public void onMessage(UploadControlCommand control, ClientConn conn) {
            FtpTask task = FtpUtils.taskMap.get(control.uploadSeq);
            // An unknown sequence is ignored.
            if (task == null) {
                return;
            }
            if (control.cmd == 0) {
                task.setKeepAlive(true);
            } else if (control.cmd == 1) {
                task.setKeepAlive(false);
                continueFtpUpload(service, task, conn);
            } else {
                task.setKeepAlive(false);
                FtpUtils.taskMap.remove(control.uploadSeq);
            }
            if (control.cmd != 1 && task.getStream() != null) {
                // Pause and cancel end the running transfer; continue resumes it from the remote size.
                try {
                    task.getStream().close();
                } catch (java.io.IOException ignored) {
                }
            }
        }

        /**
         * A copy of the channel's recording that starts in the range, handed over as the camera
         * answers: {"ret":0,"path":copy}, or {"ret":-1} when there is none.
         */
        private void clip(int channel, Date start, Date end, API.TakeResultCallback callback) {
            new Thread(() -> {
                // The callback is called exactly once on this thread, with this failure answer
                // unless a matching recording was copied.
                String json = "{\"ret\":-1}";
                List<VideoFileList.PlaySegment> found = recordings(channel, start, end);
                if (!found.isEmpty()) {
                    VideoFileList.PlaySegment segment = found.get(0);
                    String name = segment.fileNames.get(0);
                    // The copy goes to the cache folder under the recording's own name.
                    File copy = new File(tempPathFor(name));
                    if (BcdCodec.copyFileToDir(basePath + name, copy.getParent())) {
                        try {
                            json = new JSONObject().put("ret", 0).put("path", copy.getPath()).toString();
                        } catch (JSONException ignored) {
                        }
                    }
                }
                callback.onTakeResult(json);
            }).start();
        }

        /**
         * Uploads the task's file (remotePath, localPath) with FtpUtils, the path rules and pause
         * of every FTP upload; the login check's client is closed first.
         */
        boolean uploadFileViaFtp(FTPClient ftp, String remotePath, String localPath, int seq) {
            try {
                ftp.disconnect();
            } catch (java.io.IOException ignored) {
            }
            // False when the task has left the map, for example after a cancel. FtpClipUpload then
            // answers result 1.
            FtpTask task = FtpUtils.taskMap.get(seq);
            return task != null && FtpUtils.upload(task);
        }

        /** 0x9206 to a URL: the clip goes through the device SDK (UrlClipCallback). */
        @Override
        public void onMessage(ChannelPlaybackInfo request) {
            // Unlike the FTP path, this upload is not counted in activeUploads.
            clip(request.channelId, request.startTime, request.endTime, new UrlClipCallback(this, request));
        }

        /** 0x9208: the alarm's rear photo is the attachment sent over the second link. */
        @Override
        public void onMessage(AlarmAttachmentRequest address) {
            // The empty list is registered before the photo is requested, so whatever the photo
            // step adds for this serial number has a place to go.
            service.pendingUploads.put(address.serialNumber, Collections.synchronizedList(new ArrayList<AlarmAttachmentUpload.AttachmentEntry>()));
            service.api.takePicture(2, new AlarmPhotoCallback(this, "", address, "", 1));
            if (VendorConfig.newAttachUpMode) {
                // In the new attachment mode, the entries present after five seconds are uploaded
                // together. A missing or empty list sends nothing.
                service.mainHandler.postDelayed(() -> {
                    List<AlarmAttachmentUpload.AttachmentEntry> entries = service.pendingUploads.get(address.serialNumber);
                    if (entries != null && !entries.isEmpty()) {
                        new Thread(new AttachmentUploader(service, address, entries)).start();
                    }
                }, 5000L);
            }
        }

        /** Old mode: each attachment goes out on its own link as soon as it is taken. */
        void uploadPicture(String path, AlarmAttachmentRequest target, String name, String sign, int version, boolean signed) {
            // A new thread with a one-entry list for each picture.
            List<AlarmAttachmentUpload.AttachmentEntry> entries = new ArrayList<>();
            entries.add(new AlarmAttachmentUpload.AttachmentEntry(path, name, sign, version, signed));
            new Thread(new AttachmentUploader(service, target, entries)).start();
        }

        /** 0x8E11: each face image is downloaded (FaceImageDownload) and answered 0x0E11. */
        @Override
        public void onMessage(DriverFaceSet faceSet) {
            OkHttpClient http = new OkHttpClient();
            for (int i = 0; i < faceSet.faces.size(); i++) {
                DriverFaceSet.FaceEntry face = faceSet.faces.get(i);
                // Each face is saved as "<faceId>.jpg" in the app's files folder. The answers come
                // back per face, in any order.
                String savePath = new File(service.context.getFilesDir(), face.faceId + ".jpg").getPath();
                http.newCall(new Request.Builder().url(face.imageUrl).build()).enqueue(new FaceImageDownload(this, faceSet, i, face.faceId, savePath));
            }
        }

        /** 0x8E22: the names of the files taken. */
        @Override
        public void onMessage(NameListReply reply) {
            synchronized (mediaFiles) {
                for (String path : mediaFiles) {
                    // Base names only, in the order the files were added.
                    reply.names.add(new File(path).getName());
                }
            }
        }

        @Override
        public CarInfoResp onRequest(CarInfoResp request) {
            // The VIN is returned as a single parameter. It is empty while sys.vin is unset.
            request.params = SystemProps.get("sys.vin", "").getBytes();
            request.paramCount = 1;
            return request;
        }

        @Override
        public void onMessage(UrlMessage message) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(message.url));
            view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                service.context.startActivity(view);
            } catch (RuntimeException e) {
                Logger.infoWithError(TAG, "open url failed", e);
            }
        }

        @Override
        public void onMessage(LaunchActivity launch) {
            Intent start = new Intent().setClassName(launch.pkg, launch.activity);
            start.putExtra("param", launch.param);
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                service.context.startActivity(start);
            } catch (RuntimeException e) {
                Logger.infoWithError(TAG, "launch failed", e);
            }
        }

        // ---- reports the callbacks and threads ask for ----

        /** A terminal state code (reportState) as transparent data type 0xF0 to the platform. */
        void sendState(int type, String code) {
            // For example, type 2 with code "E01" sends the bytes of "2:E01".
            sendTransparent(0xF0, (type + ":" + code).getBytes());
        }

        /** The URL of a picture uploaded to the cloud (reportUrl), as a 0x1206 URL answer. */
        void sendUrl(int status, int type, String url) {
            UploadUrlResponse response = new UploadUrlResponse(type, status == 1 ? 0 : 1);
            response.url = url;
            if (service.client != null) {
                service.client.sendMessage(response);
            }
        }

        /** The queued g-sensor samples (message 25) as transparent data type 0xF1. */
        void sendSensorValues() {
            byte[] values;
            // A synchronized list locks on itself, so holding its lock keeps CollisionSensor from
            // adding between the copy and the clear.
            synchronized (pendingValues) {
                values = new byte[pendingValues.size()];
                for (int i = 0; i < values.length; i++) {
                    // Each sample is cut to one byte. For example, 300 becomes 44, and the 0xaa
                    // mark (170) goes out as 0xAA. An empty queue sends an empty payload.
                    values[i] = (byte) (int) pendingValues.get(i);
                }
                pendingValues.clear();
            }
            sendTransparent(0xF1, values);
        }

        private void sendTransparent(int type, byte[] bytes) {
            TransparentData data = new TransparentData();
            data.type = type;
            data.data = bytes;
            // Transparent data goes only to the primary connection and is dropped when it is
            // absent.
            if (service.client != null) {
                service.client.sendMessage(data);
            }
        }
    }

    /** "com.car.get.808.status" answered with "com.car.905status"; the get-on-car photo; the SOS key; the photo key, face compare and cloud upload. */
    static final class StatusReceiver extends BroadcastReceiver {
        private final JT808 service;

        StatusReceiver(JT808 service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.car.gsensor.getoncar".equals(intent.getAction())) {
                // The photo count comes from persist.808.getoncarpics, default 1. Message 18
                // starts the series, which GetOnCarPhotoSaver renews every 30 s while the count
                // stays above zero.
                service.getOnCarPicTimes = SystemProps.get("persist.808.getoncarpics", 1);
                service.mainHandler.sendEmptyMessage(18);
                if (VendorConfig.gsensorUploadPic) {
                    // Two more rear photos, 3 s and 6 s later, go to the platform (event 4).
                    new Thread(new GetOnCarPhotoAt3s(service)).start();
                    new Thread(new GetOnCarPhotoAt6s(service)).start();
                }
                if (SystemProps.get("persist.808.upgetoncarval", 0) == 1) {
                    // The samples queued around the trigger (its 0xaa mark among them) go out 3 s later.
                    service.mainHandler.sendEmptyMessageDelayed(25, 3000L);
                }
                return;
            }
            if ("com.car.takephoto".equals(intent.getAction())) {
                // The photo key's work runs on a new thread.
                new Thread(new PhotoKeyUpload(service)).start();
                return;
            }
            if ("com.car.face.compare".equals(intent.getAction())) {
                // The face-recognition app's result goes out as 0x0E10 with the rear photo.
                FaceVerifyResult result = new FaceVerifyResult();
                // Missing extras read as 0. faceId keeps the message's default unless the intent
                // carries one.
                result.result = intent.getIntExtra("result", 0);
                result.threshold = intent.getIntExtra("threshold", 0);
                result.similarity = intent.getIntExtra("similarity", 0);
                result.type = intent.getIntExtra("type", 0);
                String faceId = intent.getStringExtra("faceId");
                if (faceId != null) {
                    result.faceId = faceId;
                }
                service.api.takePicture(2, new FaceCompareUpload(service, result));
                return;
            }
            if ("com.car.cos.upload".equals(intent.getAction())) {
                // The intent's "type" extra, default 0, travels with the picture to the cloud
                // upload and its URL report.
                service.api.takePicture(4, new CosPhotoUpload(service, intent.getIntExtra("type", 0)));
                return;
            }
            if ("com.car.sos".equals(intent.getAction())) {
                // The alarm (bit 0) goes out at once, then every sosInterval s until the platform confirms it.
                service.sosActive = true;
                // Message 1 sends a report at once, with the SOS bit now set by fillLocation.
                service.mainHandler.sendEmptyMessage(1);
                if (VendorConfig.sosHint) {
                    service.api.speak("紧急报警已发送", 3);
                }
                // The SOS recording uses channel 4 when sosRear is set and channel 1 otherwise.
                // The trigger time in milliseconds goes to the callback.
                service.api.takePicture(VendorConfig.sosRear ? 4 : 1, new SosVideoCallback(service, System.currentTimeMillis()), true);
                return;
            }
            // Any other action, that is the status query, is answered here.
            ClientConn ip2 = service.client2;
            Intent status = new Intent("com.car.905status");
            // The second platform counts as offline when it has no connection or its status is
            // below 4, the ready status.
            status.putExtra("ip2Offline", ip2 == null || ip2.getState() < 4);
            status.putExtra("gpsReady", gpsReady);
            context.sendBroadcast(status);
        }
    }
}
