/*
 * Implements the library's client callbacks by turning most events into readable text and passing
 * it to one of two protected inform overloads, with or without the event timestamp. Remote
 * settings go straight to the Android log instead. The access, service and revoke completions have
 * empty bodies. makeLogString offers a serial-number prefix for messages tied to a device.
 */
package uk.co.galnorio.thermalib;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Arrays;

public class LoggingClientCallbacks implements ThermaLib.ClientCallbacks {

	private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	@Override
	public void onNewDevice(Device device, long millis) {
		// The device is described in the text itself, so null is passed as the device argument.
		inform(null, String.format("Device detected: %s", device.toString()), millis);
	}

	@Override
	public void onDeviceDeleted(String address, int transport) {
		inform(null, String.format("Device deleted: address=%s, transportType=%d", address, transport));
	}

	@Override
	public void onDeviceConnectionStateChanged(Device device,
			Device.ConnectionState newState, long millis) {
		inform(device, String.format("Device connection state changed to %s", newState.toString()));
	}

	@Override
	public void onBatteryLevelReceived(Device device, final int level, long millis) {
		inform(device, "Battery level received: level is " + level + " percent", millis);
	}
	
	@Override
	public void onDeviceUpdated(Device device, long timestamp){
		inform(device, "Update received.", timestamp);
	}

	@Override
	public void onRefreshComplete(Device device, boolean success, long timestamp) {
		inform(device, "Refresh complete", timestamp);
	}

	@Override
	public void onScanComplete(int code, int devices) {
		inform(null, String.format("Scan completion received: number of devices %d. Code: %d", devices, code));
	}
	
	@Override
	public void onScanComplete(int transportType, ThermaLib.ScanResult result, int deviceCount, String errorDetail){
		// The text carries the transport's name and the completion's description, not their raw
		// codes.
		inform(null, String.format("Scan completion received from transport %s: "+
									"number of devices %d. Completion: %s", 
									DeviceLog.transportName(transportType), 
									deviceCount,
									result.getDesc()));
	}


	@Override
	public void onMessage(Device device, String message, long timestamp) {
		inform(device, String.format("Message received: %s", message), timestamp);
	}

	@Override
	public void onDeviceReady(Device device, long timestamp) {
		// This uses the overload without a timestamp, so the timestamp is not forwarded.
		inform(device, "Device became ready");
	}

	@Override
	public void onDeviceNotificationReceived(Device device, int notificationType, byte[] payload, long timestamp) {
		// %02x prints the notification type as two hex digits, e.g. 8 gives "08" and 10 gives
		// "0a". Arrays.toString gives "null" for a null payload.
		inform(device, String.format("Notification received: id=%02x, payload=%s", notificationType, Arrays.toString(payload)), timestamp);
	}

	@Override
	public void onRssiUpdated(Device device, int newRssi) {
		inform(device, String.format("RSSI updated: new value %d", newRssi));
		
	}

	
	@Override
	public void onUnexpectedDeviceDisconnection(Device device, String message, DeviceDisconnectionReason reason, long timestamp) {
		// The ": message" suffix appears only when message is non-null. With reason text R, device
		// name "Probe" and no message, this gives "Unexpected device disconnection with reason R:
		// Probe".
		inform(device,
				String.format("Unexpected device disconnection with reason %s: %s%s",
						reason.getDefaultMessage(),
						device != null? device.getDeviceName() : "<No Device Details>",
						message != null ? ": " + message : ""),
				timestamp);
	}

	@Override
	public void onUnexpectedDeviceDisconnection(Device device, long timestamp) {
		// Delegates with a null message and reason UNEXPECTED, so the text ends at the device
		// name.
		onUnexpectedDeviceDisconnection(device, null, DeviceDisconnectionReason.UNEXPECTED, timestamp);
	}
	
	/**
	 * With a device, the text becomes "serial:message". An older device whose serial number is
	 * null gives "null:message".
	 */
	protected String makeLogString(Device device, String message, long millis) {
		return (
				(device != null? String.format("%s:%s", device.getSerialNumber(), message): message)
		);
	}
	
	protected void inform(Device device, String string, long millis) {
	}
	
	protected void inform(Device device, String string) {
	}
	
	@Override
	public void onDeviceAccessRequestComplete(Device d, boolean success, String errorDetail) {
	}

	@Override
	public void onRequestServiceComplete(int requestCount, boolean success, String errorDetail, String serviceName) {
	}

	@Override
	public void onRemoteSettingsReceived(Device device) {
		// getDeviceName is called on device directly, so this callback needs a non-null device.
		Log.i("ClientCallbackBase", String.format("Remote settings received for %s", device.getDeviceName()));
	}

	@Override
	public void onDeviceRevokeRequestComplete(Device device, boolean success, String errorDetail) {
		
	}
	
}
