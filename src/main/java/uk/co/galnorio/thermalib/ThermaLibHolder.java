/*
 * Keeps one process-wide library object that owns a transport adapter per transport type and the
 * set of known devices. Adapters are built lazily by getOrCreateAdapter, only for types in
 * supportedTransports, while the constructor's refreshSupportedTransports builds them eagerly and
 * drops any type whose adapter cannot be created. Devices enter through createDevice or when an
 * adapter reports one through the Delegate callbacks, and each change or adapter result is sent as
 * a local broadcast to receivers that registerCallbacks wraps around client callbacks. Teardown
 * stops scans, disconnects and forgets devices, then releases the adapters.
 */
package uk.co.galnorio.thermalib;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton implementation of {@link ThermaLib}. Manages the transport adapters and the list of
 * known devices, and reports events through local broadcasts.
 */

class ThermaLibHolder extends ThermaLib implements TransportAdapter.Delegate {

	/**
	 * This is a singleton - only one instance of this class typically exists within embedding
	 * applications.
	 */
	private static ThermaLibHolder instance = null;

	/**
	 * Identifier index over the same devices as the list; addDevice, deleteDevice and reset
	 * update both, so lookups by identifier see the same devices as the list.
	 */
	private final Map<String, Device> devicesByIdentifier = new ConcurrentHashMap<String, Device>();
	/**
	 * Copy-on-write, so the counting loops, reset and callers iterating getDeviceList each walk a
	 * snapshot and get no ConcurrentModificationException while adapter callbacks add or remove
	 * devices.
	 */
	private final List<Device> devices = new CopyOnWriteArrayList<Device>();
	/**
	 * Defaults to Bluetooth LE only; Arrays.asList gives a fixed-size list.
	 */
	private List<Integer> supportedTransports = Arrays.asList(Transport.BLUETOOTH_LE);
	/**
	 * One adapter per transport type, filled by getOrCreateAdapter and emptied by
	 * setSupportedTransports and shutdown.
	 */
	private final Map<Integer, TransportAdapter> adapters = new HashMap<Integer, TransportAdapter>();
	/**
	 * Used only when the Bluetooth LE adapter is built through BleTransportAdapter.create.
	 */
	private boolean requestPermissionOnCreate;

	/**
	 * Creates a new instance of this class and checks which transports can be supported.
	 */
	private ThermaLibHolder(Context context, boolean requestPermissionOnCreate) {
		// Both fields must be set before the refresh, because it builds adapters that use them.
		this.context = context;
		this.requestPermissionOnCreate = requestPermissionOnCreate;
		refreshSupportedTransports();
	}

	/**
	 * Later calls return the existing instance and ignore the new context and flag, and the null
	 * check on context applies only when an instance is created. The application context is stored
	 * so the singleton does not hold on to a shorter-lived context.
	 */
	private static synchronized ThermaLib createInstance(Context context, boolean requestPermissionOnCreate) {
		if (instance == null) {
			if (context == null) {
				throw new IllegalArgumentException("Context is null");
			}
			instance = new ThermaLibHolder(context.getApplicationContext(), requestPermissionOnCreate);
			Log.i("Thermalib", "Version " + instance.getVersionNumber());
		}
		return instance;

	}

	/**
	 * Instances created through this path always get requestPermissionOnCreate set to false.
	 */
	static ThermaLib getInstance(Context context) {
		return createInstance(context, false);
	}


	/**
	 * Removes any instance of the class, if one exists, after stopping scans, disconnecting
	 * devices and releasing the transport adapters.
	 */
	static void destroyInstance() {
		shutdown();
	}

	/**
	 * Synchronized with createInstance, so no instance is created while another is being torn
	 * down. Scans stop and devices are disconnected before the adapters that serve them are
	 * released; with no instance, this only leaves instance null.
	 */
	private static synchronized void shutdown() {
		if (instance != null) {
			instance.stopScanForDevices();
			instance.reset();
			for (TransportAdapter adapter : instance.adapters.values()) {
				adapter.release();
			}
			instance.adapters.clear();
		}
		instance = null;
	}

	/**
	 * Sets the transports types which this instance library will support.
	 */
	@Override
	public void setSupportedTransports(List<Integer> transports) {
		// Adapters of transports that the new list leaves out are released and dropped; the
		// others are kept, and refreshSupportedTransports builds those still missing. The
		// caller's list is kept as given unless some transport fails, in which case a filtered
		// copy replaces it.
		for (Integer type : new ArrayList<Integer>(adapters.keySet())) {
			if (!transports.contains(type)) {
				adapters.remove(type).release();
			}
		}

		// Assigned before the refresh, which reads the list through getSupportedTransports and
		// builds adapters for any newly listed types.
		supportedTransports = transports;
		refreshSupportedTransports();
	}

