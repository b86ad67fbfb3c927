package pririmex.cn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.car.log.SystemProps;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN for the car device's SDK class {@code pririmex.cn.API} (the in-car system's camera,
 * voice and system-property service), which these machines lack. It holds only the members the
 * app calls, written from those calls:
 * <ul>
 * <li>{@code takePicture(channel, callback[, flag])}: on the camera thread, writes a small JPEG per
 * camera into {@code <files dir>/dvr/photo/} named {@code <camera letter><yyyyMMddHHmmss>_<nnnn>.jpg}
 * (channel 1 front "A", 2 rear "B", 3 inside "C", 4 every camera) and calls back with JSON:
 * {@code ret} (0, or -1 for no such channel or a failed write), {@code path} (the first picture) and
 * {@code imgurl} / {@code imgurlrear} / {@code imgurlinside} (each camera's picture).
 * With the third argument true it records a clip instead: a short MP4 file per camera in
 * {@code <files dir>/dvr/video/}, reported as {@code videourl} / {@code videourlrear} / {@code videourlinside}.</li>
 * <li>{@code speak(text, stream)}: Android's TextToSpeech on that audio stream (3 = music).</li>
 * <li>{@code setProperty}: {@link SystemProps#set}.</li>
 * <li>{@code uploadFile}: stages a copy at the temp path and stores it by FTP (commons-net) in the
 * remote folder under the file's name; returns the remote path, or null.</li>
 * <li>{@code getNumber()}: the SIM card's serial number (ICCID) from TelephonyManager, or null.</li>
 * </ul>
 */
public class API {
    private static final String TAG = "API";
    private static final String[] CAMERA_KEYS = {null, "imgurl", "imgurlrear", "imgurlinside"};
    private static final String[] VIDEO_KEYS = {null, "videourl", "videourlrear", "videourlinside"};
    /** an MP4 file type box: the start of a clip (the stand-in has no camera to fill it) */
    private static final byte[] CLIP = {0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm'};
    private static final ExecutorService camera = Executors.newSingleThreadExecutor();
    private static final AtomicInteger shots = new AtomicInteger();
    private static TextToSpeech tts;
    private static final List<Object[]> unspoken = new ArrayList<>();

    private final Context context;

    public interface TakeResultCallback {
        void onTakeResult(String json);
    }

    public API(Context context) {
        this.context = context;
    }

    public void takePicture(int channel, TakeResultCallback callback) {
        takePicture(channel, callback, false);
    }

    public void takePicture(int channel, TakeResultCallback callback, boolean video) {
        camera.execute(() -> callback.onTakeResult(shoot(channel, video)));
    }

    private String shoot(int channel, boolean video) {
        int first = channel == 4 ? 1 : channel;
        int last = channel == 4 ? 3 : channel;
        JSONObject result = new JSONObject();
        try {
            if (first < 1 || last > 3) {
                Log.w(TAG, "takePicture: no camera on channel " + channel);
                return result.put("ret", -1).toString();
            }
            File dir = new File(context.getFilesDir(), video ? "dvr/video" : "dvr/photo");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
            for (int cam = first; cam <= last; cam++) {
                File file = new File(dir, String.format(Locale.US, "%c%s_%04d.%s", (char) ('A' + cam - 1),
                        time, shots.incrementAndGet() % 10000, video ? "mp4" : "jpg"));
                if (video) {
                    try (OutputStream out = new FileOutputStream(file)) {
                        out.write(CLIP);
                    }
                    result.put("path", result.optString("path", file.getPath()));
                    result.put(VIDEO_KEYS[cam], file.getPath());
                    continue;
                }
                Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
                picture.eraseColor(Color.rgb(40 * cam, 255 - 60 * cam, 128));
                try (OutputStream out = new FileOutputStream(file)) {
                    if (!picture.compress(Bitmap.CompressFormat.JPEG, 80, out)) {
                        throw new IOException("cannot encode " + file);
                    }
                }
                if (!result.has("path")) {
                    result.put("path", file.getPath());
                }
                result.put(CAMERA_KEYS[cam], file.getPath());
            }
            return result.put("ret", 0).toString();
        } catch (IOException | JSONException e) {
            Log.e(TAG, "takePicture failed", e);
            return "{\"ret\":-1}";
        }
    }

    public void speak(String text, int stream) {
        Log.i(TAG, "speak: " + text);
        synchronized (unspoken) {
            if (tts == null) {
                tts = new TextToSpeech(context.getApplicationContext(), status -> {
                    synchronized (unspoken) {
                        for (Object[] item : unspoken) {
                            say((String) item[0], (Integer) item[1]);
                        }
                        unspoken.clear();
                    }
                });
            }
            // before the engine is ready speak() fails: the text then waits for onInit
            if (say(text, stream) != TextToSpeech.SUCCESS) {
                unspoken.add(new Object[]{text, stream});
            }
        }
    }

    private static int say(String text, int stream) {
        Bundle params = new Bundle();
        params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, stream);
        return tts.speak(text, TextToSpeech.QUEUE_ADD, params, null);
    }

    public void setProperty(String key, String value) {
        SystemProps.set(key, value);
    }

    /** FTP upload; serverUrl is "host", "host:port" or "ftp://host:port". */
    public String uploadFile(String path, String tempPath, String serverUrl, String user, String password,
                             String remoteDir) {
        File staged = new File(tempPath);
        String dir = remoteDir == null ? "" : remoteDir.replaceAll("/+$", "");
        String remotePath = dir + "/" + new File(path).getName();
        FTPClient ftp = new FTPClient();
        ftp.setConnectTimeout(60000);
        ftp.setDataTimeout(60000);
        try {
            URI server = URI.create(serverUrl.contains("://") ? serverUrl : "ftp://" + serverUrl);
            File parent = staged.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            Files.copy(new File(path).toPath(), staged.toPath(), StandardCopyOption.REPLACE_EXISTING);
            ftp.connect(server.getHost(), server.getPort() > 0 ? server.getPort() : FTP.DEFAULT_PORT);
            if (!ftp.login(user, password) || !FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                Log.e(TAG, "uploadFile: login refused: " + ftp.getReplyString());
                return null;
            }
            ftp.enterLocalPassiveMode();
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            if (!dir.isEmpty()) {
                String made = "";
                for (String part : dir.split("/")) {
                    made += part + "/";
                    if (!part.isEmpty()) {
                        ftp.makeDirectory(made);
                    }
                }
            }
            try (InputStream in = new FileInputStream(staged)) {
                if (!ftp.storeFile(remotePath, in)) {
                    Log.e(TAG, "uploadFile: store refused: " + ftp.getReplyString());
                    return null;
                }
            }
            ftp.logout();
            Log.i(TAG, "uploadFile: " + path + " -> " + server.getHost() + ":" + remotePath);
            return remotePath;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "uploadFile failed", e);
            return null;
        } finally {
            staged.delete();
            if (ftp.isConnected()) {
                try {
                    ftp.disconnect();
                } catch (IOException ignored) {
                    // the upload's result is already decided
                }
            }
        }
    }

    public String getNumber() {
        try {
            TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return phone == null ? null : phone.getSimSerialNumber();
        } catch (SecurityException e) {
            Log.w(TAG, "getNumber: " + e);
            return null;
        }
    }
}
