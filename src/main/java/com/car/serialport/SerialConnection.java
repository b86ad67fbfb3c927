/*
 * Owns one serial port and a reader thread. open creates the SerialPort from the stored path and
 * baud rate, takes its streams and starts the thread, which hands each read to the listener set
 * beforehand. write sends bytes on the same port from the caller's thread.
 */
package com.car.serialport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialConnection {

	private InputStream inputStream;// 输入流
	private OutputStream outputStream;// 输出流
	private int baudRate = 115200;// 波特率
	private SerialPort port;
	private ReadThread readThread;
	private String devicePath;
	private DataListener listener = null;// 数据监听

	// 结束线程标记
	private boolean stopped = false;

	public interface DataListener {
		void onDataReceived(byte[] data, int length);
	}

	public SerialConnection(String path, int baudRate) {
		this.devicePath = path;
		this.baudRate = baudRate;
	}

	public final void setListener(DataListener listener) {
		this.listener = listener;
	}

	public final void open() {
		try {
			File targetFile = new File(devicePath);
			// A failure here, such as an unreadable device, is only printed. After a first open
			// the streams then stay null, no reader starts, and write returns false.
			port = new SerialPort(targetFile, baudRate, 0);// 打开串口
			outputStream = port.getOutputStream();// 获取输出流
			inputStream = port.getInputStream();// 获取输入流
			readThread = new ReadThread();// 串口数据接收线程
			// The read loop continues while stopped is false, so it is reset before the thread
			// starts.
			stopped = false;
			readThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	final class ReadThread extends Thread {
		@Override
		public void run() {
			super.run();

			while (!stopped && !isInterrupted()) {
				try {
					if (inputStream == null) {
						return;
					}
					// 接收数据
					byte[] buffer = new byte[512];
					int size = inputStream.read(buffer);
					if (size > 0) {
						if (listener != null) {
							// 回调处理
							listener.onDataReceived(buffer, size);
						}
					}
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}
		}
	}

	public final boolean write(byte[] data) {

		String endStr = "";
		byte[] endData = endStr.getBytes();
		// data must be non-null. The result is false when open produced no output stream or the
		// write throws.
		byte[] temp = new byte[data.length + endData.length];
		System.arraycopy(data, 0, temp, 0, data.length);
		System.arraycopy(endData, 0, temp, data.length, endData.length);

		boolean result = true;
		try {
			if (outputStream != null) {
				outputStream.write(temp);
			} else {
				result = false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

}
