/*
 * Connects the library to devices that a cloud service holds, through a CloudClient, and keeps one
 * adapter for the whole process. Scans, app-key access, device access grants and revocations, and
 * settings updates are posted to a single worker HandlerThread. Cloud calls therefore run off the
 * main thread, one at a time and in the order they were posted. Their results are posted back to
 * the main looper, where device connection states are set and delegate callbacks are made. The app
 * key passes to and from callers as Base64 text, and whether the client holds a key decides if
 * scans and device requests go ahead.
 */
package uk.co.galnorio.thermalib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Log;

import java.util.List;

/**
 * Transport adapter for devices that are reached through the cloud service.
 */
class CloudAdapter extends TransportAdapter {
	private final static String TAG = "CloudAdapter";
	
	/**
	 * Each adapter owns its own client, and most calls to it are made from the worker thread; only
	 * hasAppKey is also called on the caller's thread.
	 */
	private       CloudClient cloudClient = new CloudClientImpl();
	private       ConnectivityManager connectivityManager;
	
	private final Handler mainHandler;
	private final Handler workerHandler;
	private boolean scanning = false;
	
	private static CloudAdapter instance;
	
	/**
	 * The context and delegate from the first call build the adapter; arguments passed on later
	 * calls are ignored until release clears the instance.
	 */
	static synchronized CloudAdapter getInstance(Context context, Delegate delegate) {
		if (instance == null) {
			instance = new CloudAdapter(context, delegate);
		}
		return instance;
	}
	