	@Override
	public List<Integer> getSupportedTransports() {
		return supportedTransports;
	}

	@Override
	public boolean isTransportSupported(int type) {
		return supportedTransports.contains(type);
	}

	@Override
	public int deviceCount() {
		return devices.size();
	}

	@Override
	public int deviceCount(int transport) {
		// Each count walks a snapshot of the list; a transport or state with no devices gives 0.
		int count = 0;
		for (Device d : devices) {
			if (d.getTransportType() == transport) {
				count++;
			}
		}
		return count;
	}

	@Override
	public int deviceCount(Device.ConnectionState state) {
		int count = 0;
		for (Device d : devices) {
			if (d.getConnectionState() == state) {
				count++;
			}
		}
		return count;
	}

	@Override
	public int deviceCount(int transport, Device.ConnectionState state) {
		int count = 0;
		for (Device d : devices) {
			if ((d.getConnectionState() == state) && (d.getTransportType() == transport)) {
				count++;
			}
		}
		return count;
	}

	@Override
	public boolean startScanForDevices(int timeout) {
		// Scans use Bluetooth LE when no transport is given.
		return startScanForDevices(Transport.BLUETOOTH_LE, timeout);
	}

	@Override
	public boolean startScanForDevices(int transport, int timeout) {
		boolean result;
		// Unsupported or failing transports yield no adapter here, so the scan reports false
		// instead of throwing.
		TransportAdapter transportAdapter = getOrCreateAdapter(transport);

		if (transportAdapter == null) {
			Log.d("ThermaLib", "Null TransportAdapter");
			result = false;
		} else {

			result = transportAdapter.startScan(timeout);

			Log.d("ThermaLib", "Scan started with response = " + result);

		}

		return result;
	}

	@Override
	public boolean stopScanForDevices() {
		// Only adapters already created are asked to stop; the result is true if at least one
		// reports that it stopped, and false when none exist.
		int result = 0;

		for (TransportAdapter a : adapters.values()) {

			if (a.stopScan()) {
				result++;
			}
		}

		return result > 0;
	}

	@Override
	public Device createDevice(Context context, String identifier, int transportType) {

		TransportAdapter adapter = getOrCreateAdapter(transportType);

		// Unlike scanning, an unavailable transport is an error here.
		if (adapter == null) {

			throw new IllegalArgumentException(String.format(
					"createDevice(): unrecognised transport type: %02x", transportType));
		}

		// The adapter builds the device with the holder's stored application context; a null
		// result is only logged and returned to the caller.
		Device d = adapter.createDevice(this.getContext(), identifier);
		if (d != null) {

			Log.d("ThermaLib",
					String.format("Device created: %s (%s)", d.getDeviceName(), d.getIdentifier()));
			// Registers the device in both collections and announces it, unless an equal device is
			// already listed.
			addDevice(d);

		} else {
			Log.e("ThermaLib",
					String.format("Device creation failed: %s", identifier));
		}

		return d;
	}

	@Override
	public void requestDeviceAccess(Device device, Object deviceAccessKey)
			throws ThermaLibException {

		if (device == null) {

			throw new ThermaLibException("requestAccess() called with device == null");

		} else {

			final int transportType = device.getTransportType();

			// Looked up without creating, so the device's transport must already have an adapter
			// from the refresh, a scan, createDevice or requestService; otherwise this throws.
			TransportAdapter adapter = adapters.get(device.getTransportType());

			if (adapter == null) {

				throw new IllegalArgumentException(String.format(
						"requestAccess(): unrecognised transport type: %d", transportType));
			}

			adapter.requestDeviceAccess(device, deviceAccessKey);
		}
	}

	@Override
	public void revokeDeviceAccess(Device device) throws ThermaLibException {

		if (device == null) {

			throw new ThermaLibException("revokeDeviceAccess() called with device == null");

		} else {
			// ensure any existing connection is dropped
			if (device.getConnectionState() != Device.ConnectionState.DISCONNECTED) {

				// Disconnection is requested in any state other than DISCONNECTED, before access
				// is revoked.
				device.requestDisconnection();
			}

			final int transportType = device.getTransportType();

			TransportAdapter adapter = adapters.get(device.getTransportType());

			if (adapter == null) {

				throw new IllegalArgumentException(String.format(
						"revokeDeviceAccess(): unrecognised transport type: %d", transportType));
			}

			adapter.revokeDeviceAccess(device);

		}
	}

