/*
 * Provides the terminal setup screen. It loads server addresses, ports and vehicle/terminal
 * identity from the "jt808" SharedPreferences, falling back to VendorConfig defaults, and writes
 * them back when Apply is pressed; it then finishes and ends the process. Logger output is shown
 * in an on-screen log that can be cleared, saved to a file under external storage and shared.
 * onResume may hide the form behind a password dialog, and onCreate starts CarService and stores a
 * weak reference to this activity in BcdCodec.appContext for later toasts.
 */
package com.car.jt808service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.util.BcdCodec;

import pririmex.cn.API;
import pririmex.cn.live.LiveUrlManager;

import com.car.canbus.CanTestActivity;
import com.car.jt808service.ftp.TextViewLogger;
import com.car.jt808service.service.CarService;
import com.car.jt808service.service.JT808;
import com.car.jt808service.service.VendorConfig;
import com.car.log.Logger;
import com.car.log.SystemProps;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;

public class MainActivity extends AppCompatActivity {

    private Button clearButton;
    private Button saveButton;
    private Button shareButton;
    private Button applyButton;
    TextView logText;
    ScrollView scrollView;

    EditText carIdEdit;
    EditText phoneEdit;
    EditText phone2Edit;
    EditText terminalIdEdit;

    EditText host1Edit;
    EditText port1Edit;

    EditText moduleEdit;
    EditText manufEdit;

    EditText provinceEdit;
    EditText cityEdit;
    EditText plateColorEdit;

    EditText host2Edit;
    EditText port2Edit;

    EditText hostBakEdit;
    EditText portBakEdit;
    EditText hostBak2Edit;
    EditText portBak2Edit;

    EditText host3Edit;
    EditText port3Edit;
    EditText host4Edit;
    EditText port4Edit;

    EditText ip905First;
    EditText ip905Second;
    EditText port905First;
    EditText port905Second;

    /**
     * Must end with a separator, because makeFile and the save handler join it to fileName by
     * plain string concatenation.
     */
    String saveDir = Environment.getExternalStorageDirectory() + "/save/";
    String fileName = "save.txt";
    /**
     * Read once when the activity object is created. A non-empty value turns on the password
     * prompt in onResume.
     */
    private String password = SystemProps.get("persist.808.password", "");

    API carApi;
    /**
     * The "jt808" preferences file. Other methods here open it again by name through
     * getSharedPreferences, which returns the same shared instance.
     */
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Used only by Apply, to clear two system properties when a car id is saved.
        carApi = new API(this);

        scrollView = findViewById(R.id.sace);
        logText = findViewById(R.id.logText);

        clearButton = findViewById(R.id.clear);
        saveButton = findViewById(R.id.save);
        shareButton = findViewById(R.id.share);
        applyButton = findViewById(R.id.btn_Submit);

        carIdEdit = findViewById(R.id.carid);
        phoneEdit = findViewById(R.id.phoneNumber);
        if(VendorConfig.clientId == 1006) {
            findViewById(R.id.l6).setVisibility(View.VISIBLE);
        }
        phone2Edit = findViewById(R.id.phoneNumber2);
        terminalIdEdit = findViewById(R.id.terminalID);

        host1Edit = findViewById(R.id.host1);
        port1Edit = findViewById(R.id.port1);
        host2Edit = findViewById(R.id.host2);
        port2Edit = findViewById(R.id.port2);
        hostBakEdit = findViewById(R.id.hostBak);
        portBakEdit = findViewById(R.id.portBak);
        hostBak2Edit = findViewById(R.id.hostBak2);
        portBak2Edit = findViewById(R.id.portBak2);
        host3Edit = findViewById(R.id.host3);
        host4Edit = findViewById(R.id.host4);
        port3Edit = findViewById(R.id.port3);
        port4Edit = findViewById(R.id.port4);

        ip905First = findViewById(R.id.host_905_first);
        ip905Second = findViewById(R.id.host_905_second);
        port905First = findViewById(R.id.port_905_first);
        port905Second = findViewById(R.id.port_905_second);

        moduleEdit = findViewById(R.id.module);
        manufEdit = findViewById(R.id.manuf);

        provinceEdit = findViewById(R.id.provinceid);
        cityEdit = findViewById(R.id.cityid);
        plateColorEdit = findViewById(R.id.platecolor);

