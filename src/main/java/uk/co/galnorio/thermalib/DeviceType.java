/*
 * Lists the known device kinds. Each pairs a display name, returned by toString, with a transport
 * constant and a fixed bit mask of Device.Feature flags, read through getFeatures.
 */
package uk.co.galnorio.thermalib;

/**
 * 
 * Identifies the type of a device, with its display name, transport type and
 * {@link Device.Feature} flags.
 * 
 */
public enum DeviceType {
	
	UNKNOWN( "Unknown", ThermaLib.Transport.UNKNOWN, 0),
	/**
	 * The mask is summed from Feature bits: 9 is AUTO_OFF 1 plus DISPLAY 8, and Q_BLUE's 41 adds
	 * ALARM 32.
	 */
	BT_ONE( "BlueTherm® One", ThermaLib.Transport.BLUETOOTH_LE, 9), 
	Q_BLUE( "ThermaQ® Blue", ThermaLib.Transport.BLUETOOTH_LE, 41), 
	PEN_BLUE( "Thermapen® Blue", ThermaLib.Transport.BLUETOOTH_LE, 1), 
	/**
	 * 58 is POLLED_DEVICE 2, DISPLAY 8, ASYNCHRONOUS_SETTINGS 16 and ALARM 32, with no AUTO_OFF
	 * bit.
	 */
	WIFI_Q( "ThermaQ® WiFi", ThermaLib.Transport.WS_THERMACLOUD, 58), 
	WIFI_TD( "ThermaData® WiFi", ThermaLib.Transport.WS_THERMACLOUD, 58),
	
	/**
	 * 13 is AUTO_OFF 1, EMISSIVITY 4 and DISPLAY 8.
	 */
	RT_BLUE( "RayTemp Blue", ThermaLib.Transport.BLUETOOTH_LE, 13), 
	SIMULATED( "Simulated", ThermaLib.Transport.SIMULATED, 0);
	
	private final String name; 
	private final int transport;
	private final int features;
	
	DeviceType (String name, int transport, int features) {
		this.name = name;
		this.transport = transport;
		this.features = features;
	}
	
	public String toString() {
		return name;
	}

	public int getTransport() {
		return transport;
	}
	
	public int getFeatures() {
		return features;
	}
}