	@Override
	public boolean deleteDevice(Device d) {
		// Membership is tested with equals; a device not in the list returns false and nothing
		// else happens.
		boolean result = devices.contains(d);

		if (result) {
			if (d.isConnected()) {
				d.requestDisconnection();
			}

			// Removed from both collections before the broadcast, so listeners reacting to it no
			// longer find the device.
			devices.remove(d);
			devicesByIdentifier.remove(d.getIdentifier());
			if (d instanceof CloudDevice) {
				((CloudDevice) d).unregisterNetworkReceiver();
			}

			broadcastDeviceDeleted(d);
		}

		return result;
	}

	@Override
	public List<Device> getDeviceList() {
		// The live list, not a copy: callers see later additions and removals, and because it is
		// copy-on-write, iterating it cannot fail with ConcurrentModificationException.
		return devices;
	}

	@Override
	public Device getDeviceWithAddress(String address) {
		// Null is filtered out here because ConcurrentHashMap.get throws on a null key; the empty
		// string is turned away the same way.
		if (address == null || address.equals("")) {
			return null;
		} else {
			return devicesByIdentifier.get(address);
		}
	}

	@Override
	public Device getDeviceWithIdentifier(String address) {
		return getDeviceWithAddress(address);
	}

	@Override
	public Device getDeviceWithAddressAndTransport(String address, int transport) {
		// Returns the indexed device only if its transport type matches; an identifier known under
		// another transport gives null.
		if (address == null || address.length() == 0) {
			return null;
		} else if (getDeviceWithAddress(address) == null) {
			return null;
		} else if (getDeviceWithAddress(address).getTransportType() != transport) {
			return null;
		} else {
			return getDeviceWithAddress(address);
		}
	}

	@Override
	public Device getDeviceWithIdentifierAndTransport(String address, int transport) {
		return getDeviceWithAddressAndTransport(address, transport);
	}

	@Override
	public Object registerCallbacks(ClientCallbacks clientCallbacks, String name) {
		if (clientCallbacks == null) {
			throw new IllegalArgumentException("Can not register null callback");
		}
		// The receiver object is returned as the key deregisterCallbacks needs to remove this
		// registration.
		DeviceBroadcastReceiver bc = new DeviceBroadcastReceiver(clientCallbacks, name);
		ThermaBroadcasts.register(getContext(), bc);
		return bc;
	}

	@Override
	public void deregisterCallbacks(Object key) {
		ThermaBroadcasts.unregister(this.getContext(), key);
	}

	@Override
	public void reset() {
		// Adapters stay in place; only scans, connections, cloud network receivers and the two
		// device collections are cleared.
		stopScanForDevices();

		for (Device d : devices) {
			if (d.getConnectionState() != Device.ConnectionState.DISCONNECTED) {
				d.requestDisconnection();
			}
			if (d instanceof CloudDevice) {
				((CloudDevice) d).unregisterNetworkReceiver();
			}
		}

		devices.clear();
		devicesByIdentifier.clear();
	}

	@Override
	public void addSimulators(int count) {

		// A count of zero or less does nothing.
		for (int i = 0; i < count; i++) {
			SimulatedDeviceImpl.getOrCreateDevice(context, null);
		}
	}

	@Override
	public boolean isTransportEnabledForDevice(Device device) {
		// Does not create an adapter, so a transport whose adapter was never built reports false.
		TransportAdapter adapter = adapters.get(device.getTransportType());
		return adapter != null && adapter.isAdapterEnabled();
	}

	@Override
	public void requestService(int transport, String apiKey) throws ThermaLibException {
		TransportAdapter adapter = getOrCreateAdapter(transport);
		if (adapter == null) {
			Log.e("ThermaLib", String.format("requestService called on unsupported service type %d", transport));
		} else {
			adapter.requestAccess(apiKey);
		}
	}

	@Override
	public boolean isServiceConnected(int transport) {
		// May build the adapter as a side effect of the check.
		TransportAdapter adapter = getOrCreateAdapter(transport);
		return adapter != null && adapter.isServiceConnected();
	}

