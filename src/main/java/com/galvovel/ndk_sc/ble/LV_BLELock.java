/*
 * Runs one BLE door-open session through a single BleDoorLock, whose fields are the shared state
 * for scanning, connecting and sending packets. init must run first to supply an application
 * context, a Bluetooth manager and adapter, and the LV_BleCallback that receives results. OpenDoor
 * loads the key ID, lock MAC and payload into the BleDoorLock before it starts a GATT connection.
 * Most instance methods are synchronized, and init, startScan and OpenDoor also lock myBLE.
 */
package com.galvovel.ndk_sc.ble;

import app.doorkey.DoorKeyUtils;
import app.ble.callback.BleDoorLock;
import app.ble.callback.LeScanner;
import app.ble.listener.GattCallback;
import app.ble.state.BleProcessState;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.galvovel.ndk_sc.LV_PhoneKey;
import com.galvovel.ndk_sc.base.LV_BluetoothLeDevice;

public class LV_BLELock {
	private static final String TAG = "LV_BLELock";
	private BleDoorLock myBLE = new BleDoorLock();
	
	public synchronized void gttClose() {
		myBLE.closeGatt();
	}
	/**
	 * 初始化蓝牙
	 * @param context
	 */
	public synchronized void init(Context context, LV_BleCallback callback) { 
		synchronized (myBLE) {
			if (context != null) {
				// Keeps the application context so the stored reference is not tied to an
				// activity; with a null context, only the callback is replaced.
				myBLE.context = context.getApplicationContext();
				myBLE.bluetoothManager = (BluetoothManager) myBLE.context.getSystemService("bluetooth");
				myBLE.bluetoothAdapter = myBLE.bluetoothManager.getAdapter();
			}
			myBLE.m_Callback = callback;
		}
	}
	/**
	 * 设置扫描超时时间
	 * @param timeout
	 */
	public void setScanTimeout(int timeout){
		// Read by the scanner on the next startScan.
		myBLE.periodScanCallback.scanTimeout = timeout;
	}
	/**
	 * 开始搜索蓝牙设备
	 */
	public synchronized void startScan() {
		synchronized (myBLE) {
			LeScanner scanner = myBLE.periodScanCallback;
			if (scanner == null) {
				throw new IllegalArgumentException("this PeriodScanCallback is Null!");
			}
			scanner.doorLock = myBLE;
			scanner.scanning = false;
			// Drops any messages still pending on the scanner's handler from earlier runs before
			// scanning starts again.
			scanner.handler.removeCallbacksAndMessages(null);
			scanner.startScan();
		}
	}
	
	/**
	 * 停止搜索蓝牙设备
	 */
	public synchronized void stopScan() {
		myBLE.stopScan();
	}

	/**
	 * Returns false for a null context, for a device without the BLE feature, or when there is no
	 * adapter, checked in that order.
	 */
	public static boolean isSupportBle(Context context) {
		return context != null
				&& context.getPackageManager().hasSystemFeature(
						"android.hardware.bluetooth_le")
				&& ((BluetoothManager) context.getSystemService(
						"bluetooth")).getAdapter() != null;
	}

	public static boolean isBleEnable(Context context) {

		// isSupportBle has already confirmed that the adapter is non-null before isEnabled is
		// called.
		if (!isSupportBle(context))
			return false;
		return ((BluetoothManager) context.getSystemService("bluetooth"))
				.getAdapter().isEnabled();
	}

	public static void enableBluetooth(Activity activity, int requestCode) {

		// The system request to turn Bluetooth on; the user's answer comes back to the activity's
		// onActivityResult with requestCode.
		Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
		activity.startActivityForResult(intent, requestCode);
	}
	
    /**
     * 连接门锁并开门
     */
	public synchronized void OpenDoor(LV_BluetoothLeDevice mDevice, LV_PhoneKey phoneKey, String emailaddr) {
		synchronized (myBLE) {
			// 正在开门时忽略本次请求
			if (myBLE.connected) {
				return;
			}
			myBLE.closeGatt();
			myBLE.m_Device = mDevice;
			myBLE.m_PhoneKey = phoneKey;
			myBLE.m_sEmailAddr = emailaddr;
			myBLE.m_bNewLevel = false;
			myBLE.m_nAckIndex = 0;
			myBLE.m_nPacketIndex = 0;
			myBLE.m_nRevCount = 0;
			// 钥匙ID取后8位十六进制，不足8位前补0
			String kid = Long.toHexString(phoneKey.getKid());
			if (kid.length() < 8) {
				for (int length = kid.length(); length < 8; length++) {
					kid = "0" + kid;
				}
			} else {
				kid = kid.substring(kid.length() - 8);
			}
			myBLE.m_arrKey = DoorKeyUtils.hexToBytes(kid);
			// 取MAC地址后4字节，倒序保存
			byte[] mac = DoorKeyUtils.hexToBytes(mDevice.getMacTempAddress());
			byte[] lockMac = myBLE.m_arrLockKey;
			lockMac[0] = mac[5];
			lockMac[1] = mac[4];
			lockMac[2] = mac[3];
			lockMac[3] = mac[2];
			byte[] keyContent = DoorKeyUtils.hexToBytes(phoneKey.getKeyContent());
			myBLE.m_arrPayload = keyContent;
			// 钥匙内容按每包19字节分包
			if (keyContent.length % 19 == 0) {
				myBLE.m_nAckIndex = keyContent.length / 19;
			} else {
				myBLE.m_nAckIndex = keyContent.length / 19 + 1;
			}
			DoorKeyUtils.bytesToHex(myBLE.m_Device.getScanRecord());
			myBLE.m_nPacketIndex++;
			BluetoothDevice device = myBLE.m_Device.getDevice();
			GattCallback connectCallback = myBLE.connectCallback;
			synchronized (myBLE) {
				if (device == null || connectCallback == null) {
					throw new IllegalArgumentException("this BluetoothDevice or IConnectCallback is Null!");
				}
				// Marked as running only once nothing above can throw, so a failed request blocks
				// no later one.
				myBLE.connected = true;
				Handler handler = myBLE.callbackHandler;
				if (handler != null) {
					// 连接超时消息
					Message message = handler.obtainMessage(6, connectCallback);
					myBLE.callbackHandler.sendMessageDelayed(message, myBLE.connectTimeout);
					myBLE.connectCallback = connectCallback;
				}
				myBLE.connectState = BleProcessState.CONNECT_PROCESS;
				device.connectGatt(myBLE.context, false, myBLE.gattCallback);
			}
		}
	}
}
