/*
 * Callbacks through which the BLE lock layer reports found devices, scan timeout, connection
 * changes, service-discovery failure, and door-open results; failures carry an LV_BLEError plus an
 * int code.
 */
package com.galvovel.ndk_sc.ble;

import com.galvovel.ndk_sc.LV_KeyOpenRecord;
import com.galvovel.ndk_sc.base.LV_BluetoothLeDevice;

public interface LV_BleCallback {
	//发现设备
	public void onDeviceFound(LV_BluetoothLeDevice device);

	//扫描超时
	public void onScanTimeOut();
	
	//收到开门数据
	public void onDoorOpened(LV_BluetoothLeDevice device,LV_KeyOpenRecord openRecord);
	
	//连接到智能锁
	public void onDeviceConnected(LV_BluetoothLeDevice device);
	//断开与门锁的连接
	public void onDeviceDisconnected(LV_BluetoothLeDevice device);
	
	//服务发现失败时回调
	public void onDeviceServicesDiscoveredFailure(LV_BluetoothLeDevice device,int code);
	//开门失败
	public void onDoorOpenFail(LV_BluetoothLeDevice device,LV_BLEError errorCode,int code);
}
