/*
 * Keeps one TCP session between this terminal and a platform server. A read thread picks the
 * endpoint, connects, and runs the receive loop itself. A second thread drains a queue of encoded
 * packets and sends periodic heartbeats. Outgoing messages get a rolling serial and the terminal's
 * BCD id, are encoded by JtEncoder and queued. connectStatus decides which message ids may be
 * queued at all. Incoming frames are decoded by JtDecoder and handed to MsgProcess. stopped,
 * socket, messageSerial and lastReceiveTime are guarded by this object's monitor, and sendQueue by
 * its own. connect must run before anything is sent, and stop ends the session for good.
 */
package com.car.client;

import app.util.BcdCodec;

import android.util.Log;

import com.car.jt808.Config;
import com.car.jt808.JtDecoder;
import com.car.jt808.JtEncoder;
import com.car.jt808.JtMessage;
import com.car.jt808.message.AckWithInfo;
import com.car.jt808.message.AlarmEvent;
import com.car.jt808.message.CallbackRequest;
import com.car.jt808.message.CameraShotCommand;
import com.car.jt808.message.CarInfoResp;
import com.car.jt808.message.ChannelCloseNotice;
import com.car.jt808.message.ChannelInfo;
import com.car.jt808.message.UploadControlCommand;
import com.car.jt808.message.FtpPlaybackInfo;
import com.car.jt808.message.AudioCodecConfig;
import com.car.jt808.message.DateRangeMessage;
import com.car.client.message.CaptureRequest;
import com.car.jt808.message.DriverLicense;
import com.car.jt808.message.EventSetMsg;
import com.car.jt808.message.MediaSearchReply;
import com.car.jt808.message.ResourceListReply;
import com.car.jt808.message.TextMessage;
import com.car.jt808.message.GeneralResponse;
import com.car.jt808.message.HeartbeatRequest;
import com.car.jt808.message.LaunchActivity;
import com.car.jt808.message.LocationIntervalConfig;
import com.car.jt808.message.LocationReport;
import com.car.jt808.message.NavigationRouteInfo;
import com.car.jt808.message.ParamIdList;
import com.car.jt808.message.DriverFaceSet;
import com.car.jt808.message.SetParamsCommand;
import com.car.jt808.message.PhotoData;
import com.car.jt808.message.PlatformGeneralResponse;
import com.car.jt808.message.PlaybackRequest;
import com.car.jt808.message.QuestionRequest;
import com.car.jt808.message.RegionIdList;
import com.car.jt808.message.RegionSetMsg;
import com.car.jt808.message.AlarmConfirm;
import com.car.jt808.message.ServerAddress;
import com.car.jt808.message.AlarmAttachmentRequest;
import com.car.jt808.message.NameListReply;
import com.car.client.message.HeartbeatReply;
import com.car.jt808.message.TerminalInfo;
import com.car.jt808.message.TerminalParamsResp;
import com.car.jt808.message.TerminalParamsSet;
import com.car.jt808.message.ChannelPlaybackInfo;
import com.car.jt808.message.TransparentData;
import com.car.jt808.message.TtsPlayRequest;
import com.car.jt808.message.UploadResult;
import com.car.jt808.message.UrlMessage;
import com.car.jt808.message.VideoControl;
import com.car.jt808.message.VideoListQuery;
import com.car.jt808.message.VideoListReply;
import com.car.jt808.message.VideoResourceInfo;
import com.car.jt808service.service.JT808;
import com.car.jt808service.service.VendorConfig;
import com.car.log.Logger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class ClientConn {
    /**
     * Static counter that gives each ReadThread a sequential id for its log lines; it is shared by
     * every connection and only grows.
     */
    private static int readThreadCount = 0;
    Socket socket;
    ServerConfig config;
    /**
     * Messages with id 4617 that sendMessage refused because of the current status are appended
     * here; nothing in this class removes them.
     */
    public List<JtMessage> pendingMessages = new ArrayList<>();
    String tag = "jt808ClientConn";
    /**
     * Serial for the next outgoing header, kept in 1..65535 and guarded by this object's monitor.
     */
    private int messageSerial = 1;
    /**
     * Starts true so that connect is allowed; only disconnect(true) sets it back, and both loops
     * exit once it is true.
     */
    boolean stopped = true;
    /**
     * When true and serverIndex is below 2, the read thread connects to host2/host3 instead of
     * host/backupHost.
     */
    private boolean useBackup = false;
    private int serverIndex = 0;
    /**
     * Always Config.phoneBcdLen bytes long; stamped into every outgoing header and compared
     * against every incoming one.
     */
    private final byte[] terminalBcd;
    final java.util.ArrayList<SendItem> sendQueue = new java.util.ArrayList<>();
    private ClientListener listener;
    /**
     * Set here to 1 while connecting, 2 once the socket is open, 0 when the session ends, and 4 by
     * setStatusError; sendMessage uses it to decide what may be queued.
     */
    int connectStatus;
    /**
     * Created on the first receiveLoop and reused across reconnects, so the 905 flag is decided
     * only once.
     */
    private MsgProcess dispatcher;
    /**
     * sendLoop zeroes this when a heartbeat opens a reply window, and receiveLoop sets it on every
     * decoded message, so a zero at the deadline means nothing arrived.
     */
    long lastReceiveTime;
    private final JtEncoder encoder = new JtEncoder();
    private ReadThread readThread;

    // Writes queued packets and sends a heartbeat every heartbeatInterval seconds;
    // disconnects if nothing was received within heartbeatTimeout seconds after a heartbeat.
    private void sendLoop(OutputStream output) throws IOException {
        HeartbeatRequest heartbeat = new HeartbeatRequest();
        // Starting lastHeartbeat at now delays the first heartbeat by one full interval.
        long lastHeartbeat = lastReceiveTime = System.currentTimeMillis();
        // Zero means no heartbeat is waiting for a reply.
        long replyDeadline = 0L;

        while (!stopped && socket != null) {
            SendItem item = null;
            synchronized (sendQueue) {
                if (sendQueue.isEmpty()) {
                    try {
                        // The wait is bounded to one second so the heartbeat and deadline checks
                        // still run on an idle link; sendEncoded and disconnect wake it earlier.
                        sendQueue.wait(1000L);
                    } catch (InterruptedException ignored) {
                    }
                }
                if (!sendQueue.isEmpty()) {
                    item = sendQueue.remove(0);
                }
            }
            long now = System.currentTimeMillis();
            // With interval 20 and timeout 50, a heartbeat at 20 s sets the deadline to 70 s and
            // clears lastReceiveTime. Any message received before 70 s clears the deadline on the
            // first check after it. Otherwise the link is dropped. The heartbeats at 40 s and 60 s
            // do not move the deadline, because it is already nonzero.
            if (replyDeadline != 0L && now > replyDeadline) {
                synchronized (ClientConn.this) {
                        if (lastReceiveTime == 0L) {
                            Logger.info(tag, "Not got server heart-beat reply, disconnect and try later");
                            disconnect(false);
                            return;
                        } else {
                            replyDeadline = 0L;
                        }
                }
            }
            // Both intervals are in seconds and are scaled to milliseconds to compare with the
            // clock.
            if (now - lastHeartbeat > config.heartbeatInterval * 1000) {
                lastHeartbeat = System.currentTimeMillis();
                if (replyDeadline == 0L) {
                    replyDeadline = lastHeartbeat + config.heartbeatTimeout * 1000;
                    synchronized (ClientConn.this) {
                        lastReceiveTime = 0L;
                    }
                }
                // The heartbeat goes through the same status gate and queue as any message, so it
                // is written on a later pass.
                sendMessage(heartbeat);
            }

            if (null != item) {
                // The write happens outside the queue lock so producers are not blocked by a slow
                // socket.
                output.write(item.data);
            }
        }

    }
    /**
     * Runs on the read thread and blocks for the whole life of one session, returning only after
     * the socket is closed.
     */
    private void connectTo(String host, int port) {
        InputStream input = null;
        OutputStream output = null;
        try {
            // In this branch no socket is opened, but the finally block still resets the status to
            // 0 and notifies the listener.
            if (!JT808.sleepMode && JT808.sleepKeepAlive) {
                Logger.warn(tag, "doConnect: ro.ban.808sleepkeeplive=1 sleep not connect server");
            } else {
                Logger.warn(tag, "Start connect to " + host + ":" + port + "...");
                connectStatus = 1;
                listener.onStatusChanged(this, 1, null);
                // The Socket constructor blocks until connected or throws, which is caught below
                // and reported as a socket error.
                this.socket = new Socket(host, port);
                output = this.socket.getOutputStream();
                input = this.socket.getInputStream();
                // Packets queued for an earlier session are dropped so they are not written to the
                // new server.
                synchronized(this.sendQueue) {
                    this.sendQueue.clear();
                }

                Logger.warn(this.tag, "Connect to " + host + ":" + port + " OK!");
                this.connectStatus = 2;
                this.listener.onStatusChanged(this, 2, null);
                final OutputStream sendOutput = output;
                (new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            // When this thread ends, its finally block calls disconnect(false).
                            // That closes the socket, which ends the blocking read in receiveLoop
                            // so connectTo can return.
                            ClientConn.this.sendLoop(sendOutput);
                        } catch (SocketException e) {
                            // A null socket means disconnect already closed it on purpose, so the
                            // exception is not printed.
                            if (ClientConn.this.socket != null) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            ClientConn.this.disconnect(false);
                        }
                        Logger.warn(ClientConn.this.tag, Thread.currentThread().getName() + " thread exited");
                    }
                }, "808Send")).start();
                // Runs on the current thread until the decoder returns null, the dispatcher
                // rejects a message, the session is stopped, or the read throws.
                this.receiveLoop(input);
            }
        } catch (SocketException e) {
            // With status 3 or 4 and the socket already cleared, the error is not reported to the
            // listener, though the finally block still runs.
            if (this.connectStatus > 2 && this.socket == null) {
                return;
            }

            Logger.infoWithError(this.tag, "socket error", e);
            this.listener.onSocketError();
        } catch (Exception e) {
            Logger.infoWithError(this.tag, "doConnect: error", e);
            this.listener.onSocketError();
            e.printStackTrace();
        } finally {
            // The finally block runs on every exit path, including the sleep branch and the early
            // return above.
            this.connectStatus = 0;
            synchronized(this) {
                // Closing under the monitor keeps this from racing with disconnect, which swaps
                // the socket under the same lock.
                BcdCodec.closeAll(this.socket, input, output);
                this.socket = null;
            }

            this.listener.onStatusChanged(this, this.connectStatus, null);
        }

    }

    /**
     * Copies at most phoneBcdLen bytes, so a shorter id leaves trailing zero bytes and a longer
     * one is cut; the server index stays 0.
     */
    public ClientConn(byte[] bcd, ClientListener listener) {
        this.listener = listener;
        this.terminalBcd = new byte[Config.phoneBcdLen];
        Log.d(this.tag, "ClientConn: terminalBCD.length=" + bcd.length);
        System.arraycopy(bcd, 0, this.terminalBcd, 0, Math.min(Config.phoneBcdLen, bcd.length));
    }

    /**
     * Same as the other constructor, but also stores the server index and adds it to the log tag.
     */
    public ClientConn(byte[] bcd, ClientListener listener, int serverIndex) {
        this.serverIndex = serverIndex;
        this.listener = listener;
        this.terminalBcd = new byte[Config.phoneBcdLen];
        Log.d(this.tag, "ClientConn: terminalBCD.length=" + bcd.length);
        System.arraycopy(bcd, 0, this.terminalBcd, 0, Math.min(Config.phoneBcdLen, bcd.length));
        this.tag = "jt808ClientConn_" + this.serverIndex;
    }

    /**
     * Returns the internal array itself, so changing it changes the id in every later outgoing
     * header.
     */
    public final byte[] getTerminalBcd() {
        return this.terminalBcd;
    }

    public final void setUseBackup(boolean useBackup) {
        this.useBackup = useBackup;
    }

    public final boolean isUseBackup() {
        return this.useBackup;
    }

    public final int getServerIndex() {
        return this.serverIndex;
    }

    public final ServerConfig getConfig() {
        return this.config;
    }

    public final ClientListener getListener() {
        return this.listener;
    }

    public final int getState() {
        return this.connectStatus;
    }

    /**
     * Needs config set by connect or setConfig first.
     */
    public final String getPlatformId() {
        return this.config.extraId;
    }

    public final ClientListener getLocationProvider() {
        return this.listener;
    }

    public final int sendTransparentData(TransparentData data) {
        return this.sendMessage(data);
    }

    /**
     * The code argument is not used. In status 4, sendMessage's switch has no case, so every
     * message is queued.
     */
    public final void setStatusError(int code) {
        this.connectStatus = 4;
    }

    /**
     * Throws if a session is already running. It clears stopped before the new read thread starts,
     * so that thread's loop does not exit at once.
     */
    public final void connect(ServerConfig config) {
        synchronized(this) {
            if (!this.stopped) {
                throw new RuntimeException("Already called connect!");
            }

            this.stopped = false;
            this.config = config;
        }

        synchronized(this.sendQueue) {
            this.sendQueue.clear();
        }

        synchronized(this) {
            if (this.readThread != null) {
                // quit only sets a flag, so a previous thread still inside connectTo finishes that
                // attempt before it exits.
                this.readThread.quit();
            }

            this.readThread = new ReadThread();
            this.readThread.start();
        }
    }

    /**
     * Replaces the config without restarting; the read thread uses the new values on its next
     * attempt.
     */
    public final void setConfig(ServerConfig config) {
        this.config = config;
    }

    /**
     * Marks the connection stopped, ends the read thread and closes the socket; connect may be
     * called again afterwards.
     */
    public final void stop() {
        this.disconnect(true);
    }

    /**
     * Returns 0 when queued and -1 when refused. In status 0 or 1 everything is refused. In status
     * 2 only ids 256, 258, 3 and 4617 pass, so 512 is refused. In status 3 only 258 passes. Any
     * other status lets everything through.
     */
    public final int sendMessage(JtMessage message) {
        boolean canSend = true;
        switch(this.connectStatus) {
            case 0:
            case 1:
                canSend = false;
                break;
            case 2:
                if (message.header.msgId != 256 && message.header.msgId != 258 && message.header.msgId != 3 && message.header.msgId != 4617) {
                    canSend = false;
                }
                break;
            case 3:
                if (message.header.msgId != 258) {
                    canSend = false;
                }
        }

        Log.i(this.tag, "sendMsg: mConnectStatus=" + this.connectStatus + " canSend=" + canSend);
        if (canSend) {
            return this.sendEncoded(message);
        } else {
            Logger.info(this.tag, String.format(Locale.getDefault(), "Status %d not OK, ignore sendMsg:%#06x", this.connectStatus, message.header.msgId));
            // Only refused messages with id 4617 are kept; every other refused message is dropped.
            if (4617 == message.header.msgId) {
                this.pendingMessages.add(message);
            }

            return -1;
        }
    }

    /**
     * Wraps the incoming message in a GeneralResponse carrying the result code and sends it
     * through the same gate.
     */
    public final int sendMessage(JtMessage message, int result) {
        return this.sendMessage(new GeneralResponse(message, result));
    }

    /**
     * Only in mode 1, it replaces the static extra-info list shared by all LocationReports with
     * entries 64 (auth text) and 65 (extraId). The list is locked because other connections and
     * reports use it too.
     */
    public final void setAuthInfo(String authInfo) {
        if (this.config.mode == 1) {
            synchronized(LocationReport.FIXED_EXTRA_INFO) {
                LocationReport.FIXED_EXTRA_INFO.clear();
                LocationReport.StringExtraInfo authExtra = new LocationReport.StringExtraInfo(64, authInfo);
                LocationReport.StringExtraInfo idExtra = new LocationReport.StringExtraInfo(65, this.config.extraId);
                LocationReport.FIXED_EXTRA_INFO.add(authExtra);
                LocationReport.FIXED_EXTRA_INFO.add(idExtra);
            }
        }

    }

    /**
     * Takes a serial under the monitor. For example, when messageSerial is 65535 the message gets
     * 65535, the counter passes 65535 and wraps to 1.
     */
    private int sendEncoded(JtMessage message) {
        int serial;
        synchronized(this) {
            serial = this.messageSerial;
            ++this.messageSerial;
            if (this.messageSerial > 65535) {
                this.messageSerial = 1;
            }
        }

        message.header.seq = serial;
        // The header shares terminalBcd rather than a copy.
        message.header.phoneBcd = this.terminalBcd;
        byte[] data = this.encoder.encode(message);
        synchronized(this) {
            // If the encoder changed the header's seq, the counter continues from that value plus one.
            // This keeps the next message from reusing it.
            if (message.header.seq != serial) {
                this.messageSerial = message.header.seq + 1;
            }
        }

        Logger.warn(this.tag, "Send===>\n   " + message.toString());
        // Debug level 2 logs the hex of every packet, and level 1 logs every packet except id
        // 2049.
        if (VendorConfig.debugLevel == 2 || VendorConfig.debugLevel == 1 && message.header.msgId != 2049) {
            // A BigInteger with positive sign prints the bytes as hex with no sign and no leading
            // zero digits.
            Logger.warn(this.tag, "Send===>\n   " + (new BigInteger(1, data)).toString(16));
        }

        SendItem item = new SendItem();
        item.data = data;
        synchronized(this.sendQueue) {
            this.sendQueue.add(item);
            // Wakes the send thread if it is parked in its one-second wait.
            this.sendQueue.notify();
            return 0;
        }
    }

    private void receiveLoop(InputStream is) throws IOException {
        BufferedInputStream bufferedInput = new BufferedInputStream(is);
        JtDecoder decoder = new JtDecoder();
        if (dispatcher == null) {
            dispatcher = new MsgProcess(this);
            if (useBackup && JT808.support905) {
                dispatcher.setIs905(true);
            }
        }

        // Only the first id mismatch per session is logged; mismatched messages are still
        // processed.
        boolean idMismatch = false;
        while (!this.stopped) {
            JtMessage messageIn = decoder.decode(bufferedInput);
            // The decoder returns null when it can read no further message, and that ends the
            // session.
            if (messageIn == null) {
                this.disconnect(false);
                return;
            }

            synchronized (ClientConn.this) {
                // Any decoded message counts as the heartbeat reply that sendLoop is waiting for.
                lastReceiveTime = System.currentTimeMillis();
            }
            if (!idMismatch && !Arrays.equals(this.terminalBcd, messageIn.header.phoneBcd)) {
                Logger.info(this.tag, "Unmatched bcdId: " + BcdCodec.toHexString(this.terminalBcd) + "!=" + BcdCodec.toHexString(messageIn.header.phoneBcd));
                idMismatch = true;
            }

            if (!this.dispatcher.processMessage(messageIn)) {
                Logger.info(this.tag, "processMessage return false, disconnect");
                this.disconnect(false);
                return;
            }
        }

    }

    /**
     * Wakes the read thread from its retry wait so the next attempt starts at once; it has no
     * effect while the thread is inside connectTo.
     */
    public final void reconnect() {
        Logger.warn(this.tag, "reconnect");
        if (this.readThread != null) {
            synchronized(this.readThread) {
                this.readThread.notify();
            }
        }

    }
    /**
     * With stopThread false, only the socket is closed and the read thread retries later; with
     * true, the whole connection stops.
     */
    private void disconnect(boolean stopThread) {
        Logger.warn(this.tag, "disconnect :" + stopThread);
        synchronized(this) {
            if (stopThread) {
                this.stopped = true;
                if (this.readThread != null) {
                    this.readThread.quit();
                    this.readThread = null;
                }
            }

            Socket oldSocket = this.socket;
            this.socket = null;
            BcdCodec.closeQuietly(oldSocket);
            // Wakes any thread waiting on this object's monitor.
            this.notifyAll();
        }

        synchronized(this.sendQueue) {
            this.sendQueue.clear();
            // Wakes the send loop, which then sees the null socket and exits.
            this.sendQueue.notifyAll();
        }
    }



    /**
     * One fully encoded packet waiting to be written by the send thread.
     */
    static final class SendItem {
        byte[] data;
    }

    /**
     * Loops connecting and waiting until the connection is stopped or this thread is told to quit.
     */
    final class ReadThread extends Thread {
        private boolean quit;
        private int threadId;
        private ClientConn owner;

        ReadThread() {
            super("808Read");
            this.owner = ClientConn.this;
            this.threadId = ClientConn.readThreadCount++;
        }

        /**
         * Only sets a flag, which the loop checks before each attempt and before each wait.
         */
        public final void quit() {
            Logger.error(this.owner.tag, "read thread quit called");
            this.quit = true;
        }

        @Override
        public final void run() {
            Logger.warn(this.owner.tag, Thread.currentThread().getName() + " thread " + this.threadId + " enter");

            while(!this.owner.stopped && !this.quit) {
                // Index 2 and above take their endpoint from config.servers, which has 6 slots.
                // serverIndex must stay below 6, and that slot must be filled.
                if (this.owner.serverIndex >= 2) {
                    ServerEndpoint endpoint = this.owner.config.servers[this.owner.serverIndex];
                    this.owner.connectTo(endpoint.host, endpoint.tcpPort);
                } else {
                    // connectTo blocks until the primary session ends, and only then is the backup
                    // tried, with no pause between them.
                    if (!this.owner.useBackup) {
                        this.owner.connectTo(this.owner.config.host, this.owner.config.port);
                        if (this.owner.config.backupHost != null && this.owner.config.backupHost.length() > 0) {
                            Logger.error(this.owner.tag, "Try to connect to backup server: " + this.owner.config.backupHost);
                            this.owner.connectTo(this.owner.config.backupHost, this.owner.config.backupPort);
                        }
                    } else {
                        // With useBackup set but no host2 or port2, the thread exits for good
                        // instead of retrying.
                        if (this.owner.config.host2 == null || this.owner.config.port2 == 0) {
                            break;
                        }

                        this.owner.connectTo(this.owner.config.host2, this.owner.config.port2);
                        if (this.owner.config.host3 != null && this.owner.config.host3.length() > 0) {
                            Logger.error(this.owner.tag, "Try to connect to backup server2: " + this.owner.config.host3);
                            this.owner.connectTo(this.owner.config.host3, this.owner.config.port3);
                        }
                    }
                }

                // For example, a retryInterval of 10 waits 10000 ms unless reconnect wakes it
                // sooner.
                if (!this.owner.stopped && !this.quit) {
                    synchronized(this) {
                        Logger.warn(this.owner.tag, "retry connect after " + this.owner.config.retryInterval + " secs ");

                        try {
                            this.wait(this.owner.config.retryInterval * 1000);
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
            }

            Logger.warn(this.owner.tag, Thread.currentThread().getName() + " thread " + this.threadId + " exited as quited");
        }
    }

    /**
     * Callbacks through which the connection and its MsgProcess report events and fetch data from
     * the host application.
     */
    public interface ClientListener {
        void onMessage(NameListReply reply);

        CarInfoResp onRequest(CarInfoResp request);

        TerminalParamsSet onRequest(ParamIdList paramIds);

        VideoListReply onRequest(VideoListQuery query);

        ResourceListReply onRequest(VideoResourceInfo info);

        ResourceListReply onRequest(PlaybackRequest request);

        AckWithInfo onRequest(DateRangeMessage message);

        UploadResult onRequest(ChannelInfo info);

        List<MediaSearchReply.PictureFileEntry> queryMedia(int channel, int event, Date start, Date end);

        List<MediaSearchReply.PictureFileEntry> queryMedia(int channel, Date start, Date end, int mediaType);

        /**
         * Called when connecting or reading throws.
         */
        void onSocketError();

        void onTerminalControl(int cmd, String params);

        void onMessage(ChannelPlaybackInfo request);

        void onMessage(DriverFaceSet faceSet);

        void onMessage(HeartbeatReply reply);

        void onMessage(EventSetMsg events);

        void onMessage(AudioCodecConfig attributes);

        void onMessage(CaptureRequest request);

        void onMessage(FtpPlaybackInfo request, ClientConn conn);

        void onMessage(UploadControlCommand control, ClientConn conn);

        void fill(LocationReport report);

        void fillReply(LocationReport report, AlarmEvent alarm);

        void onMessage(LocationIntervalConfig intervalConfig);

        void onMessage(AlarmConfirm confirm);

        void onMessage(NavigationRouteInfo route);

        void onMessage(PlatformGeneralResponse response, int serverIndex);

        void onMessage(TerminalParamsResp response);

        void onMessage(QuestionRequest question);

        void onMessage(RegionIdList regionIds);

        void onMessage(RegionSetMsg regionSet);

        void onMessage(SetParamsCommand command);

        void onMessage(ChannelCloseNotice notice);

        void onMessage(ServerAddress address, int serverIndex);

        void onMessage(TextMessage text);

        void onMessage(VideoControl control);

        void onMessage(PlaybackRequest request, int serverIndex);

        void onMessage(UrlMessage message);

        void onMessage(LaunchActivity launch);

        void onMessage(AlarmAttachmentRequest address);

        void onMessage(CallbackRequest request);

        void capturePhoto(CameraShotCommand shot, StringCallback callback);

        void onMessage(PhotoData photo);

        void onMessage(DriverLicense license);

        void onMessage(TtsPlayRequest request);

        /**
         * connectTo reports 1 when starting, 2 once connected and 0 when the session ends.
         */
        void onStatusChanged(ClientConn conn, int status, String message);

        void onCaptureStop();

        void onPlatformCommand(int cmd);

        void captureVideo(CameraShotCommand shot, StringCallback callback);

        TerminalInfo getTerminalInfo();

        void onRegisterFailed(int result);

        void onDataTransfer();

        void startRecording(int duration);

        void addFile(String path);
    }

    /**
     * Per-server settings; intervals and timeouts are in seconds and default to a 20 s heartbeat,
     * a 10 s retry and a 50 s reply timeout.
     */
    public static final class ServerConfig {
        public boolean enabled = false;
        public String host;
        public int port;
        /**
         * Tried right after the primary session ends, when non-null and non-empty.
         */
        public String backupHost = null;
        public int backupPort = 0;
        /**
         * Used only with useBackup, and host3 is then tried after it when non-empty.
         */
        public String host2 = null;
        public int port2 = 0;
        public String host3 = null;
        public int port3 = 0;
        /**
         * Value 1 makes setAuthInfo rewrite the shared location extra info.
         */
        public int mode = 0;
        public String extraId = "";
        public int heartbeatInterval = 20;
        public int retryInterval = 10;
        public int heartbeatTimeout = 50;
        /**
         * Index 2 and above connect to their slot; 0x8104 reports the slot of every index.
         */
        public ServerEndpoint[] servers = new ServerEndpoint[6];
    }

    public interface StringCallback {
        void onResult(String value);
    }

    public static final class ServerEndpoint {
        public String host;
        public int tcpPort;
        public String backupHost;
        public int udpPort;
        public String label;
        public boolean secure;
        public String path;
        public int retry;

        /**
         * The two ignored parameters are not stored, and backupHost and udpPort keep their
         * defaults of null and 0.
         */
        public ServerEndpoint(String host, int port, String label, boolean secure, boolean ignoredFlag, String ignoredText, String path, int retry) {
            this.host = host;
            this.tcpPort = port;
            this.label = label;
            this.secure = secure;
            this.path = path;
            this.retry = retry;
        }
    }
}
