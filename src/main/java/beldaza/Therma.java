/*
 * Receives ThermaLib client callbacks by extending ClientCallbacksBase and hands each one, with
 * its arguments unchanged, to a native method implemented by a managed Mono type. The static block
 * registers all sixteen natives with the Mono runtime when the class loads. The constructor then
 * activates the managed peer. After that, every callback goes straight to managed code and adds no
 * logic on the Java side. The reference-list pair lets the managed side keep Java objects
 * reachable through this peer.
 */
package beldaza;

public class Therma
	extends uk.co.galnorio.thermalib.ThermaLib.ClientCallbacksBase
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Entries use the colon-separated form name:JNI signature:handler lookup. For example,
		// n_onDeviceReady with (Luk/co/galnorio/thermalib/Device;J)V takes a Device and a long and
		// returns void. Nested types are written with $, as in ThermaLib$ScanResult, where the
		// Java declarations use dots. Adding or changing a callback needs a matching entry here
		// and a native declaration whose name and parameter types agree, or the runtime cannot
		// bind it.
		__md_methods = 
			"n_onScanComplete:(ILuk/co/galnorio/thermalib/ThermaLib$ScanResult;ILjava/lang/String;)V:GetOnScanComplete_ILuk_co_galnorio_thermalib_ThermaLib_ScanResult_ILjava_lang_String_Handler\n" +
			"n_onDeviceUpdated:(Luk/co/galnorio/thermalib/Device;J)V:GetOnDeviceUpdated_Luk_co_galnorio_thermalib_Device_JHandler\n" +
			"n_onUnexpectedDeviceDisconnection:(Luk/co/galnorio/thermalib/Device;Ljava/lang/String;Luk/co/galnorio/thermalib/ThermaLib$ClientCallbacks$DeviceDisconnectionReason;J)V:GetOnUnexpectedDeviceDisconnection_Luk_co_galnorio_thermalib_Device_Ljava_lang_String_Luk_co_galnorio_thermalib_ThermaLib_ClientCallbacks_DeviceDisconnectionReason_JHandler\n" +
			"n_onBatteryLevelReceived:(Luk/co/galnorio/thermalib/Device;IJ)V:GetOnBatteryLevelReceived_Luk_co_galnorio_thermalib_Device_IJHandler\n" +
			"n_onDeviceAccessRequestComplete:(Luk/co/galnorio/thermalib/Device;ZLjava/lang/String;)V:GetOnDeviceAccessRequestComplete_Luk_co_galnorio_thermalib_Device_ZLjava_lang_String_Handler\n" +
			"n_onDeviceConnectionStateChanged:(Luk/co/galnorio/thermalib/Device;Luk/co/galnorio/thermalib/Device$ConnectionState;J)V:GetOnDeviceConnectionStateChanged_Luk_co_galnorio_thermalib_Device_Luk_co_galnorio_thermalib_Device_ConnectionState_JHandler\n" +
			"n_onDeviceDeleted:(Ljava/lang/String;I)V:GetOnDeviceDeleted_Ljava_lang_String_IHandler\n" +
			"n_onDeviceNotificationReceived:(Luk/co/galnorio/thermalib/Device;I[BJ)V:GetOnDeviceNotificationReceived_Luk_co_galnorio_thermalib_Device_IarrayBJHandler\n" +
			"n_onDeviceReady:(Luk/co/galnorio/thermalib/Device;J)V:GetOnDeviceReady_Luk_co_galnorio_thermalib_Device_JHandler\n" +
			"n_onDeviceRevokeRequestComplete:(Luk/co/galnorio/thermalib/Device;ZLjava/lang/String;)V:GetOnDeviceRevokeRequestComplete_Luk_co_galnorio_thermalib_Device_ZLjava_lang_String_Handler\n" +
			"n_onMessage:(Luk/co/galnorio/thermalib/Device;Ljava/lang/String;J)V:GetOnMessage_Luk_co_galnorio_thermalib_Device_Ljava_lang_String_JHandler\n" +
			"n_onNewDevice:(Luk/co/galnorio/thermalib/Device;J)V:GetOnNewDevice_Luk_co_galnorio_thermalib_Device_JHandler\n" +
			"n_onRefreshComplete:(Luk/co/galnorio/thermalib/Device;ZJ)V:GetOnRefreshComplete_Luk_co_galnorio_thermalib_Device_ZJHandler\n" +
			"n_onRemoteSettingsReceived:(Luk/co/galnorio/thermalib/Device;)V:GetOnRemoteSettingsReceived_Luk_co_galnorio_thermalib_Device_Handler\n" +
			"n_onRequestServiceComplete:(IZLjava/lang/String;Ljava/lang/String;)V:GetOnRequestServiceComplete_IZLjava_lang_String_Ljava_lang_String_Handler\n" +
			"n_onRssiUpdated:(Luk/co/galnorio/thermalib/Device;I)V:GetOnRssiUpdated_Luk_co_galnorio_thermalib_Device_IHandler\n" +
			"";
		// Registration must finish before any native method below is called, which the static
		// initializer guarantees. The type name string has to match the managed type that supplies
		// the handlers.
		mono.android.Runtime.register ("FieldForce.Droid.Core.Therma, FieldForce.Droid", Therma.class, __md_methods);
	}

	public Therma ()
	{
		super ();
		// Activation runs only when the instance is exactly Therma, so subclasses construct
		// without creating the managed peer here.
		if (getClass () == Therma.class)
			mono.android.TypeManager.Activate ("FieldForce.Droid.Core.Therma, FieldForce.Droid", "", this, new java.lang.Object[] {  });
	}


	/**
	 * The scan outcome arrives as a ScanResult together with a transport int, a device count and a
	 * message. All four reach the managed handler as given.
	 */
	public void onScanComplete (int transport, uk.co.galnorio.thermalib.ThermaLib.ScanResult result, int deviceCount, java.lang.String message)
	{
		n_onScanComplete (transport, result, deviceCount, message);
	}

	private native void n_onScanComplete (int transport, uk.co.galnorio.thermalib.ThermaLib.ScanResult result, int deviceCount, java.lang.String message);


	public void onDeviceUpdated (uk.co.galnorio.thermalib.Device device, long timestamp)
	{
		n_onDeviceUpdated (device, timestamp);
	}

	private native void n_onDeviceUpdated (uk.co.galnorio.thermalib.Device device, long timestamp);


	/**
	 * The reason is the nested DeviceDisconnectionReason enum, which is why its signature entry
	 * uses ThermaLib$ClientCallbacks$DeviceDisconnectionReason.
	 */
	public void onUnexpectedDeviceDisconnection (uk.co.galnorio.thermalib.Device device, java.lang.String message, uk.co.galnorio.thermalib.ThermaLib.ClientCallbacks.DeviceDisconnectionReason reason, long timestamp)
	{
		n_onUnexpectedDeviceDisconnection (device, message, reason, timestamp);
	}

	private native void n_onUnexpectedDeviceDisconnection (uk.co.galnorio.thermalib.Device device, java.lang.String message, uk.co.galnorio.thermalib.ThermaLib.ClientCallbacks.DeviceDisconnectionReason reason, long timestamp);


	public void onBatteryLevelReceived (uk.co.galnorio.thermalib.Device device, int level, long timestamp)
	{
		n_onBatteryLevelReceived (device, level, timestamp);
	}

	private native void n_onBatteryLevelReceived (uk.co.galnorio.thermalib.Device device, int level, long timestamp);


	public void onDeviceAccessRequestComplete (uk.co.galnorio.thermalib.Device device, boolean success, java.lang.String message)
	{
		n_onDeviceAccessRequestComplete (device, success, message);
	}

	private native void n_onDeviceAccessRequestComplete (uk.co.galnorio.thermalib.Device device, boolean success, java.lang.String message);


	/**
	 * The new state is the nested Device.ConnectionState value, registered as
	 * Device$ConnectionState.
	 */
	public void onDeviceConnectionStateChanged (uk.co.galnorio.thermalib.Device device, uk.co.galnorio.thermalib.Device.ConnectionState state, long timestamp)
	{
		n_onDeviceConnectionStateChanged (device, state, timestamp);
	}

	private native void n_onDeviceConnectionStateChanged (uk.co.galnorio.thermalib.Device device, uk.co.galnorio.thermalib.Device.ConnectionState state, long timestamp);


	/**
	 * Only an identifier string and transport int are passed here, not a Device, matching the
	 * (Ljava/lang/String;I)V entry.
	 */
	public void onDeviceDeleted (java.lang.String deviceIdentifier, int transportType)
	{
		n_onDeviceDeleted (deviceIdentifier, transportType);
	}

	private native void n_onDeviceDeleted (java.lang.String deviceIdentifier, int transportType);


	/**
	 * The payload byte array, registered as [B, is passed by reference to managed code without any
	 * copy being made on this side.
	 */
	public void onDeviceNotificationReceived (uk.co.galnorio.thermalib.Device device, int notificationType, byte[] payload, long timestamp)
	{
		n_onDeviceNotificationReceived (device, notificationType, payload, timestamp);
	}

	private native void n_onDeviceNotificationReceived (uk.co.galnorio.thermalib.Device device, int notificationType, byte[] payload, long timestamp);


	public void onDeviceReady (uk.co.galnorio.thermalib.Device device, long timestamp)
	{
		n_onDeviceReady (device, timestamp);
	}

	private native void n_onDeviceReady (uk.co.galnorio.thermalib.Device device, long timestamp);


	public void onDeviceRevokeRequestComplete (uk.co.galnorio.thermalib.Device device, boolean success, java.lang.String message)
	{
		n_onDeviceRevokeRequestComplete (device, success, message);
	}

	private native void n_onDeviceRevokeRequestComplete (uk.co.galnorio.thermalib.Device device, boolean success, java.lang.String message);


	public void onMessage (uk.co.galnorio.thermalib.Device device, java.lang.String message, long timestamp)
	{
		n_onMessage (device, message, timestamp);
	}

	private native void n_onMessage (uk.co.galnorio.thermalib.Device device, java.lang.String message, long timestamp);


	public void onNewDevice (uk.co.galnorio.thermalib.Device device, long timestamp)
	{
		n_onNewDevice (device, timestamp);
	}

	private native void n_onNewDevice (uk.co.galnorio.thermalib.Device device, long timestamp);


	/**
	 * Success is a boolean, registered as Z, followed by the long timestamp J.
	 */
	public void onRefreshComplete (uk.co.galnorio.thermalib.Device device, boolean success, long timestamp)
	{
		n_onRefreshComplete (device, success, timestamp);
	}

	private native void n_onRefreshComplete (uk.co.galnorio.thermalib.Device device, boolean success, long timestamp);


	/**
	 * This callback alone carries no timestamp, which its registered signature
	 * "(Luk/co/galnorio/thermalib/Device;)V" reflects.
	 */
	public void onRemoteSettingsReceived (uk.co.galnorio.thermalib.Device device)
	{
		n_onRemoteSettingsReceived (device);
	}

	private native void n_onRemoteSettingsReceived (uk.co.galnorio.thermalib.Device device);


	/**
	 * Carries no Device; the transport type, success flag and two strings match the
	 * (IZLjava/lang/String;Ljava/lang/String;)V entry.
	 */
	public void onRequestServiceComplete (int transportType, boolean success, java.lang.String message, java.lang.String detail)
	{
		n_onRequestServiceComplete (transportType, success, message, detail);
	}

	private native void n_onRequestServiceComplete (int transportType, boolean success, java.lang.String message, java.lang.String detail);


	/**
	 * Takes only the Device and an int signal value, matching the
	 * (Luk/co/galnorio/thermalib/Device;I)V entry.
	 */
	public void onRssiUpdated (uk.co.galnorio.thermalib.Device device, int rssi)
	{
		n_onRssiUpdated (device, rssi);
	}

	private native void n_onRssiUpdated (uk.co.galnorio.thermalib.Device device, int rssi);

	/**
	 * Null until the first monodroidAddReference call, then holds each added object strongly until
	 * cleared.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Lazy creation means a peer that never receives a reference allocates no list.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// A null check makes clearing before any add a no-op; once created, the list is emptied
		// but kept for reuse.
		if (refList != null)
			refList.clear ();
	}
}
