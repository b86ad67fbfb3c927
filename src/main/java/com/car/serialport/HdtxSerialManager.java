/*
 * Bridges a serial port and the JT808 link. start takes the port path and baud rate from
 * VendorConfig when it is present, opens a SerialConnection and registers the listener, whose
 * callback runs on that connection's reader thread. Each received chunk is copied, wrapped as
 * transparent data of type 0x41 and forwarded over the JT808 connection. sendData goes the other
 * way, writing bytes to the port, and does nothing until start has created the connection.
 */
package com.car.serialport;

import android.content.Context;

import com.car.jt808.message.TransparentData;
import com.car.jt808service.service.JT808;
import com.car.jt808service.service.VendorConfig;
import com.car.log.Logger;

import pririmex.cn.live.LiveUrlManager;

public class HdtxSerialManager {

	private static volatile HdtxSerialManager instance;

	// 串口相关变量
	private SerialConnection connection;
	private String devicePath = "/dev/ttyS2";
	private int baudRate = 115200;

	// 串口数据接收事件
	private SerialConnection.DataListener dataListener = new SerialConnection.DataListener() {
		@Override
		public void onDataReceived(byte[] buffer, int size) {
			// Only the first size bytes of the read buffer are valid, so exactly those are copied;
			// a 20-byte read yields a 20-byte payload.
			byte[] data = new byte[size];
			System.arraycopy(buffer, 0, data, 0, size);
			Logger.error("HDTXSerialManager", "usart onDataReceive: " + LiveUrlManager.toHexDump(data) + "--size=" + size);
			if (data != null) {
				boolean canSend = false;
				// 行车电脑透传
				TransparentData transparentData = new TransparentData();
				transparentData.type = 0x41;

				// 给数据区赋值
				if (data != null) {
					transparentData.data = new byte[data.length];
					System.arraycopy(data, 0, transparentData.data, 0, data.length);
				}
				// The chunk is sent only when a connection exists and its state is at
				// least 2; otherwise it is dropped after logging.
				if (JT808.getInstance() != null && JT808.getInstance().getConnection() != null && JT808.getInstance().getConnection().getState() >= 2) {
					canSend = true;
				}
				if (canSend) {
					JT808.getInstance().getConnection().sendTransparentData(transparentData);
				}
			}
		}
	};

	private HdtxSerialManager() {
	}

	/**
	 * Double-checked locking: the volatile field makes the constructed instance visible to threads
	 * that skip the lock.
	 */
	public static HdtxSerialManager getInstance() {
		if (instance == null) {
			synchronized (HdtxSerialManager.class) {
				if (instance == null) {
					instance = new HdtxSerialManager();
				}
			}
		}
		return instance;
	}

	public final void start(Context context) {
		// 1.1判断用户启动的配置文件中是否有配置项存在
		if (VendorConfig.props != null) {
			devicePath = VendorConfig.props.getProperty("uartpath", "/dev/ttyS2");
			// A non-numeric baudrate property makes parseInt throw NumberFormatException out of
			// start before any connection is created.
			baudRate = Integer.parseInt(VendorConfig.props.getProperty("baudrate", "115200"));
			Logger.error("HDTXSerialManager", "usart create: " + devicePath + "--mBaudRate=" + baudRate);
		}
		// 1.2 创建串口连接
		connection = new SerialConnection(devicePath, baudRate);

		// 1.3给引用设置数据监听事件
		connection.setListener(dataListener);

		// 1.4打开串口
		connection.open();
	}

	/**
	 * ·发送数据
	 */
	public final void sendData(byte[] data) {
		// Null data and a call made before start are both ignored without a log entry.
		if (data != null && connection != null) {
			Logger.error("HDTXSerialManager", "sendDataToSerial: " + LiveUrlManager.toHexDump(data));
			connection.write(data);
		}
	}

}