	/**
	 * Returns the instance of the adapter for this transport type, creating a new instance if one
	 * does not exist. If this transport type is not enabled or not supported, then null is
	 * returned.
	 *
	 * @param type the transport type.
	 * @return the adapter
	 */
	private TransportAdapter getOrCreateAdapter(int type) {
		TransportAdapter result = adapters.get(type);
		// An adapter already in the map is returned even if its type is no longer listed, until
		// setSupportedTransports removes it.
		if (result == null && this.supportedTransports.contains(type)) {
			try {
				switch (type) {
					case Transport.WS_THERMACLOUD:
						result = CloudAdapter.getInstance(context, this);
						break;

					case Transport.BLUETOOTH_LE:
						result = BleTransportAdapter.create(context, this, this.requestPermissionOnCreate);
						break;

					case Transport.SIMULATED:
						result = new SimulationAdapter(context, "SimulationAdapter", this);
						break;

					default:
						// do nothing
				}

			} catch (ThermaLibException tle) {
				// Creation failures are logged and treated like an unsupported type; nothing is
				// cached, so a later call tries again.
				Log.e("ThermaLib",
						"COULD NOT CREATE TRANSPORT ADAPTER FOR: " + DeviceLog.transportName(type)
								+ ": " + tle.getMessage());
				result = null;
			}
		}

		// Only adapters that were created successfully are cached.
		if (null != result) {
			adapters.put(type, result);
		}

		return result;
	}

	private void refreshSupportedTransports() {

		List<Integer> newTransports = new ArrayList<Integer>();
        // Checking a transport creates its adapter. For example, with Bluetooth LE and cloud
        // requested and the cloud adapter failing, newTransports holds only Bluetooth LE, the log
        // reports 1 unsupported transport, and the filtered list replaces the stored one.
        for (Integer transport : getSupportedTransports()) {
            if (canSupportTransport(transport)) {
                Log.d("ThermaLib", "Transport added: " + DeviceLog.transportName(transport));
                newTransports.add(transport);
            }
        }

        if (newTransports.size() != getSupportedTransports().size()) {
			Log.e("ThermaLib", String.format("%d requested transports cannot be supported",
					getSupportedTransports().size() - newTransports.size()));

			this.supportedTransports = newTransports;
		}
	}

	/*
	 * We base this in part on whether we can obtain an adapter to help us
	 */
	private boolean canSupportTransport(int type) {
		// The list check runs first, so getOrCreateAdapter is only reached for listed types.
		boolean result = supportedTransports.contains(type) && getOrCreateAdapter(type) != null;

		if (result == false) {

			Log.e("ThermaLib",
					"Couldn't get transport adapter for " + DeviceLog.transportName(type));
		}
		return result;
	}

	@Override
	public void onDeviceFound(TransportAdapter sender, Device device) {

		// Null and already-known devices are ignored. A new device must be an AbstractDevice, as
		// the cast below requires, and is stamped with the current time right after it is added.
		if (device != null && !(devices.contains(device))) {

			addDevice(device);

			/*
			 * Mark the device as updated now
			 */
			((AbstractDevice) device).notifyUpdated(System.currentTimeMillis());

		}
	}

	@Override
	public void onAccessRequestComplete(TransportAdapter sender, boolean success, String message,
										String apiKey) {
		broadcastServiceRequestComplete(sender.getTransportType(), success, message, apiKey);
	}

	@Override
	public void onDeviceAccessRequestComplete(TransportAdapter sender, Device device,
											  boolean success, String message) {
		broadcastAccessRequestComplete(device, success, message);
	}

	@Override
	public void onDeviceRevokeRequestComplete(TransportAdapter sender, Device device,
											  boolean success, String message) {
		// Removed from the list only; the broadcast still carries the device's identifier and
		// transport.
		devices.remove(device);
		broadcastRevokeRequestComplete(device, success, message);
	}

	@Override
	public void onScanComplete(TransportAdapter sender, ScanResult result, List<Device> devices) {

		// A missing list counts as zero devices found.
		if (devices == null) {
			devices = new ArrayList<Device>();
		}

		final int count = devices.size();

		// Any result other than SUCCESS produces "Scan failed: " plus its description, and a
		// successful scan sends a null message; the ScanResult itself travels in the dscnerrnum
		// extra.
		final int errNumber = result == ScanResult.SUCCESS ? 0 : -1;
		final String errMsg = errNumber == 0 ? null : String.format("Scan failed: %s",
				result.getDesc());

		this.broadcastScanComplete(sender.getTransportType(), result, count, errMsg);
	}

