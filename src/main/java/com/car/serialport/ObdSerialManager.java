/*
 * Reads frames from a serial port and keeps the value of one field for later lookup. The listener
 * runs on the connection's reader thread and accepts only frames longer than 44 bytes that start
 * with 0x7e 0x02 0x00. It walks the fields from offset 41, each a one-byte id, a one-byte length
 * and the value, and stores the value of the 0xEA field in the static responseData. getA1Data then
 * scans that stored value for a 0x04 entry. It returns 0 until such a frame has arrived.
 */
package com.car.serialport;

import android.content.Context;
import android.util.Log;

import com.car.jt808service.service.VendorConfig;
import com.car.log.Logger;

import java.util.Locale;

import pririmex.cn.live.LiveUrlManager;

public class ObdSerialManager {

	private static volatile ObdSerialManager instance;

	// 串口相关变量
	private SerialConnection connection;
	private String devicePath = "/dev/ttyS2";
	private int baudRate = 115200;

	// 串口数据接收事件
	private SerialConnection.DataListener dataListener = new SerialConnection.DataListener() {
		@Override
		public void onDataReceived(byte[] buffer, int size) {
			byte[] data = new byte[size];
			System.arraycopy(buffer, 0, data, 0, size);
			Logger.error("jt808_OBDSerialManager", "usart onDataReceive: " + LiveUrlManager.toHexDump(data) + "--size=" + size);
			if (data == null || data.length <= 44 || data[0] != 0x7e || data[1] != 0x2 || data[2] != 0x0) {
				return;
			}

			// Fields must end before the last two bytes of the frame. Example: in a 50-byte frame,
			// id at 41 and length 3 at 42 pass the check (42+3 < 48), the value is bytes 43 to 45,
			// and the next id is read at 46.
			for (int i = 41; i < data.length - 2;) {
				int id = data[i++] & 0xFF;// 字段ID
				int dataLength = data[i] & 0xff;// 数据长度
				Log.i("jt808_OBDSerialManager", "doHandlerProtocol: " + String.format(Locale.getDefault(), "id=%#x, len=%#x", id, dataLength));
				// On a length that runs too far the rest of the frame is dropped, and any earlier
				// responseData stays in place.
				if (i + dataLength >= data.length - 2) {
					Log.w("jt808_OBDSerialManager", "doHandlerProtocol: data len error! " + (i + dataLength) + ">=" + (data.length - 2));
					return;
				}
				i++;
				if (id == 0xEA) {
					byte[] value = new byte[dataLength];
					System.arraycopy(data, i, value, 0, dataLength);
					// Only the first 0xEA field of a frame is kept, and a new array replaces the
					// previous one.
					responseData = value;
					Log.i("jt808_OBDSerialManager", "doHandlerProtocol: " + LiveUrlManager.toHexDump(responseData));
					return;
				}
				i += dataLength;
			}
		}
	};

	private ObdSerialManager() {
	}

	public static ObdSerialManager getInstance() {
		if (instance == null) {
			synchronized (ObdSerialManager.class) {
				if (instance == null) {
					instance = new ObdSerialManager();
				}
			}
		}
		return instance;
	}

	public final void start(Context context) {
		// 1.1判断用户启动的配置文件中是否有配置项存在
		if (VendorConfig.props != null) {
			devicePath = VendorConfig.props.getProperty("uartpath", "/dev/ttyS2");
			baudRate = Integer.parseInt(VendorConfig.props.getProperty("baudrate", "115200"));
			Logger.error("jt808_OBDSerialManager", "usart create: " + devicePath + "--mBaudRate=" + baudRate);
		}
		// 1.2 创建串口连接
		connection = new SerialConnection(devicePath, baudRate);

		// 1.3给引用设置数据监听事件
		connection.setListener(dataListener);

		// 1.4打开串口
		connection.open();
	}

	public static volatile byte[] responseData;

	public static long getA1Data() {
		long value = 0;
		if (responseData != null) {
			// Entries inside the stored value use a two-byte big-endian id and a one-byte length,
			// so the loop needs at least three bytes left for a header. A 0x04 entry with any
			// other length is skipped like any other entry.
			for (int i = 0; i + 2 < responseData.length; ) {
				int id = ((responseData[i++] & 0xFF) << 8) + ((responseData[i++] & 0xff));
				int length = responseData[i++] & 0xff;
				Log.d("jt808_OBDSerialManager", "getA1Data: find id:" + id + ", len:" + length);

				// 字段0x04、长度5：跳过首字节，取后4字节组成数值
				if (id == 0x04 && length == 0x05 && i + length <= responseData.length) {
					// Example: value 00 01 02 03 04 gives 0x01020304 = 16909060, unsigned.
					value = ((long) (responseData[i + 1] & 0xff) << 24) + ((responseData[i + 2] & 0xff) << 16) + ((responseData[i + 3] & 0xff) << 8) + ((responseData[i + 4] & 0xff));
					Log.d("jt808_OBDSerialManager", "getA1Data: get 0x04:" + value);
					break;
				}
				i += length;
			}
		}
		return value;
	}

}