	private CloudAdapter(Context context, Delegate delegate) {
		// Transport id 2 matches the value that getRealDevice passes when looking up existing
		// devices.
		super(context, ThermaLib.Transport.WS_THERMACLOUD, TAG, delegate);
		
		// Create me a thread for use by the cloud stuff
		HandlerThread workerThread = new HandlerThread("ThermaLib WiFi Device Handler ");
		// The thread is started before its looper is read, so the looper exists when the worker
		// handler is built.
		workerThread.start();
		mainHandler = new Handler(context.getMainLooper());
		workerHandler = new Handler(workerThread.getLooper());
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	@Override
	protected boolean isScanning() {
		return scanning;
	}
	
	@Override
	void beginScan() {
		// Without an app key, the failure is reported at once on the caller's thread and the flag
		// is left unset.
		if (cloudClient.hasAppKey()) {
			scanning = true;
			
			workerHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						List<CloudClient.ClientDevice> foundClientDevices = cloudClient.getDevices();
						if (foundClientDevices != null) {
							for (CloudClient.ClientDevice foundClientDevice : foundClientDevices) {
								Device realDevice = getRealDevice(foundClientDevice);
								addFoundDevice(realDevice);
							}
							// The result is posted only after every found device has been passed
							// to addFoundDevice.
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									reportScanResult(ThermaLib.ScanResult.SUCCESS);
								}
							});
						}
					} catch (CloudException exception) {
						Log.e(TAG, "Cloud Exception during scan for devices: status " + exception.getCode(), exception.getCause());
						mainHandler.post(() -> reportScanResult(ThermaLib.ScanResult.FAILURE_UNSPECIFIED));
					} finally {
						// Clears the flag whether getDevices returned a list, returned null or
						// threw.
						scanning = false;
					}
					
				}
			});
		} else {
			Log.e("Scan Error", "AppKey Not Initialized");
			reportScanResult(ThermaLib.ScanResult.FAILURE_UNSPECIFIED);
		}
	}
	
	@Override
	boolean endScan() {
		// The scan is a single posted request that runs to completion, so there is nothing to stop
		// here.
		return false;
	}
	
	/**
	 * Called after a new key is generated. Devices stay UNAVAILABLE until a scan finds them again,
	 * and getRealDevice then moves them back to DISCONNECTED.
	 */
	private void setAllDevicesUnavailable() {
		for (Device device : getTransportDevices()) {
			AbstractDevice abstractDevice = (AbstractDevice) device;
			abstractDevice.setConnectionState(Device.ConnectionState.UNAVAILABLE, System.currentTimeMillis());
		}
	}
	
	/**
	 * Ends the worker thread and drops the process-wide adapter, so the next library that asks
	 * getInstance gets an adapter of its own.
	 */
	@Override
	void release() {
		// Locks the class object, the same lock static synchronized getInstance uses. Only this
		// adapter's own entry is cleared, never one that has already replaced it.
		synchronized (CloudAdapter.class) {
			if (instance == this) {
				instance = null;
			}
		}
		// quitSafely lets tasks already due finish; anything posted after this is not run.
		workerHandler.getLooper().quitSafely();
	}
	
	@Override
	Device createDevice(Context context, String deviceSerialNumber) {
		return new CloudDevice(context, deviceSerialNumber, this);
	}
	
	@Override
	boolean isAdapterEnabled() {
		// getActiveNetworkInfo gives null when there is no active network, and a network that is
		// still connecting counts as enabled.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnectedOrConnecting());
	}
	
	@Override
	void requestAccess(final String appKey) {
		Log.d(TAG, String.format("requestAccess(appKeyIn=%s)", "<hidden>"));
		if (isAdapterEnabled()) {
			workerHandler.post(new Runnable() {
				@Override
				public void run() {
					// A null key asks for a new key; any other value is treated as the Base64 text
					// of an existing key.
					if (appKey == null) {
						generateKey();
					} else {
						checkKey(appKey);
					}
				}
			});
		} else {
			notifyAccessRequestComplete(false, "Network is not connected", null);
		}
	}
	
	void generateKey() {
		Log.d(TAG, String.format("generateKey()"));
		if (cloudClient.generateKey()) {
			String appKeyInString = cloudClient.getAppKey();
			String appKeyIn64String = encodeKey(appKeyInString);
			notifyAccessRequestComplete(true, "Successfully generated new Key", appKeyIn64String);
		} else {
			notifyAccessRequestComplete(false, "Unable to generate key", null);
		}
		// Runs whether or not generation succeeded, on the worker thread.
		setAllDevicesUnavailable();
	}
	
	void checkKey(String appKeyInBase64) {
		Log.d(TAG, String.format("checkKey(appKeyInBase64=%s)", "(hidden)"));
		// Each path sends exactly one access notification. When decodeKeyString returns false it
		// has already sent one, so checkKey adds nothing more.
		if (decodeKeyString(appKeyInBase64)) {
			boolean authenticated = cloudClient.authenticateKey();
			if (authenticated) {
				String appKeyInString = cloudClient.getAppKey();
				String appKeyIn64String = encodeKey(appKeyInString);
				notifyAccessRequestComplete(true, "Key is authenticated on the server", appKeyIn64String);
			} else {
				notifyAccessRequestComplete(false, "Key is not authenticated on the server", null);
			}
		}
	}
	
	private boolean decodeKeyString(String appKeyInBase64) {
		boolean decodeSuccess = false;
		Log.d(TAG, String.format("decodeKeyString(appKeyInBase64=%s)", "(hidden)"));
		if (appKeyInBase64 == null || appKeyInBase64.length() == 0) {
			notifyAccessRequestComplete(false, "Error with Key", null);
		} else {
			try {
				// Base64.decode throws IllegalArgumentException on malformed input, and the catch
				// below handles it.
				final String appKeyInString = new String(Base64.decode(appKeyInBase64.getBytes(), Base64.NO_WRAP));
				decodeSuccess = true;
				boolean newKeyAccepted = cloudClient.setAppKey(appKeyInString);
				if (!newKeyAccepted) {
					// A key the client does not accept as new is reported as success with a null key.
					// Returning false stops checkKey from authenticating it again.
					notifyAccessRequestComplete(true, "Key is the same", null);
					// Cleared here because it was set true before setAppKey was called.
					decodeSuccess = false;
				}
			} catch (IllegalArgumentException notAKey) {
				// not Base64, or not "id:token" of two UUIDs
				notifyAccessRequestComplete(false, "Error with Key", null);
				// Needed because decodeSuccess is already true if the exception came from
				// setAppKey rather than from decoding.
				decodeSuccess = false;
			}
		}
		return decodeSuccess;
	}
	
	private String encodeKey(final String appKeyOutString) {
		if (appKeyOutString != null) {
			// NO_WRAP keeps the text on one line and matches the flag used when decoding, so a
			// returned key can be passed back unchanged. For example, "ab" encodes to "YWI=".
			return Base64.encodeToString(appKeyOutString.getBytes(), Base64.NO_WRAP);
		} else {
			return null;
		}
	}
	
	
	/**
	 * Reuses the device that ThermaLib already holds for this address on transport 2, so each
	 * address maps to a single CloudDevice across scans.
	 */
	public Device getRealDevice(CloudClient.ClientDevice foundClientDevice) {
		// Looks the device up by its address. The cast requires any device found on this transport
		// to be a CloudDevice.
		CloudDevice wifiDevice = (CloudDevice) ThermaLib.instance(getContext()).getDeviceWithAddressAndTransport(foundClientDevice.getAddress(), ThermaLib.Transport.WS_THERMACLOUD);
		if (wifiDevice == null) {
			Log.d(TAG, "getRealDevice() creating device : " + foundClientDevice.getAddress());
			wifiDevice = new CloudDevice(getContext(), foundClientDevice.getAddress(), this);
			// A newly seen device starts DISCONNECTED and takes its name from the client device's
			// info.
			wifiDevice.setConnectionState(Device.ConnectionState.DISCONNECTED, System.currentTimeMillis());
			wifiDevice.setDeviceName(foundClientDevice.getInfo());
		} else {
			Log.d(TAG, "getRealDevice() not creating device (already exists) : " + foundClientDevice.getAddress());
			// Only UNAVAILABLE is restored here; an UNREGISTERED or connected device keeps its
			// state.
			if (wifiDevice.getConnectionState() == Device.ConnectionState.UNAVAILABLE) {
				wifiDevice.setConnectionState(Device.ConnectionState.DISCONNECTED, System.currentTimeMillis());
			}
		}
		return wifiDevice;
	}
	
	
	@Override
	void requestDeviceAccess(final Device device, Object deviceAccessKey) {
		Log.d(TAG, String.format("requestDeviceAccess(serialNumber=%s, deviceAccessKey=%s)", device.getSerialNumber(), "(hidden)"));
		final String key;
		
		if (cloudClient.hasAppKey()) {
			// deviceAccessKey must be a String or null; anything else throws ClassCastException on
			// the caller's thread.
			key = (String) deviceAccessKey;
			workerHandler.post(new Runnable() {
				@Override
				public void run() {
					boolean requestDeviceAccess = cloudClient.requestDeviceAccess(device.getIdentifier(), key);
					if (requestDeviceAccess) {
						// On success, an UNREGISTERED device becomes DISCONNECTED and any other
						// state is kept; on failure the device is set UNAVAILABLE.
						if(device.getConnectionState() == Device.ConnectionState.UNREGISTERED){
							notifyDeviceAccessRequestComplete(device, true, "Request Device Access Successful", Device.ConnectionState.DISCONNECTED);
						}else {
							notifyDeviceAccessRequestComplete(device, true, "Request Device Access Successful", device.getConnectionState());
						}
					} else {
						notifyDeviceAccessRequestComplete(device, false, "Could not Request Device Access", Device.ConnectionState.UNAVAILABLE);
					}
				}
			});
		} else {
			// Without a key, the device's current state is reapplied and only the failure is
			// reported.
			notifyDeviceAccessRequestComplete(device, false, "Could not Request Device Access - Please Initialize AppKey", device.getConnectionState());
		}
	}
	
	@Override
	void revokeDeviceAccess(final Device device) {
		Log.d(TAG, String.format("revokeDeviceAccess(serialNumber=%s)", device.getSerialNumber()));
		if (cloudClient.hasAppKey()) {
			workerHandler.post(new Runnable() {
				@Override
				public void run() {
					boolean requestDeviceRevokeAccess = cloudClient.revokeDeviceAccess(device.getIdentifier());
					if (requestDeviceRevokeAccess) {
						notifyDeviceRevokeRequestComplete(device, true, "Revoke Device Access Successful", Device.ConnectionState.UNREGISTERED);
					} else {
						notifyDeviceRevokeRequestComplete(device, false, "Could not Revoke Device Access", device.getConnectionState());
					}
				}
			});
		} else {
			notifyDeviceRevokeRequestComplete(device, false, "Can not Revoke Device Access - Please Initialize AppKey", device.getConnectionState());
		}
	}
	
	void requestRemoteSettingsUpdate(Device device, CloudDeviceSettingsInternal settings) {
		Log.d(TAG, String.format("requestRemoteSettingsUpdate(serialNumber=%s, (settings))", device.getSerialNumber()));
		// getSnapshot is called when the task is posted, not when it runs.
		workerHandler.post(new UpdateSettingsTask(device, settings.getSnapshot()));
	}
	
	
	private class UpdateSettingsTask implements Runnable {
		private final RemoteSettings settings;
		private final Device device;
		
		UpdateSettingsTask(Device device, RemoteSettings settingsIn) {
			this.device = device;
			settings = settingsIn;
		}
		
		@Override
		public void run() {
			// Holds the adapter's monitor during the update; a failure is only logged and no
			// callback is made.
			synchronized (CloudAdapter.this) {
				if (!cloudClient.updateSettings(device, settings)) {
					Log.e(TAG, "Error setting settings for device " + device.getIdentifier());
				}
			}
		}
	}
	
	/**
	 * The state is set before the delegate is called, both on the main thread, so the callback
	 * sees the new state.
	 */
	private void notifyDeviceAccessRequestComplete(final Device device, final boolean success, final String message, final Device.ConnectionState deviceConnectionState) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				final AbstractDevice abstractDevice = (AbstractDevice) device;
				abstractDevice.setConnectionState(deviceConnectionState, System.currentTimeMillis());
				getDelegate().onDeviceAccessRequestComplete(CloudAdapter.this, device, success, message);
			}
		});
	}
	
	private void notifyAccessRequestComplete(final boolean success, final String message, final String keyIn64String) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (success) {
					Log.d(TAG, "Access request succeeded: " + message);
				} else {
					Log.e(TAG, "Access request failed: " + message);
				}
				getDelegate().onAccessRequestComplete(CloudAdapter.this, success, message, keyIn64String);
			}
		});
	}
	
	private void notifyDeviceRevokeRequestComplete(final Device device, final boolean success, final String message, final Device.ConnectionState deviceConnectionState) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				final AbstractDevice abstractDevice = (AbstractDevice) device;
				abstractDevice.setConnectionState(deviceConnectionState, System.currentTimeMillis());
				getDelegate().onDeviceRevokeRequestComplete(CloudAdapter.this, device, success, message);
			}
		});
	}
	
	@Override
	protected void adjustScanResults(ThermaLib.ScanResult result, List<Device> devices) {
		// Only a successful scan with a key and a live network can unregister devices, so a failed
		// scan or a dropped network changes nothing. For example, if the transport holds A and B
		// and the scan returns only A, B becomes UNREGISTERED.
		if (result == ThermaLib.ScanResult.SUCCESS) {
			if (isServiceConnected()) {
				for (Device device : getTransportDevices()) {
					if (!devices.contains(device)) {
						Log.e(TAG, String.format("%s: marking as unregistered because not found in device scan", device.getSerialNumber()));
						AbstractDevice abstractDevice = (AbstractDevice) device;
						abstractDevice.setConnectionState(Device.ConnectionState.UNREGISTERED, System.currentTimeMillis());
					}
				}
			}
		}
	}
	
	@Override
	boolean isServiceConnected() {
		// Both a stored app key and an active or connecting network are required.
		return (cloudClient.hasAppKey() && isAdapterEnabled());
	}
	
	/**
	 * Work posted through this handler queues behind the adapter's own cloud calls and runs in
	 * order on the same thread.
	 */
	Handler getWorkerHandler() {
		return workerHandler;
	}
	
	CloudClient getCloudClient() {
		return cloudClient;
	}
}