	@Override
	public void onRemoteSettingsChange(TransportAdapter sender, Device device) {
		broadcastRemoteSettingsChange(device);
	}

	/*
	 * ---------------------------------------------------------------------------------------------
	 * Broadcasts
	 * ---------------------------------------------------------------------------------------------
	 */

	private void broadcastDeviceAdded(Device device) {
		// Receivers filter on these action and extra strings, so both sides have to use the same
		// values.
		Intent intent = new Intent("uk.co.galnorio.thermalib.dnew")
				.putExtra("uk.co.galnorio.thermalib.daddr", device.getIdentifier());
		sendBroadcast(intent);
	}

	private void broadcastDeviceDeleted(Device device) {
		Intent intent = new Intent("uk.co.galnorio.thermalib.ddel").putExtra("uk.co.galnorio.thermalib.daddr",
				device.getIdentifier()).putExtra("uk.co.galnorio.thermalib.dtrntyp", device.getTransportType());
		sendBroadcast(intent);
	}

	private void broadcastScanComplete(int transport, ScanResult method, int nDevicesFound,
									   String message) {

		Intent intent = new Intent("uk.co.galnorio.thermalib.dscncmplt")
				.putExtra("uk.co.galnorio.thermalib.dtrntyp", transport)
				.putExtra("uk.co.galnorio.thermalib.dcount", nDevicesFound)
				.putExtra("uk.co.galnorio.thermalib.dscnerrnum", method)
				.putExtra("uk.co.galnorio.thermalib.dmsg", message);
		sendBroadcast(intent);
	}

	private void broadcastServiceRequestComplete(int transport, boolean success, String message,
												 String apiKey) {
		// A null message is sent as an empty string; the API key is passed on as given.
		Intent intent = new Intent("uk.co.galnorio.thermalib.svrqcmpl").putExtra("uk.co.galnorio.thermalib.dtrntyp",
				transport).putExtra("uk.co.galnorio.thermalib.rqok", success).putExtra(
				"uk.co.galnorio.thermalib.rqfailmsg", message == null ? "" : message).putExtra("uk.co.galnorio.thermalib.apky",
				apiKey);
		sendBroadcast(intent);
	}

	private void broadcastAccessRequestComplete(Device device, boolean success, String message) {
		Intent intent = new Intent("uk.co.galnorio.thermalib.dvrqaccmpl").putExtra("uk.co.galnorio.thermalib.daddr",
				device.getIdentifier()).putExtra("uk.co.galnorio.thermalib.dtrntyp", device.getTransportType())
				.putExtra("uk.co.galnorio.thermalib.rqok", success).putExtra("uk.co.galnorio.thermalib.rqfailmsg",
						message == null ? "" : message);
		sendBroadcast(intent);
	}

	private void broadcastRevokeRequestComplete(Device device, boolean success, String message) {
		Intent intent = new Intent("uk.co.galnorio.thermalib.dvrvaccmpl").putExtra("uk.co.galnorio.thermalib.daddr",
				device.getIdentifier()).putExtra("uk.co.galnorio.thermalib.dtrntyp", device.getTransportType())
				.putExtra("uk.co.galnorio.thermalib.rqok", success).putExtra("uk.co.galnorio.thermalib.rqfailmsg",
						message == null ? "" : message);
		sendBroadcast(intent);
	}

	private void broadcastRemoteSettingsChange(Device device) {
		Intent intent = new Intent("uk.co.galnorio.thermalib.remotesc").putExtra("uk.co.galnorio.thermalib.daddr",
				device.getIdentifier()).putExtra("uk.co.galnorio.thermalib.dtrntyp", device.getTransportType());
		sendBroadcast(intent);
	}

	private boolean sendBroadcast(Intent intent) {
		// LocalBroadcastManager delivers only within this process and returns true if some
		// registered receiver matched the intent.
		return LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
	}

	/*
	 * ---------------------------------------------------------------------------------------------
	 * Utils and things
	 * ---------------------------------------------------------------------------------------------
	 */
	private Context context = null;

	protected Context getContext() {
		return context;
	}

	/**
	 * Devices equal to one already listed are ignored and not announced again.
	 */
	private void addDevice(Device device) {
		if (!this.devices.contains(device)) {
			this.devices.add(device);
			devicesByIdentifier.put(device.getIdentifier(), device);

			broadcastDeviceAdded(device);
		}
	}

	@Override
	public String getVersionNumber() {
		// Fixed string, logged when the singleton is created.
		return "2.0.1";
	}


}
