/*
 * A test screen for the can0 bus: its buttons open, close and reopen the device, set filters, send
 * a fixed frame and add or remove this activity as a frame listener. Two loops run on the
 * main-thread handler. Message 2 calls updateViews every second, which fetches the last frame for
 * each requested id and decodes fields with CanUtil.extractBits into the text views. The open
 * button clears the filters, filters to 0x7E8, registers the listener and posts message 5 to send
 * two request frames. onFrame then collects replies, and after the third it posts message 1, which
 * parses a VIN and tracks whether results repeat.
 */
package com.car.canbus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.car.jt808service.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CanTestActivity extends Activity implements View.OnClickListener,
		CanBus.FrameListener {

	/**
	 * Stays null when can0 is absent, and onClick then ignores every button except buttonInit.
	 */
	private CanBus canBus;
	private TextView levelView;
	private TextView odometerView;
	private TextView speedView;
	private TextView countView;
	private TextView vinView;
	private TextView doorView;
	private TextView fuelView;
	private TextView rpmView;
	private TextView voltageView;
	private TextView tempView;
	private TextView tireView;
	private TextView steerView;
	private TextView gearView;
	private TextView counterView;
	private TextView statusView;

	/**
	 * Replies received since the last sendTestFrames; onFrame appends to it and parseVin reads its
	 * first three entries.
	 */
	private List<CanFrame> frames = new ArrayList<>();
	/**
	 * Holds "init" until the first parse; from then on it stays at that first result, which may
	 * itself be one of the "-1" or "-2" markers from parseVin.
	 */
	private String lastVin = "init"; // VIN码上一轮
	/**
	 * The latest data per CAN id, kept across updateViews calls, so an id missing from one fetch
	 * still shows its previous decoded values.
	 */
	private HashMap<Integer, byte[]> frameData = new HashMap<>();
	/**
	 * Distinct parse results that differed from lastVin.
	 */
	private List<String> vinList = new ArrayList<>(); // 取到的VIN码

	/**
	 * Shown in counterView and incremented by both sendTestFrames and updateViews;
	 * buttonStartGetVin resets it to 0.
	 */
	private int updateCount;

	/**
	 * Frames received in the current one-second window; message 3 displays it and resets it to 0.
	 */
	private int frameCount = 0;
	/**
	 * Counts results that match lastVin (the first result counts too). Message 3 also writes to
	 * countView, so this number is overwritten within a second while frames keep arriving.
	 */
	private int vinMatchCount = 0;
	/**
	 * 读取CAN的循环模式
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// Every message is handled on the main thread. Messages 2 and 3 reschedule themselves one
		// second ahead, so each loop runs until something removes its pending message.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// Reads frames as filled by onFrame. For fewer than three frames or a wrong header
				// the result is "-1", and on the first of two matching full parses it is "-2".
				String vin = CanUtil.parseVin(frames);
				vinView.setText(vin);
				if (lastVin.equals("init") || lastVin.equals(vin)) {
					lastVin = vin;
					vinMatchCount++;
					countView.setText(String.valueOf(vinMatchCount));
				} else { // 连续两次不一样，就保存这个VIN码
					// lastVin is not updated on this branch, so every later result that differs
					// from the first is collected here once.
					if (!vinList.contains(vin))
						vinList.add(vin);
				}
				for (String vin2 : vinList) {
					Log.w("CanBus.CanTestActivity", "handleMessage: VINList="
							+ vin2);
				}

				break;
			case 2: // 更新指定 CAN ID数据
				updateViews();
				// Reschedules only after updateViews returns, so an exception in decoding ends the
				// loop.
				handler.sendEmptyMessageDelayed(2, 1000);
				break;
			case 3:
				countView.setText(String.valueOf(frameCount));
				// Resets after display, so each shown value counts the frames of one second since
				// the window was opened by onFrame.
				frameCount = 0;
				handler.sendEmptyMessageDelayed(3, 1000);
				break;
			case 4: // 注销 CAN 监听
				canBus.removeListener(CanTestActivity.this);
				break;
			case 5:
				// Drops any duplicate queued message 5 so one batch of request frames goes out per
				// trigger.
				handler.removeMessages(5);
				sendTestFrames();
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_can_test_activity);

		Log.d("CanBus.CanTestActivity", "onCreate");

		findViewById(R.id.buttonSend).setOnClickListener(this);
		findViewById(R.id.buttonAddListener).setOnClickListener(this);
		findViewById(R.id.buttonRemoveListener).setOnClickListener(this);
		findViewById(R.id.buttonReopen).setOnClickListener(this);
		findViewById(R.id.buttonSetFilters).setOnClickListener(this);
		findViewById(R.id.buttonClear).setOnClickListener(this);
		findViewById(R.id.buttonClean).setOnClickListener(this);
		findViewById(R.id.buttonGetVin).setOnClickListener(this);
		findViewById(R.id.buttonStartGetVin).setOnClickListener(this);
		findViewById(R.id.buttonInit).setOnClickListener(this);
		findViewById(R.id.buttonStopGetVin).setOnClickListener(this);
		findViewById(R.id.buttonClose).setOnClickListener(this);
		findViewById(R.id.buttonOpen).setOnClickListener(this);

		vinView = (TextView) findViewById(R.id.vin_text);
		counterView = (TextView) findViewById(R.id.counter_text);
		gearView = (TextView) findViewById(R.id.gear_text);
		rpmView = (TextView) findViewById(R.id.rpm_text);
		fuelView = (TextView) findViewById(R.id.fuel_text);
		tempView = (TextView) findViewById(R.id.temp_text);
		voltageView = (TextView) findViewById(R.id.voltage_val);
		steerView = (TextView) findViewById(R.id.steer_val);
		speedView = (TextView) findViewById(R.id.speed_val);
		odometerView = (TextView) findViewById(R.id.odometer_val);
		tireView = (TextView) findViewById(R.id.tire_val);
		doorView = (TextView) findViewById(R.id.door_val);
		levelView = (TextView) findViewById(R.id.level_text);
		statusView = (TextView) findViewById(R.id.status_text);
		countView = (TextView) findViewById(R.id.countText);
		findViewById(R.id.outputText);
		// Opens the device now; if can0 is absent canBus stays null and buttonInit can retry
		// later.
		initCanBus();

		// requestIdArray was already sized from requestIds at field initialization, so this
		// unboxing copy stays in bounds.
		for (int i = 0; i < requestIds.length; i++) {
			requestIdArray[i] = requestIds[i];
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (canBus != null)
			canBus.closeDevice();
		// Removes pending messages 2, 3 and 5 so no loop touches views or the closed device after
		// destruction.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onClick(View view) {
		// Without can0 there is no bus: only buttonInit does anything then.
		if (canBus == null && view.getId() != R.id.buttonInit)
			return;
		switch (view.getId()) {
		case R.id.buttonInit:
			initCanBus();
			break;
		case R.id.buttonStartGetVin:
			updateCount = 0; // 更新次数清零
			handler.sendEmptyMessage(2);
			break;
		case R.id.buttonOpen:
			// Stops the update and counting loops before a VIN request starts.
			handler.removeCallbacksAndMessages(null);
			// Both filter calls go through CanBus.setFilters, which returns -1 and changes nothing
			// when the device is not open.
			CanUtil.clearFilter(canBus); // 开启can后调用过滤
			CanUtil.setFilter(canBus, 0x7E8); // 开启can后调用过滤
			// addListener posts its registration to the main looper before message 5 is queued on
			// the same looper, so the listener is in place before the request frames go out 100 ms
			// and 150 ms later.
			canBus.addListener(this); // 注册can监听,
			handler.sendEmptyMessage(5);
			break;
		case R.id.buttonClose:
			canBus.closeDevice();
			break;
		case R.id.buttonAddListener:
			canBus.addListener(this);
			break;
		case R.id.buttonStopGetVin:
			// Removes every pending message, including the frames-per-second message 3, and not
			// only the update loop.
			handler.removeCallbacksAndMessages(null);
			break;
		case R.id.buttonReopen:
			// Reuses the same CanBus object, so its listeners list is kept; only the native handle
			// changes.
			canBus.closeDevice();
			canBus.openDevice();
			break;
		case R.id.buttonSetFilters: {
			// Each pair is passed as id and mask; the logged result is -1 when the device is not
			// open.
			CanFilter[] filters = { new CanFilter(0x11, 0x10),
					new CanFilter(0x22, 0x20), new CanFilter(0x44, 0x40) };
			int ret = canBus.setFilters(filters);
			Log.d("CanBus.CanTestActivity", "set filter " + ret);
		}
			break;
		case R.id.buttonClean:
			((TextView) findViewById(R.id.tvCnts)).setText(-1 + "");
			break;
		case R.id.buttonSend: {
			canBus.sendFrame(new CanFrame(0x123, 8, new byte[] { 0x11, 0x12,
					0x13, 0x14, 0x15, 0x16, 0x17, 0x18 }));
			break;
		}
		case R.id.buttonRemoveListener:
			canBus.removeListener(this);
			break;
		case R.id.buttonClear: {
			// The same id and mask pair that CanUtil.clearFilter sets.
			CanFilter[] filters = { new CanFilter(0x200007FF, 0x7FF) };
			int ret = canBus.setFilters(filters);
			Log.d("CanBus.CanTestActivity", "clear filter " + ret);
		}
			break;
		case R.id.buttonGetVin: {
			// Asks the native side for the last stored frame of each of these two ids and logs
			// whatever array comes back.
			CanFrame[] frame = canBus.getLastFrames(new int[] { 0x111, 0x265 });
			Log.d("CanBus.CanTestActivity", "getLastFrame: " + frame.length);
			for (CanFrame f : frame) {
				Log.d("CanBus.CanTestActivity", f.toString());
			}
		}
			break;

		default:
			break;
		}
	}

	/**
	 * Counts each received frame (shown every second) and keeps the frames since the last
	 * request; the third one starts the VIN parse.
	 */
	@Override
	public void onFrame(CanFrame frame) {
		// The listener has no filtering of its own; every frame the native side delivers is
		// counted and stored.
		frameCount++;
		frames.add(frame);
		// Fires only when the list reaches exactly three; later frames do not repost message 1
		// until sendTestFrames clears the list.
		if (frames.size() == 3)
			handler.sendEmptyMessage(1);
		// Only the first frame after the window closes schedules message 3, so the one-second
		// window starts at that frame.
		if (!handler.hasMessages(3))
			handler.sendEmptyMessageDelayed(3, 1000);
	}

	/**
	 * 初始化并打开 can 设备
	 * 
	 */
	private void initCanBus() {
		// Without /sys/class/net/can0 any earlier canBus is left as it was, open or closed.
		if (CanBus.isCan0Present()) {
			if (canBus != null)
				canBus.closeDevice();
			// Closing the old instance first releases its native handle before a new one is opened
			// on the same device.
			canBus = new CanBus(getApplicationContext(), "can0");
			canBus.openDevice();
		} else {
			Log.e("CanBus.CanTestActivity", "can0 is not exist");
		}
	}

	/** 发送测试指令 */
	final void sendTestFrames() {
		counterView.setText(String.valueOf(updateCount++));
		// Clearing before sending makes the next three received frames a fresh batch for the VIN
		// parse.
		frames.clear();
		// A new Handler bound to the calling thread's looper; messages removed from the activity
		// handler do not cancel these two posts.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Sent with dlc 8 but a zero-length data array.
				CanFrame sendFrame = new CanFrame(0x7DF, 8, new byte[] {});
				canBus.sendFrame(sendFrame);
			}

		}, 100);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				CanFrame sendFrame = new CanFrame(0x7E0, 8, new byte[] {});
				canBus.sendFrame(sendFrame);
			}
		}, 150);
	}

	private Integer requestIds[] = {};
	/**
	 * Declared after requestIds, so requestIds.length is already set when this array is sized.
	 */
	private int[] requestIdArray = new int[requestIds.length];

	/** 指定ID读取数据 */
	final void updateViews() {
		counterView.setText(String.valueOf(updateCount++));
		// Expects the returned array to line up index by index with requestIdArray, which the loop
		// below checks by comparing ids.
		CanFrame[] frames = canBus.getLastFrames(requestIdArray);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < frames.length; i++) {
			// Compares the boxed request id, unboxed to int, with the frame's long id; only a
			// match is stored, and other ids are listed as missing.
			if (requestIds[i].intValue() == frames[i].id) {
				frameData.put(requestIds[i], frames[i].data);
			} else {
				sb.append(String.format("", requestIds[i]));
			}
			Log.d("CanBus.CanTestActivity",
					"getData: rec" + frames[i].toString());
		}
		Log.w("CanBus.CanTestActivity", "getData: can't get id=" + sb);
		((TextView) findViewById(R.id.tvMissingIds)).setText("" + sb); // 显示不能读到的ID
		/** 里程数 */
		int mileage = CanUtil.extractBits(frameData.get(0x27F), 12, 20);
		Log.d("CanBus.CanTestActivity", "" + mileage);
		odometerView.setText(mileage + "");
		/** 车速 */
		double curSpeed = CanUtil.extractBits(frameData.get(0x265), 11, 13) * 0.05625;
		Log.d("CanBus.CanTestActivity", " " + "行驶记录功能获取的速度"
				+ curSpeed);
		speedView.setText(curSpeed + "");
		// Two bits starting at bit 59; values 0 to 3 get labels, and anything else, including -1,
		// is shown as a number.
		int gearState = CanUtil.extractBits(frameData.get(0x271), 59, 2); // 发动机状态
		Log.d("CanBus.CanTestActivity", "" + gearState);
		gearView.setText((gearState == 0 ? "0 Stopped"
				: gearState == 1 ? "1 Cranking" : gearState == 2 ? "2 Running"
						: gearState == 3 ? "3 Stalling" : gearState + ""));
		// Worked example: a 14-bit raw value of 10240 gives 10240 × 0.0009766 + 3 ≈ 13.0004.
		double voltage = CanUtil.extractBits(frameData.get(0x2bd), 0, 14)
				* 0.0009766 + 3;
		Log.d("CanBus.CanTestActivity", "" + voltage + "");
		voltageView.setText(voltage + "");
		byte[] b371 = frameData.get(0x371);
		// Truncates after scaling and before the offset; a raw value of 160 gives (int)120.0 − 48
		// = 72.
		int temperature = (int) (CanUtil.extractBits(b371, 24, 8) * 0.75) - 48;
		Log.d("CanBus.CanTestActivity", temperature + "");
		tempView.setText(temperature + "");
		// Second byte of the frame; a raw value of 100 gives (int)59.0 = 59.
		int level = (int) (CanUtil.extractBits(b371, 8, 8) * 0.59);
		Log.d("CanBus.CanTestActivity", level + "");
		levelView.setText(level + "");
		/** 油门踏板 转速 */
		int rpm = (int) (CanUtil.extractBits(frameData.get(0x111), 40, 16) * 0.125);
		Log.d("CanBus.CanTestActivity", rpm + "");
		rpmView.setText(rpm + "");

		byte[] b95 = frameData.get(0x95); // 不知道这是什么数据
		StringBuilder tirePressures = new StringBuilder();
		// Bytes 0, 1, 4 and 5 are each scaled by 1.3725 and joined with "/"; a raw value of 160
		// gives 219.6.
		double pre = CanUtil.extractBits(b95, 0, 8) * 1.3725;
		Log.d("CanBus.CanTestActivity", pre + "");
		tirePressures.append(pre).append("/");
		pre = CanUtil.extractBits(b95, 8, 8) * 1.3725;
		Log.d("CanBus.CanTestActivity", pre + "");
		tirePressures.append(pre).append("/");
		pre = CanUtil.extractBits(b95, 32, 8) * 1.3725;
		Log.d("CanBus.CanTestActivity", pre + "");
		tirePressures.append(pre).append("/");
		pre = CanUtil.extractBits(b95, 40, 8) * 1.3725;
		Log.d("CanBus.CanTestActivity", pre + "");
		tirePressures.append(pre).append("");
		tireView.setText(tirePressures.toString());

		StringBuilder doors = new StringBuilder();

		// bEHistoryFLDoorOpen
		int door = CanUtil.extractBits(frameData.get(0x319), 13, 1);
		// Reads single bits 13 and 14 of the same frame and appends one text per bit, built by
		// doorStateText.
		doors.append("").append(doorStateText(door));
		// bEHistoryFRDoorOpen
		door = CanUtil.extractBits(frameData.get(0x319), 14, 1);
		doors.append("").append(doorStateText(door));
		Log.d("CanBus.CanTestActivity", "" + doors);
		doorView.setText(doors.toString());

		int steer = CanUtil.extractBits(frameData.get(0x125), 0, 16);
		// The cast reads the 16 bits as two's complement: a raw value of 0xFFF6 (65526) becomes
		// -10, and a missing frame stays -1.
		short signedSteer = (short) steer;
		Log.d("CanBus.CanTestActivity", steer + "");
		Log.d("CanBus.CanTestActivity", signedSteer + "");
		steerView.setText(signedSteer + "");
		/** 排放控制 */
		int status = CanUtil.extractBits(frameData.get(0x221), 48, 4);
		Log.d("CanBus.CanTestActivity", status + "");
		statusView.setText(((status == 0) ? ("") : (status == 8) ? ("")
				: status + ""));

		// Two 2-bit fields from the same frame, at bits 60 and 4, each turned into text by
		// engineStateText.
		int engineState = CanUtil.extractBits(frameData.get(0x295), 60, 2);
		Log.d("CanBus.CanTestActivity", engineState + "");
		StringBuilder engStates = new StringBuilder();
		engStates.append("").append("").append(engineStateText(engineState));
		engineState = CanUtil.extractBits(frameData.get(0x295), 4, 2);
		Log.d("CanBus.CanTestActivity", engineState + "");
		engStates.append("").append(engineStateText(engineState));
		((TextView) findViewById(R.id.engine_state_text))// 显示引擎状态
				.setText(engStates.toString());

		int fuelQua = CanUtil.extractBits(frameData.get(0x271), 0, 16);
		// The shift doubles the raw value, so 50000 becomes 100000 and shows as 0.1 after the
		// division by 1000000.0.
		fuelQua = fuelQua << 1;
		Log.d("CanBus.CanTestActivity", "getData: 耗油量0x271 " + fuelQua + "");
		fuelView.setText(fuelQua / 1000000.0 + "");
		// ======================================漏油==============================================

		int leak = CanUtil.extractBits(frameData.get(0x27F), 32, 8);
		Log.d("CanBus.CanTestActivity", leak + "");
		fuelView.append("/" + leak);
	}

	/** 门状态：关闭/打开 */
	private static String doorStateText(int door) {
		// Any value other than 1, including the -1 for a missing frame, gives "OFF".
		return ((door == 1) ? "" : "OFF");
	}

	/** 发动机状态： */
	private static String engineStateText(int engineState) {
		String stateText = "";
		// Covers the four values a 2-bit field can hold; a -1 from a missing frame reaches the
		// default and gives "unknown".
		switch (engineState) {
		case 0:
			stateText = "OFF";
			break;
		case 1:
			stateText = "";
			break;
		case 2:
			stateText = "";
			break;
		case 3:
			stateText = "Crank";
			break;
		default:
			stateText = "unknown";
		}
		return stateText;
	}

}
