/*
 * Shows one of several screens, chosen by the integer extra "listType". Type 2 shows status dots
 * for the second link, GPS and camera, and every other type shows rows from the "message" table.
 * loadData is the single refresh path. It is reached from onCreate through updateView, from the
 * refresh button, and from onResume after a pause. Database reads run on a new thread, and their
 * results are handed to the main thread through handler, which is the only code that changes
 * displayItems and records. For type 4, tapping a row sends an event report with that row's stored
 * event id through the upload client.
 */
package com.car.jt808service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.car.camera.CameraServiceImpl;
import com.car.client.ClientConn;
import com.car.jt808.message.EventReport;
import com.car.jt808service.service.JT808;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoListActivity extends Activity {

    private static final String TAG = "jt808.InfoListActivity";

    private ListView listView;
    private View ip2StatusView;
    private LinearLayout statusLayout;
    private Button refreshButton;
    private View gpsStatusView;
    private View cameraStatusView;
    CameraServiceImpl cameraClient;
    ArrayAdapter<String> adapter;

    /**
     * 2 selects the status screen. 3, 4 and 5 filter messages by msgid 0x8300, 0x8301 and 0x8302,
     * and any other value lists every message.
     */
    int listType = 0;
    /**
     * Backing list of the adapter, so it is cleared and refilled in place rather than reassigned.
     */
    List<String> displayItems = new ArrayList<String>();
    List<MessageRecord> records = new ArrayList<MessageRecord>();
    /**
     * Created on the thread that builds the activity, which is the main thread, so anything posted
     * to it may touch views.
     */
    Handler handler = new Handler();
    /**
     * Set in onPause so that onResume reloads only when returning to the screen, not on the first
     * resume right after onCreate has already loaded.
     */
    private boolean paused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info_list);

        // Registered here and unregistered in onDestroy; it recolours the link and GPS dots
        // whenever a status broadcast arrives.
        IntentFilter filter = new IntentFilter("com.car.905status");
        registerReceiver(statusReceiver, filter);

        // A missing extra gives 0, which shows the unfiltered message list.
        listType = getIntent().getIntExtra("listType",0);
        Log.i(TAG, "initView: mListType=" + listType);

        refreshButton = findViewById(R.id.refresh_button);
        refreshButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                loadData();
            }
        });


        listView = findViewById(R.id.listview);
        adapter = new ArrayAdapter<String>(this, R.layout.list_item, displayItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                    long id) {
                Log.i(TAG, "onItemClick: position=" + position);
                if (listType==4) {
                    // Rows and records come from the same query in the same order, so position
                    // indexes records.
                    MessageRecord item = records.get(position);
                    Log.i(TAG, "onItemClick: item=" + item);
                    ClientConn clientConn = JT808.getUploadHelper().getClient();
                    // With no client, nothing is sent and no toast appears.
                    if (clientConn != null) {
                        try {
                            // The stored content is JSON; optInt yields 0 when "eventid" is
                            // absent, and a parse failure is only printed.
                            JSONObject eventContent = new JSONObject(item.getContent());
                            clientConn.sendMessage(new EventReport(eventContent.optInt("eventid")));
                            Toast.makeText(InfoListActivity.this, String.format(
                                    Locale.getDefault(),"已发送事件，事件id：%d, 事件内容：%s",
                                    eventContent.optInt("eventid"),eventContent.optString("content")),
                                    Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        statusLayout = findViewById(R.id.status_layout);
        gpsStatusView = findViewById(R.id.gps_status_view);
        ip2StatusView = findViewById(R.id.ip2_status_view);
        cameraStatusView = findViewById(R.id.camera_status_view);

        updateView();
    }

    private void updateView() {
        // Only type 2 hides the list and shows the status layout; every other type does the
        // reverse.
        if (listType==2) {
            refreshButton.setText("刷新设备状态");
            listView.setVisibility(View.GONE);
            statusLayout.setVisibility(View.VISIBLE);
        } else {
            refreshButton.setText("刷新列表");
            listView.setVisibility(View.VISIBLE);
            statusLayout.setVisibility(View.GONE);
        }
        // Each view switch also reloads, so the screen never shows data from the previous type.
        loadData();
    }

    final void loadData() {
        if (listType==2) {
            Log.d(TAG, "onBtnClick: send com.car.get.808.status");
            // This only asks for status; the link and GPS dots change later, when statusReceiver
            // gets a com.car.905status broadcast.
            sendBroadcast(new Intent("com.car.get.808.status"));
            // Created on the first status refresh and reused after that; onDestroy clears it.
            if (cameraClient == null) {
                cameraClient = new CameraServiceImpl(this);
            }
            // The camera check runs one second later on the main thread. The dot turns green when
            // the returned list contains "B", and red when it is null or lacks it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String camList = cameraClient.getCameraList();
                    Log.i(TAG, "run: camList=" + camList);
                    cameraStatusView.setBackgroundResource(camList != null && camList.contains("B") ? R.drawable.point_green : R.drawable.point_red);
                }
            }, 1000);
        } else {
            // The query runs off the main thread, and the results are delivered back through
            // handler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // the list type is read once when the load starts
                    final int type = listType;
                    final List<String> rows = new ArrayList<String>();
                    final List<MessageRecord> found = new ArrayList<MessageRecord>();
                    MessageDbHelper dbHelper = MessageDbHelper.getInstance(InfoListActivity.this);
                    SQLiteDatabase reader = dbHelper.getWritableDatabase();
                    // For example, type 4 gives the filter {"0x8301"} with clause "msgid=?", while
                    // type 0 gives null for both, which selects every row.
                    String[] msgFilterArgs = 3 == type ? new String[]{"0x8300"} :
                            4==type ? new String[]{"0x8301"} : 5==type ? new String[]{"0x8302"} :
                                    null;
                    // Ordered by descending id, so the newest messages come first.
                    Cursor cursor = reader.query("message", null, msgFilterArgs == null ? null : "msgid=?",
                            msgFilterArgs, null, null, "id desc");
                    while (cursor.moveToNext()) {
                        String id = cursor.getString(cursor.getColumnIndex("id"));
                        String msgid = cursor.getString(cursor.getColumnIndex("msgid"));
                        String title = cursor.getString(cursor.getColumnIndex("title"));
                        long time = cursor.getLong(cursor.getColumnIndex("time"));
                        String content = cursor.getString(cursor.getColumnIndex("content"));
                        found.add(new MessageRecord(msgid, title, time, content));
                        try {
                            JSONObject contentJson = new JSONObject(content);
                            // Each type builds its own row text from the content JSON.
                            if (3 == type) {
                                rows.add(contentJson.optString("content"));
                            } else if (4==type){
                                rows.add(String.format(Locale.getDefault(), "事件id：%d  事件内容：%s",
                                        contentJson.optInt("eventid"), contentJson.optString("content")));
                            } else if (5==type) {
                                // For example,
                                // {"content":"Q","answers":[{"id":1,"content":"Yes"}]} becomes
                                // "Q\n1 - Yes".
                                StringBuilder ansBuilder = new StringBuilder(contentJson.optString("content"));
                                // getJSONArray throws when "answers" is missing, which sends
                                // control to the catch and adds no row.
                                JSONArray answer = contentJson.getJSONArray("answers");
                                for (int i = 0; i < answer.length(); i++) {
                                    JSONObject ans = (JSONObject) answer.get(i);
                                    ansBuilder.append("\n").append(ans.optInt("id")).append(" - ").append(ans.optString("content"));
                                }
                                rows.add(ansBuilder.toString());
                            } else {
                                // %tF and %tT print the ISO date and the 24-hour time of the
                                // stored millisecond timestamp.
                                rows.add(String.format(Locale.getDefault(), "%s  %s  %tF %tT", msgid, title, new Date(time), new Date(time)));
                            }
                        } catch (JSONException e) {
                            // A parse failure is only printed, and no row is added for that
                            // message.
                            e.printStackTrace();
                        }
                    }
                    // Only the cursor is closed here; the database obtained from the helper stays
                    // open.
                    cursor.close();
                    // The adapter's lists are replaced and the adapter notified on the main thread.
                    // The handler was created there with the activity.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            displayItems.clear();
                            displayItems.addAll(rows);
                            records.clear();
                            records.addAll(found);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }).start();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only the type and intent are stored here. The view switches when onResume runs
        // updateView, because the activity was paused before the new intent was delivered.
        listType = intent.getIntExtra("listType",0);
        Log.i(TAG, "onNewIntent: mListType=" + listType);
        setIntent(intent);
        super.onNewIntent(intent);
    }

    private BroadcastReceiver statusReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.car.905status".equals(intent.getAction())) {
                // A missing extra counts as offline, so the dot shows red.
                boolean ip2Offline = intent.getBooleanExtra("ip2Offline", true);
                ip2StatusView.setBackgroundResource(ip2Offline ? R.drawable.point_red : R.drawable.point_green);

                // A missing extra counts as not ready, so the dot shows red.
                boolean gpsReady = intent.getBooleanExtra("gpsReady", false);
                gpsStatusView.setBackgroundResource(gpsReady ? R.drawable.point_green : R.drawable.point_red);

                Log.i(TAG, "onReceive: ip2Offline=" + ip2Offline + ", gpsReady=" + gpsReady);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped on the first resume, since onCreate already loaded the data.
        if (this.paused) {
            this.paused = false;
            updateView();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.paused = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(statusReceiver);
        // Drops any pending camera check or list update still queued on the handler, so neither
        // touches views after destruction.
        handler.removeCallbacksAndMessages(null);
        cameraClient  = null;
    }
}
