/*
 * Reference-counted wrapper around a partial wake lock that also releases itself after a timeout.
 * setHeld(true) acquires the lock on the first hold and arms message 100 on a handler bound to the
 * main looper; a later hold restarts that timer. setHeld(false) releases the lock once the count
 * reaches zero. If the timer fires first, forceRelease releases the lock and zeroes the count
 * regardless of how many holders remain. All count and lock changes are synchronized on the wake
 * lock object.
 */
package com.car.log;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import java.util.concurrent.TimeUnit;

public final class TimedWakeLock {
	private static String TAG = "jt808_MyWakeLock";
	private PowerManager.WakeLock wakeLock;
	/**
	 * Five minutes by default, but the constructor always replaces it with its argument.
	 */
	private long timeoutMillis = TimeUnit.MINUTES.toMillis(5L);
	/**
	 * When SystemProps reports 1 for "debug.wakelock", each hold change also logs the caller's
	 * stack trace and the current count.
	 */
	private boolean debugEnabled = SystemProps.get("debug.wakelock", 0) == 1;
	/**
	 * Number of setHeld(true) calls not yet matched by a release, reset to zero on forced release.
	 */
	private int refCount;
	private TimedWakeLock.TimeoutHandler timeoutHandler;

	public TimedWakeLock(Context context, long millis, String tag) {
		this.timeoutHandler = new TimedWakeLock.TimeoutHandler(context.getMainLooper());
		// A partial wake lock keeps the CPU running while the screen may turn off.
		this.wakeLock = ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
		this.refCount = 0;
		this.timeoutMillis = millis;
		TAG += "_" + tag;
		Log.d(TAG, "MyWakeLock: create");
	}

	public final void forceRelease() {
		Log.d(TAG, "forceWakeLockReleased: ");
		synchronized(this.wakeLock) {
			if(this.wakeLock.isHeld()) {
				this.wakeLock.release();
				this.refCount = 0;
				this.timeoutHandler.removeMessages(100);
			}
		}
	}

	public final void setTimeout(long timeout) {
		Log.d(TAG, "setTimeOut: timeout=" + timeout);
		if(this.debugEnabled) {
			Log.d(TAG, Log.getStackTraceString(new Throwable()));
		}

		synchronized(this.wakeLock) {
			this.timeoutMillis = timeout;
			// The timer is rescheduled only while one is pending, so the new timeout applies to
			// the current hold; otherwise it takes effect on the next acquire.
			if(this.timeoutHandler.hasMessages(100)) {
				this.timeoutHandler.removeMessages(100);
				this.timeoutHandler.sendEmptyMessageDelayed(100, this.timeoutMillis);
			}

		}
	}

	public final void keepAwake(boolean wake, String tag) {
		Log.d(TAG, "keepAwake: wake=" + wake + ", tag=" + tag);
		this.setHeld(wake);
	}

	public final void setHeld(boolean acquire) {
		if(this.debugEnabled) {
			Log.d(TAG, Log.getStackTraceString(new Throwable()));
		}

		synchronized(this.wakeLock) {
			if(acquire) {
				// For example, the first hold acquires the lock and arms the timer with the count
				// going to 1, and a second hold only restarts the timer with the count going to 2.
				if(this.refCount == 0) {
					if(!this.wakeLock.isHeld()) {
						this.wakeLock.acquire();
						this.timeoutHandler.sendEmptyMessageDelayed(100, this.timeoutMillis);
					}
				} else {
					this.timeoutHandler.removeMessages(100);
					this.timeoutHandler.sendEmptyMessageDelayed(100, this.timeoutMillis);
				}

				++this.refCount;
				if(this.debugEnabled) {
					Log.d(TAG, "mWakeLockRef=" + this.refCount + "timer work?" + this.timeoutHandler.hasMessages(100));
				}
			} else {
				--this.refCount;
				// Clamped at zero so that extra releases never leave a negative count.
				if(this.refCount <= 0) {
					this.refCount = 0;
					if(this.wakeLock.isHeld()) {
						this.wakeLock.release();
						this.timeoutHandler.removeMessages(100);
					}
				}

				if(this.debugEnabled) {
					Log.d(TAG, "mWakeLockRef=" + this.refCount + "timer work?" + this.timeoutHandler.hasMessages(100));
				}
			}

		}
	}

	final class TimeoutHandler extends Handler {
		private TimedWakeLock outer;

		public TimeoutHandler(Looper looper) {
			super(looper);
			this.outer = TimedWakeLock.this;
		}

		@Override
		public final void handleMessage(Message message) {
			// Only message 100, the timeout, forces a release.
			if(message.what == 100) {
				this.outer.forceRelease();
			}

		}
	}
}
