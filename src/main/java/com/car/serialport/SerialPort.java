/*
 * Opens a serial device through a native library and exposes it as Java streams. The static block
 * loads the library when the class is loaded. The constructor checks access, gets a FileDescriptor
 * from the native open and wraps it, so the input and output streams share one descriptor.
 */
package com.car.serialport;

import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
	private static final String TAG = "SerialPort";

	private FileDescriptor mFd;
	private FileInputStream mFileInputStream;
	private FileOutputStream mFileOutputStream;

	/**
	 * 串口打开
	 * 
	 * @param device
	 *            串口文件
	 * @param baudrate
	 *            波特率
	 * @param flags
	 *            未使用，始终以0打开
	 * @throws IOException
	 */
	public SerialPort(File device, int baudrate, int flags) throws IOException {
		// A device that lacks either read or write permission fails early with an IOException,
		// before any native call.
		if (!device.canRead() || !device.canWrite()) {
			throw new IOException();
		}

		mFd = open(device.getAbsolutePath(), baudrate, 0);
		if (mFd == null) {
			Log.e(TAG, "native open returns null");
			throw new IOException();
		}
		mFileInputStream = new FileInputStream(mFd);
		mFileOutputStream = new FileOutputStream(mFd);
	}

	/**
	 * getInputStream
	 * 
	 * @return 获取InputStream
	 */
	public final InputStream getInputStream() {
		return mFileInputStream;
	}

	/**
	 * getOutputStream
	 * 
	 * @return 获取OutputStream
	 */
	public final OutputStream getOutputStream() {
		return mFileOutputStream;
	}
	static {
		// 加载库
		try {
			System.loadLibrary("serial_port");
			Log.d(TAG, "load serial_port library ok");
		} catch (Throwable e) {
			// A load failure is only logged. The first native open then throws
			// UnsatisfiedLinkError, an Error that the constructor does not turn into an
			// IOException.
			Log.e(TAG, "can't load serial_port library: " + e.toString());
		}
	}
	// JNI
	private static native FileDescriptor open(String path, int baudrate, int flags);

}
