package com.car.canbus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CanBus {
	private int handle;
	private String deviceName;
	private List<FrameListener> listeners;
	private String tag = "jt808.CanBus.";
	private CanFrame callbackFrame = new CanFrame(0, 0);
	private Handler handler = new Handler(Looper.getMainLooper());

	public CanBus(Context c, String deviceName) {
		if (!libraryLoaded) {
			try {
				System.loadLibrary("canbus");
				libraryLoaded = true;
				Log.d("jt808.CanBus.", "load canbus library ok");
			} catch (Throwable e) {
				Log.e("jt808.CanBus.",
						"can't load canbus library: " + e.toString());
			}
		}
		this.deviceName = deviceName;
		tag = "jt808.CanBus." + deviceName;
		listeners = new CopyOnWriteArrayList<CanBus.FrameListener>();
		Log.d(tag, "new CanBus");
	}

	/**
	 * 检查 can0 是否存在
	 * 
	 */
	public static boolean isCan0Present() {
		boolean present = false;
		try {
			present = new File("/sys/class/net/can0").exists();
		} catch (Exception e) {
			// nop
		}
		return present;
	}

	/**
	 * open the device by its name, ie, "can0", with bitrate 500000
	 */
	public final synchronized boolean openDevice() {
		try {
			handle = open(deviceName, 500000, 1);
		} catch (Exception e) {
			Log.e(tag, "open: " + e);
			return false;
		}
		return handle > 0;
	}

	/** close device */
	public final synchronized void closeDevice() {
		if (handle > 0) {
			close(handle);
			handle = 0;
		}
	}

	/**
	 * set filters to device, return -1 if the device is not opened
	 */
	public final synchronized int setFilters(CanFilter[] filters) {
		if (handle > 0) {
			return filter(handle, filters);
		}
		return -1;
	}

	/** send frame, a return value <= 0 means error */
	public final int sendFrame(CanFrame frame) {
		if (handle <= 0) {
			logError(frame, -1, deviceName + " is not opened");
			return -1;
		}
		int ret;
		synchronized (this) {
			ret = write(handle, frame);
		}
		if (ret <= 0) {
			logError(frame, ret, "send frame error");
		}
		return ret;
	}

	private void logError(CanFrame frame, int error, String msg) {
		Log.d(tag, "onError: " + frame + ", " + error + "," + msg);

	}

	/**
	 * add frame listener, the native callback is set when the first listener
	 * is added
	 */
	public final void addListener(final FrameListener l) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listeners.add(l);

				if (listeners.size() == 1) {
					setCallback(handle, CanBus.this, callbackFrame);
				}
			}
		});
	}

	/**
	 * remove frame listener, the native callback is cleared when no listener
	 * is left
	 */
	public final void removeListener(final FrameListener l) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listeners.remove(l);
				if (listeners.size() == 0) {
					setCallback(handle, null, null);
				}
			}
		});
	}

	/**
	 * called by the native library with each frame received; the frame is
	 * reused by the native side, so every listener gets a copy
	 */
	public void onFrameReceived(CanFrame frame) {
		CanFrame copy = frame.copy();
		for (FrameListener l : listeners) {
			l.onFrame(copy);
		}
	}

	/**
	 * Interface for receiving CAN frames.
	 */
	public interface FrameListener {
		void onFrame(CanFrame frame);
	}

	private static boolean libraryLoaded = false;

	/** natives */
	private static native int open(String device, int bitrate, int samplePos);

	private static native int close(int handle);

	private static native int filter(int handle, CanFilter[] filters);

	private static native int write(int handle, CanFrame frame);

	private static native int setCallback(int handle, CanBus bus,
			CanFrame frame);

	/**
	 * read frames by specified identifiers
	 * 
	 * @param ids
	 *            identifiers
	 * @return frame list
	 */
	private static native CanFrame[] getLastFrame(int handle, int[] ids);

	/**
	 * 读取指定CAN ID的最后一帧数据
	 */
	public final CanFrame[] getLastFrames(int[] ids) {

		return getLastFrame(handle, ids);
	}

}