        Button canTest = findViewById(R.id.btnCanTest);
        canTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, CanTestActivity.class));
            }
        });
        // The CAN test button is wired but hidden, so its handler runs only if the button is made
        // visible again.
        canTest.setVisibility(View.GONE);

        prefs = getSharedPreferences("jt808", MODE_PRIVATE);
        // Each field shows the stored value, or the VendorConfig default when the key has never
        // been written. Ports are stored as ints and shown as text.
        host1Edit.setText(prefs.getString("host", VendorConfig.serverIp));
        port1Edit.setText(String.valueOf(prefs.getInt("port", VendorConfig.serverPort)));
        host2Edit.setText(prefs.getString("host2", VendorConfig.ip2));
        port2Edit.setText(String.valueOf(prefs.getInt("port2", VendorConfig.port2)));
        hostBakEdit.setText(prefs.getString("hostbak", VendorConfig.ipBak));
        portBakEdit.setText(String.valueOf(prefs.getInt("portbak", VendorConfig.portBak)));
        hostBak2Edit.setText(prefs.getString("hostbak2", VendorConfig.ipBak2));
        portBak2Edit.setText(String.valueOf(prefs.getInt("portbak2", VendorConfig.portBak2)));
        host3Edit.setText(prefs.getString("host3", VendorConfig.ip3));
        port3Edit.setText(String.valueOf(prefs.getInt("port3", VendorConfig.port3)));
        host4Edit.setText(prefs.getString("host4", VendorConfig.ip4));
        port4Edit.setText(String.valueOf(prefs.getInt("port4", VendorConfig.port4)));

        ip905First.setText(prefs.getString("905ip1", VendorConfig.ip905Primary));
        port905First.setText(String.valueOf(prefs.getInt("905port1", VendorConfig.port905Primary)));
        ip905Second.setText(prefs.getString("905ip2", VendorConfig.ip905Secondary));
        port905Second.setText(String.valueOf(prefs.getInt("905port2", VendorConfig.port905Secondary)));

        // The car id default is empty, or the running JT808 instance's car id if one exists. A
        // stored value wins in both cases.
        carIdEdit.setText(getSharedPreferences("jt808", MODE_PRIVATE).getString("carid", ""));
        if(JT808.getInstance() != null)
            carIdEdit.setText(getSharedPreferences("jt808", MODE_PRIVATE).getString("carid", JT808.getInstance().getCarId()));
        // Fills terminal id and phone number, retrying every second until both are known.
        updateText();

        moduleEdit.setText(getSharedPreferences("jt808", MODE_PRIVATE).getString("module", VendorConfig.terminalModel));
        manufEdit.setText(getSharedPreferences("jt808", MODE_PRIVATE).getString("manuf", VendorConfig.manuf));

        provinceEdit.setText(String.valueOf(getSharedPreferences("jt808", MODE_PRIVATE).getInt("provinceid", VendorConfig.provinceId)));
        cityEdit.setText(String.valueOf(getSharedPreferences("jt808", MODE_PRIVATE).getInt("cityid", VendorConfig.cityId)));
        plateColorEdit.setText(String.valueOf(getSharedPreferences("jt808", MODE_PRIVATE).getInt("platecolor", VendorConfig.colorId)));
        phone2Edit.setText(VendorConfig.getTelNum2(this));

        // 905 builds hide rows l9, l10, l12 and l13 of the form.
        if(VendorConfig.is905){
            findViewById(R.id.l9).setVisibility(View.GONE);
            findViewById(R.id.l10).setVisibility(View.GONE);
            findViewById(R.id.l12).setVisibility(View.GONE);
            findViewById(R.id.l13).setVisibility(View.GONE);
        }


        // Logger output goes to a TextViewLogger bound to logText, whose contents the clear and
        // save buttons reset and read.
        Logger.sink = new TextViewLogger();
        TextViewLogger.bindView(logText);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logText.setText(""); // 清空日志
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String str = logText.getText().toString();

                if (str != null) {
                    // makeFile creates the directory with a single-level mkdir. If that left the
                    // file missing because a parent was absent, the branch below retries with
                    // mkdirs.
                    makeFile(saveDir, fileName);
                    String strFilePath = saveDir + fileName;
                    // The saved file gets a CRLF after the log text.
                    String strContent = str + "\r\n";
                    try {
                        File file = new File(strFilePath);
                        if (!file.exists()) {
                            Log.d("TestFile", "Create the file:" + strFilePath);
                            file.getParentFile().mkdirs();
                            file.createNewFile();
                        }
                        // overwrite the file with the current log text
                        RandomAccessFile raf = new RandomAccessFile(file, "rwd");
                        // Truncating first means a shorter log leaves no tail of an older, longer
                        // save. Mode "rwd" writes content to storage synchronously.
                        raf.setLength(0);
                        raf.write(strContent.getBytes());
                        raf.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // On failure the success toast is skipped, and the error only reaches the
                        // stack trace.
                        return;
                    }
                    Toast.makeText(MainActivity.this, "save success", Toast.LENGTH_LONG).show();
                }
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shares whatever was last saved, not the current log text. If nothing was saved,
                // shareFile shows a not-found toast instead.
                File file = new File(saveDir, fileName);
                shareFile(MainActivity.this, file);
            }
        });

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Identity fields overwrite stored values only when non-empty, so clearing one
                // keeps the old value. Saving a car id also empties two system properties through
                // the car API, and client 1010 rebuilds the watermark from phone number and car
                // id.
                if(carIdEdit.getText().length() > 0) {
                    getSharedPreferences("jt808", MODE_PRIVATE).edit().putString("carid", carIdEdit.getText().toString()).apply();
                    carApi.setProperty("persist.sys.car.id", "");
                    carApi.setProperty("persist.808.watermark", "");
                    if (VendorConfig.clientId == 1010) {
                        BcdCodec.setWatermark(VendorConfig.getTelNum(MainActivity.this), carIdEdit.getText().toString(), "");
                    }
                }

                if (phoneEdit.getText().length() > 0) {
                    getSharedPreferences("jt808", MODE_PRIVATE)
                            .edit()
                            .putString("telnum", phoneEdit.getText().toString())
                            .apply();
                }

                if (phone2Edit.getText().length() > 0) {
                    getSharedPreferences("jt808", MODE_PRIVATE)
                            .edit()
                            .putString("telnum2", phone2Edit.getText().toString())
                            .apply();
                }

                if (terminalIdEdit.getText().length() > 0) {
                    getSharedPreferences("jt808", MODE_PRIVATE)
                            .edit()
                            .putString("tid", terminalIdEdit.getText().toString())
                            .apply();
                }

                if(moduleEdit.getText().length() > 0) {
                    getSharedPreferences("jt808", MODE_PRIVATE).edit().putString("module", moduleEdit.getText().toString()).apply();
                }

                if(manufEdit.getText().length() > 0) {
                    getSharedPreferences("jt808", MODE_PRIVATE).edit().putString("manuf", manufEdit.getText().toString()).apply();
                }

                if(provinceEdit.getText().length() > 0) {
                    getSharedPreferences("jt808", MODE_PRIVATE).edit().putInt("provinceid", Integer.parseInt(provinceEdit.getText().toString())).apply();
                }

                if(cityEdit.getText().length() > 0) {
                    getSharedPreferences("jt808", MODE_PRIVATE).edit().putInt("cityid", Integer.parseInt(cityEdit.getText().toString())).apply();
                }

                if(plateColorEdit.getText().length() > 0) {
                    getSharedPreferences("jt808", MODE_PRIVATE).edit().putInt("platecolor", Integer.parseInt(plateColorEdit.getText().toString())).apply();
                }

                // Host fields are written even when empty, since a length is never negative, so
                // clearing a host clears its stored value. lockConfig blocks edits to the primary,
                // second, third, fourth and 905 servers.
                if (host1Edit.getText().length() >= 0 && !JT808.lockConfig) {
                    getSharedPreferences("jt808", MODE_PRIVATE)
                            .edit()
                            .putString("host", host1Edit.getText().toString())
                            .apply();
                }

                if (port1Edit.getText().length() > 0 && !JT808.lockConfig) {
                    getSharedPreferences("jt808", MODE_PRIVATE)
                            .edit()
                            .putInt("port", Integer.parseInt(port1Edit.getText().toString()))
                            .apply();
                }

                if (host2Edit.getText().length() >= 0 && !JT808.lockConfig) {
                    getSharedPreferences("jt808", MODE_PRIVATE)
                            .edit()
                            .putString("host2", host2Edit.getText().toString())
                            .apply();
                }

                // An empty second port stores 0 instead of keeping the old value, unless config is
                // locked.
                if (port2Edit.getText().length() > 0 && !JT808.lockConfig) {
                    getSharedPreferences("jt808", MODE_PRIVATE)
                            .edit()
                            .putInt("port2", Integer.parseInt(port2Edit.getText().toString()))
                            .apply();
                } else if (!JT808.lockConfig) {
                    getSharedPreferences("jt808", MODE_PRIVATE)
                            .edit()
                            .putInt("port2", 0)
                            .apply();
                }

                // Backup server entries ignore lockConfig. An empty backup port stores 0.
                if (hostBakEdit.getText().length() >= 0) {
                    getSharedPreferences("jt808", MODE_PRIVATE)
                            .edit()
                            .putString("hostbak", hostBakEdit.getText().toString())
                            .apply();
                }

                if (portBakEdit.getText().length() > 0 ) {
                    getSharedPreferences("jt808", MODE_PRIVATE)
                            .edit()
                            .putInt("portbak", Integer.parseInt(portBakEdit.getText().toString()))
                            .apply();
                } else {
                    getSharedPreferences("jt808", MODE_PRIVATE)
                            .edit()
                            .putInt("portbak", 0)
                            .apply();
                }

                if (hostBak2Edit.getText().length() >= 0) {
                    getSharedPreferences("jt808", MODE_PRIVATE)
                            .edit()
                            .putString("hostbak2", hostBak2Edit.getText().toString())
                            .apply();
                }

                if (portBak2Edit.getText().length() > 0) {
                    getSharedPreferences("jt808", MODE_PRIVATE)
                            .edit()
                            .putInt("portbak2", Integer.parseInt(portBak2Edit.getText().toString()))
                            .apply();
                } else {
                    getSharedPreferences("jt808", MODE_PRIVATE)
                            .edit()
                            .putInt("portbak2", 0)
                            .apply();
                }

                if (host3Edit.getText().length() >= 0 && !JT808.lockConfig) {
                    prefs.edit().putString("host3", host3Edit.getText().toString()).apply();
                }
                // Third and fourth ports keep their stored values when the field is empty, unlike
                // port2 and the backup ports.
                if (port3Edit.getText().length() > 0 && !JT808.lockConfig) {
                    prefs.edit().putInt("port3", Integer.parseInt(port3Edit.getText().toString())).apply();
                }
                if (host4Edit.getText().length() >= 0 && !JT808.lockConfig) {
                    prefs.edit().putString("host4", host4Edit.getText().toString()).apply();
                }
                if (port4Edit.getText().length() > 0 && !JT808.lockConfig) {
                    prefs.edit().putInt("port4", Integer.parseInt(port4Edit.getText().toString())).apply();
                }

                if(!JT808.lockConfig) {
                    // Both 905 addresses are stored as typed, empty included. Their ports are
                    // stored only when non-empty.
                    prefs.edit().putString("905ip1", ip905First.getText().toString()).apply();
                    prefs.edit().putString("905ip2", ip905Second.getText().toString()).apply();
                }
                if (port905First.getText().length() > 0 && !JT808.lockConfig) {
                    prefs.edit().putInt("905port1", Integer.parseInt(port905First.getText().toString())).apply();
                }
                if (port905Second.getText().length() > 0 && !JT808.lockConfig) {
                    prefs.edit().putInt("905port2", Integer.parseInt(port905Second.getText().toString())).apply();
                }

                // apply() persists asynchronously. The exit therefore runs one second later on a
                // background thread, leaving time for the queued preference writes before the
                // process ends.
                finish();
                // restart the process so the new settings take effect
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SystemClock.sleep(1000);
                        System.exit(0);
                    }
                }).start();
            }
        });

        // Held weakly so this static field does not keep the activity alive. shareFile uses it for
        // its not-found toast.
        BcdCodec.appContext = new WeakReference<>(this);
        // MyApplication also starts CarService. Calling startService on a service that is already
        // running only delivers another start command.
        startService(new Intent(this, CarService.class));
        Log.i("jt808MainActivity", "startService done");
    }

    /**
     * Message 1 retries updateText. Other pending copies are removed first, so at most one retry
     * stays queued.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1){
                removeMessages(msg.what);
                updateText();
            }
        }
    };

    /**
     * Copies terminal id and phone number from VendorConfig into the form whenever they are
     * non-empty. If either is still empty, it schedules another try in 1000 ms, and this repeats
     * until both are available or the screen is destroyed.
     */
    private void updateText() {
        boolean update = false;
        if (VendorConfig.getTerminalId(MainActivity.this).length() > 0){
            terminalIdEdit.setText(VendorConfig.getTerminalId(this));
        }else update = true;
        if (VendorConfig.getTelNum(MainActivity.this).length() > 0){
            phoneEdit.setText(VendorConfig.getTelNum(this));
        }else update = true;
        if (update){
            Log.d("jt808MainActivity", "updateText: sendEmptyMessageDelayed");
            handler.sendEmptyMessageDelayed(1 , 1000);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Vendor 4 always asks for the password and compares it with VendorConfig.defaultKey as
        // already set. Other vendors ask only when persist.808.password is non-empty, and that
        // value becomes the key.
        if(4 == VendorConfig.vendor){
            scrollView.setVisibility(View.INVISIBLE);
            showPasswordDialog();
            return;
        }

        if(password.length() > 0){
            VendorConfig.defaultKey = password;
            // The form stays invisible until the dialog accepts the password.
            scrollView.setVisibility(View.INVISIBLE);
            showPasswordDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the updateText retry loop so it no longer touches views of a destroyed activity.
        handler.removeMessages(1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shows the version name and returns true to mark the item handled. Any other item goes to
        // the default handling.
        if (item.getItemId() == R.id.version) {
            Toast.makeText(this, ""+LiveUrlManager.getVersionName(this), Toast.LENGTH_LONG).show();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private void showPasswordDialog() {
        try{
            final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.password));
            View view = getLayoutInflater().inflate(R.layout.dialog_password, null) ;
            final EditText passwordEdit = view.findViewById(R.id.PW);
            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT);

            builder.setView(view);
            // Not cancelable, so the only way out is OK, which either reveals the form or finishes
            // the activity.
            builder.setCancelable(false);
            builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    String entered = passwordEdit.getText().toString();
                    // Empty input is rejected even when the key itself is empty.
                    if(entered.length() > 0 && entered.equals(VendorConfig.defaultKey)) {
                        scrollView. setVisibility (View.VISIBLE);
                    }else{
                        Toast.makeText(MainActivity.this, getString(R.string.password_error), Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
            });

            android.app.AlertDialog dialog = builder.create();
            dialog.getWindow().setType (WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            builder.show();
        }catch (Exception e){
            Logger.infoWithError("jt808MainActivity", "showDialog error", e);
        }
    }

    /**
     * Creates the directory (one level, via mkdir) and then the file named by joining both
     * strings, printing and ignoring errors. It returns the File even when creation failed.
     */
    public static File makeFile(String filePath, String fileName) {
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                file.mkdir();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        File file = null;
        try {
            file = new File(filePath + fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * 分享文件
     */
    public static void shareFile(Context context, File file) {
        if (null != file && file.exists()) {
            Intent share = new Intent(Intent.ACTION_SEND);
            Uri data = Uri.fromFile(file);
            share.putExtra(Intent.EXTRA_STREAM, data);
            share.setType(getMimeType(file.getAbsolutePath()));// 此处可发送多种文件
            share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(share, "分享文件"));
        }else{
            if(null != BcdCodec.appContext) {
                Context tmp = BcdCodec.appContext.get();
                if(null != tmp) {
                    Toast.makeText(tmp, "分享文件不存在", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    /**
     * 根据 文件路径 获取文件 mimeType
     * @param filePath 文件路径
     * @return mimeType
     */
    private static String getMimeType(String filePath) {
        android.media.MediaMetadataRetriever mmr = new android.media.MediaMetadataRetriever();
        String mime = "*/*";
        try {
            mmr.setDataSource(filePath);
            mime = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        } catch (IllegalStateException e) {
            return mime;
        } catch (IllegalArgumentException e) {
            return mime;
        } catch (RuntimeException e) {
            return mime;
        }
        return mime;
    }
}
