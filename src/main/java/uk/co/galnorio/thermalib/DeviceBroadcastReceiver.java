/*
 * Turns local broadcasts carrying the library's event actions into calls on one client callbacks
 * object. onReceive sorts each intent by its action and by whether it carries a device address.
 * Deletions go to handleDeviceDeleted. Addressed events are resolved to a Device through the
 * ThermaLib instance and passed to dispatchDeviceEvent. Unaddressed scan results go to
 * handleScanComplete, and service-request results are handled inline. Extras are read with the
 * same keys the sending side uses, so a key renamed on one side must be renamed on the other, and
 * missing extras fall back to defaults rather than failing.
 */
package uk.co.galnorio.thermalib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * A LocalBroadcastReceiver derivative that we use to handle all our notifications to client code.
 * Each callback function simply takes optional extras from the Intent and forwards them to the
 * client's ClientCallback methods.
 */
class DeviceBroadcastReceiver extends BroadcastReceiver
{
	/**
	 * Receives every forwarded event; set once at construction and not reassigned by this class.
	 */
	private ThermaLib.ClientCallbacks callbacks;
	/**
	 * Log tag used for the error and debug messages written by this receiver.
	 */
	private final String tag;
	
	DeviceBroadcastReceiver(ThermaLib.ClientCallbacks clientCallbacks, String tag) {
		callbacks = clientCallbacks;
		this.tag = tag;
	}
			
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		
		String addr = intent.getStringExtra("uk.co.galnorio.thermalib.daddr");
		// Deletion is checked before the address test, so it is reported even though its intent
		// may carry an address, and no Device lookup is attempted for it.
		if (action.equals("uk.co.galnorio.thermalib.ddel"))
			handleDeviceDeleted(intent);
		else if (addr != null) {
			Device device = ThermaLib.instance(context).getDeviceWithIdentifier(addr);
			// An unknown address is only logged and still passed on; dispatchDeviceEvent then
			// drops the event because the device is null.
			if (device == null)
				Log.e(tag, String.format("Received broadcast for unknown device: %s", addr));
			dispatchDeviceEvent(device, intent);
		}
		else if (action.equals("uk.co.galnorio.thermalib.dscncmplt"))
			handleScanComplete(intent);
		else if (action.equals("uk.co.galnorio.thermalib.svrqcmpl")) {
			// Defaults to -1 when the intent has no service type; requestOk defaults to false, so
			// a missing flag counts as a failure and is logged.
			int serviceType = intent.getIntExtra("uk.co.galnorio.thermalib.dtrntyp",-1);
			boolean requestOk = intent.getBooleanExtra("uk.co.galnorio.thermalib.rqok",false);
			String requestFailMessage = intent.getStringExtra("uk.co.galnorio.thermalib.rqfailmsg");
			String appKey = intent.getStringExtra("uk.co.galnorio.thermalib.apky");
			if (!requestOk)
				Log.e(tag, String.format("Service request failed, service %d, error: %s", serviceType, requestFailMessage));
			callbacks.onRequestServiceComplete(serviceType,requestOk,requestFailMessage,appKey);
		}
	}

	private void handleDeviceDeleted(Intent intent) {
		String deviceAddress = intent.getStringExtra("uk.co.galnorio.thermalib.daddr");
		// -100 is passed to the client when the intent carries no transport type.
		int transportType = intent.getIntExtra("uk.co.galnorio.thermalib.dtrntyp", -100);
		callbacks.onDeviceDeleted(deviceAddress, transportType);
	}

	private void dispatchDeviceEvent(Device device, Intent intent) {
		if (device != null) {
			String broadcast = intent.getAction();
			// Falls back to the receive time when the sender added no timestamp.
			long timestamp = intent.getLongExtra("uk.co.galnorio.thermalib.tmstmp", System.currentTimeMillis());
			// For connection changes, the state is read from the device when the broadcast
			// arrives, not from the intent, so if it changed again in between, the client sees the
			// newer state.
			if (broadcast.equals("uk.co.galnorio.thermalib.dnew"))
				callbacks.onNewDevice(device, timestamp);
			else if (broadcast.equals("uk.co.galnorio.thermalib.dcnxchng"))
				callbacks.onDeviceConnectionStateChanged(device,device.getConnectionState(),timestamp);
			else if (broadcast.equals("uk.co.galnorio.thermalib.dmsg")) {
				final String message = intent.getStringExtra("uk.co.galnorio.thermalib.dmsgcontent");
				callbacks.onMessage(device,message,timestamp);
			}
			else if (broadcast.equals("uk.co.galnorio.thermalib.dupd"))
				callbacks.onDeviceUpdated(device,timestamp);
			else if (broadcast.equals("uk.co.galnorio.thermalib.drfrcmplt")) {
				boolean userRequested = intent.getBooleanExtra("uk.co.galnorio.thermalib.usrref", false);
				callbacks.onRefreshComplete(device,userRequested,timestamp);
			}
			else if (broadcast.equals("uk.co.galnorio.thermalib.drdy"))
				callbacks.onDeviceReady(device,timestamp);
			else if (broadcast.equals("uk.co.galnorio.thermalib.dscncmplt"))
				callbacks.onScanComplete(
						intent.getIntExtra("uk.co.galnorio.thermalib.dscnerrnum", 0),
						intent.getIntExtra("uk.co.galnorio.thermalib.dcount", 0));
			else if (broadcast.equals("uk.co.galnorio.thermalib.dnot")) {
				callbacks.onDeviceNotificationReceived(device,
						intent.getIntExtra("uk.co.galnorio.thermalib.dnotid", 0),
						intent.getByteArrayExtra("uk.co.galnorio.thermalib.dnotpyld"),
						timestamp);
			}
			else if (broadcast.equals("uk.co.galnorio.thermalib.drssi")) {
				// Unlike most events, no timestamp is forwarded here; a missing value becomes
				// Device.RSSI_UNAVAIL.
				callbacks.onRssiUpdated(device,
						intent.getIntExtra("uk.co.galnorio.thermalib.drssival", Device.RSSI_UNAVAIL));
			}
			else if (broadcast.equals("uk.co.galnorio.thermalib.dbat")) {
				callbacks.onBatteryLevelReceived(device,
						intent.getIntExtra("uk.co.galnorio.thermalib.dbatlev", 0), timestamp);
			}
			else if (broadcast.equals("uk.co.galnorio.thermalib.unxdscn")) {
				String sysmsg = intent.getStringExtra("uk.co.galnorio.thermalib.sysmsg");
				ThermaLib.ClientCallbacks.DeviceDisconnectionReason reason =
						(ThermaLib.ClientCallbacks.DeviceDisconnectionReason)
								intent.getSerializableExtra("uk.co.galnorio.thermalib.ddr");
				// Both the short and the detailed variant of the unexpected-disconnection callback
				// are invoked, short first; sysmsg and reason are null if the sender omitted them.
				callbacks.onUnexpectedDeviceDisconnection(device, timestamp);
				callbacks.onUnexpectedDeviceDisconnection(device, sysmsg, reason, timestamp);
			}
			else if (broadcast.equals("uk.co.galnorio.thermalib.dvrqaccmpl")) {
				boolean requestOk = intent.getBooleanExtra("uk.co.galnorio.thermalib.rqok",false);
                String requestFailMessage = intent.getStringExtra("uk.co.galnorio.thermalib.rqfailmsg");
				callbacks.onDeviceAccessRequestComplete(device,requestOk,requestFailMessage);
			}
			else if (broadcast.equals("uk.co.galnorio.thermalib.dvrvaccmpl")) {
				boolean requestOk = intent.getBooleanExtra("uk.co.galnorio.thermalib.rqok",false);
				String requestFailMessage = intent.getStringExtra("uk.co.galnorio.thermalib.rqfailmsg");
				callbacks.onDeviceRevokeRequestComplete(device,requestOk,requestFailMessage);
			}
			else if (broadcast.equals("uk.co.galnorio.thermalib.remotesc")) {
				callbacks.onRemoteSettingsReceived(device);
			}
			else if (broadcast.equals("uk.co.galnorio.thermalib.cacheup")) {
				// The sensor index defaults to 0; for an AbstractDevice an out-of-range index
				// yields a null sensor, which is forwarded unchanged.
				Sensor sensor = device.getSensor(intent.getIntExtra("uk.co.galnorio.thermalib.sensindex", 0));
				byte updateType = intent.getByteExtra("uk.co.galnorio.thermalib.uptype", (byte) 0);
				int updateCount = intent.getIntExtra("uk.co.galnorio.thermalib.upcount", 0);
				// Reading-cache events reach only clients that also implement
				// ClientCallbacks_ReadingHistory; for other clients they are silently ignored.
				if (callbacks instanceof ThermaLib.ClientCallbacks_ReadingHistory) {
					((ThermaLib.ClientCallbacks_ReadingHistory)callbacks).onReadingCacheUpdated(sensor, updateType, updateCount);
				}
			}
			else if (broadcast.equals("uk.co.galnorio.thermalib.cachefull")) {
				// loaded full history of device - expose whole reading history
				if (callbacks instanceof ThermaLib.ClientCallbacks_ReadingHistory) {
					((ThermaLib.ClientCallbacks_ReadingHistory)callbacks).onFullHistoryUpdated(device, ((AbstractDevice)device).getReadingHistory());
				}
			}
			else
				Log.d(tag, "Unrecognised broadcast ignored: action="+broadcast);
		}
	}
	
	private void handleScanComplete(Intent intent) {
		// There are two similar variants of onScanComplete() client callback. Call them both.
		ThermaLib.ScanResult scanResult = (ThermaLib.ScanResult)intent.getSerializableExtra("uk.co.galnorio.thermalib.dscnerrnum");
		// Any result other than SUCCESS, including a missing extra, maps to -1; for example,
		// SUCCESS with 3 devices found becomes onScanComplete(0, 3).
		callbacks.onScanComplete(scanResult == ThermaLib.ScanResult.SUCCESS ? 0 :-1,  // honour old-style error num of 0 for success
				intent.getIntExtra("uk.co.galnorio.thermalib.dcount", 0));

		// The newer variant receives the transport type (0 if absent), the ScanResult itself, the
		// same device count and an optional message.
		callbacks.onScanComplete(
				intent.getIntExtra("uk.co.galnorio.thermalib.dtrntyp", 0),
				scanResult,
				intent.getIntExtra("uk.co.galnorio.thermalib.dcount", 0),
                intent.getStringExtra("uk.co.galnorio.thermalib.dmsg"));
	}
}
