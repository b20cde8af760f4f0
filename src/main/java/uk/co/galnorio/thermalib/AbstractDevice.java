package uk.co.galnorio.thermalib;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Parent class, containing functionality common to the sub-classes used for the range of
 * supported Device types.
 */
abstract class AbstractDevice implements Device
{
	protected abstract Sensor createSensor(int index);
	private final Context context;
	private String identifier;
	private ConnectionState connectionState = ConnectionState.UNKNOWN;
	
	// INTERFACE METHODS

    /**
     * Maximum number of {@link Sensor}s that this {@link Device} supports
	 */
	abstract public int getMaxSensorCount();
	private List<Sensor> sensors = new ArrayList<>();
	private int rssi = RSSI_UNAVAIL;
	private boolean ready = false;
    private int transportType = 0;

	// CONSTRUCTOR

	/**
	 * Constructor
	 * @param identifier String: unique identifier of the device
	 * @param transportType int: transport type of the device
	 */
	protected AbstractDevice(Context context, String identifier, int transportType)
	{
		this.context = context;
		this.transportType = transportType;
		this.identifier = identifier;
	}

	/**
	 * Constructor
	 * @param identifier String: unique identifier of the device
	 * @param transportType int: transport type of the device
	 * @param state state for the created Device
	 */
	@SuppressWarnings("unused")
    protected AbstractDevice(Context context, String identifier, int transportType, ConnectionState state)
	{
		this(context, identifier,transportType);
		this.connectionState = state;
	}

	// INTERFACE METHODS

	@Override
	public void sendCommand(int cmd, byte[] payload)
	{
		logCall("sendCommand");
	}

	@Override
	public void requestConnection() throws IllegalStateException, ThermaLibException
	{
		logCall("requestConnection");
	}

	@Override
	public void requestDisconnection() throws IllegalStateException
	{
		logCall("requestDisconnection");
	}
	
	@Override
	public ConnectionState getConnectionState()
	{
		return connectionState;
	}
	
	@Override
	public boolean isConnected() {
		return connectionState == ConnectionState.CONNECTED;
	}
	
	@Override
	public boolean isReady() {
		// Readiness is reset here as well as returned, so a device that drops out of CONNECTED
		// reports not ready, and must become ready again through setReady(true) after
		// reconnecting.
		if (connectionState != ConnectionState.CONNECTED)
			ready = false;
		return ready;
	}
	
	void setReady(boolean isReady) {
		if (isReady) {
			// Only a false-to-true change while CONNECTED sets the flag and broadcasts; repeated
			// true calls, or calls while not connected, send no second ready notification.
			if (!ready && connectionState == ConnectionState.CONNECTED) {
				ready = true;
				notifyReady();
			}
		} else
			ready = false;
	}

	protected Context getContext()
	{
		return context;
	}

	void setConnectionState(ConnectionState state, long timestamp)
	{
		// The old state is kept so the change broadcast goes out only when the state really
		// differs; setting the same state twice is silent.
		ConnectionState oldState = connectionState;
		connectionState = state;
		if (oldState != connectionState) {
			// Receivers read the current state from the device rather than from the Intent, so the
			// state must be assigned before this broadcast.
			broadcast("uk.co.galnorio.thermalib.dcnxchng", timestamp);
		}
	}

	/**
	 * Marks the device as unsupported.
     * This generates both a onDeviceConnectionStateChanged() callback to indicate the new device
     * state, and a separate onMessage() callback to explain what has happened
	 * @param longMessage user readable description of the unsupported situation
	 * @param timestamp timestamp of the event
	 */
	protected void notifyUnsupported(String longMessage, long timestamp)
	{
		// The state change is broadcast first, so clients see UNSUPPORTED before the explanatory
		// message arrives.
		setConnectionState(ConnectionState.UNSUPPORTED, timestamp);
		broadcastWithExtra("uk.co.galnorio.thermalib.dmsg", "uk.co.galnorio.thermalib.dmsgcontent", longMessage, timestamp);
	}
	
	/**
	 * For an individual device type, adds a Sensor to the internal sensors list
     *
     * @param sensor the Sensor to be added
	 */
	protected final void addSensor(Sensor sensor)
	{
		sensors.add(sensor);
	}

	protected final void syncSensors()
	{
		// This is the live list, not a copy: adding and removing below change the sensors this
		// device exposes.
		final List<Sensor> theSensors = getSensors();
		final int nSensors = getMaxSensorCount();
		
		// Sensors are created only for indices past the current end, so existing sensors keep
		// their objects and positions. Example: 2 sensors and a max of 4 creates indices 2 and 3.
		for (int index = 0; index < nSensors; index++) {
			if (index >= theSensors.size()) {
				Sensor sensor = createSensor(index);
				addSensor(sensor);
			}
		}

		// Allow for getMaxSensorCount() getting smaller: drop the surplus sensors from the end
		for (int index = theSensors.size(); index > nSensors; index--) {
			theSensors.remove(index-1);
		}
	}
	
	protected void notifyUpdated(long timestamp) {
		broadcast("uk.co.galnorio.thermalib.dupd", timestamp);
	}

	protected void notifyCacheUpdated(Sensor sensor, byte updateType, int readingCount, long timestamp) {
		Intent intent = new Intent("uk.co.galnorio.thermalib.cacheup");
		intent.putExtra("uk.co.galnorio.thermalib.daddr", getIdentifier());
		intent.putExtra("uk.co.galnorio.thermalib.sensindex", sensor.getIndex());
		intent.putExtra("uk.co.galnorio.thermalib.uptype", updateType);
		intent.putExtra("uk.co.galnorio.thermalib.upcount", readingCount);
		sendBroadcast(intent, timestamp);
	}

	protected void notifyUnexpectedDisconnection(String sysMsg, ThermaLib.ClientCallbacks.DeviceDisconnectionReason reason) {
		Intent intent = new Intent("uk.co.galnorio.thermalib.unxdscn");
		intent.putExtra("uk.co.galnorio.thermalib.daddr", getIdentifier());
		intent.putExtra("uk.co.galnorio.thermalib.ddr", reason);
		if (sysMsg != null)
			intent.putExtra("uk.co.galnorio.thermalib.sysmsg", sysMsg);
		sendBroadcast(intent, System.currentTimeMillis());
	}

	protected void notifyRefreshComplete(boolean userRequested) {
		Intent intent = new Intent("uk.co.galnorio.thermalib.drfrcmplt");
		intent.putExtra("uk.co.galnorio.thermalib.daddr", getIdentifier());
		intent.putExtra("uk.co.galnorio.thermalib.usrref", userRequested);
		sendBroadcast(intent, System.currentTimeMillis());
	}

	protected void notifyRssiUpdated(int rssi, long timestamp) {
		Intent intent = new Intent("uk.co.galnorio.thermalib.drssi");
		intent.putExtra("uk.co.galnorio.thermalib.daddr", getIdentifier());
		intent.putExtra("uk.co.galnorio.thermalib.drssival", rssi);
		sendBroadcast(intent, timestamp);
	}

	protected void notifyBatteryLevel(int batteryLevel, long timestamp) {
		Intent intent = new Intent("uk.co.galnorio.thermalib.dbat");
		intent.putExtra("uk.co.galnorio.thermalib.daddr", getIdentifier());
		intent.putExtra("uk.co.galnorio.thermalib.dbatlev", batteryLevel);
		sendBroadcast(intent,timestamp);
	}

	protected void notifyDeviceNotification(int id, byte[] payload, long timestamp) {
		Intent intent = new Intent("uk.co.galnorio.thermalib.dnot");
		intent.putExtra("uk.co.galnorio.thermalib.daddr", getIdentifier());
		intent.putExtra("uk.co.galnorio.thermalib.dnotid", id);
		intent.putExtra("uk.co.galnorio.thermalib.dnotpyld", payload);
		sendBroadcast(intent, timestamp);
	}

	protected void notifyReady() {
		broadcast("uk.co.galnorio.thermalib.drdy", System.currentTimeMillis());
	}

	private void broadcast(String broadcast, long timestamp) {
		Intent intent = new Intent(broadcast);
		intent.putExtra("uk.co.galnorio.thermalib.daddr", getIdentifier());
		sendBroadcast(intent, timestamp);
	}

	private void broadcastWithExtra(String broadcast, String extra, String extraArg, long timestamp) {
		Intent intent = new Intent(broadcast);
		intent.putExtra("uk.co.galnorio.thermalib.daddr", getIdentifier());
		intent.putExtra(extra, extraArg);
		sendBroadcast(intent, timestamp);
	}

	private void sendBroadcast(Intent intent, long timestamp) {
		// Every notification carries a timestamp extra; the receiver falls back to the receive
		// time only if it is absent.
		intent.putExtra("uk.co.galnorio.thermalib.tmstmp", timestamp);
		// Delivery goes through the local broadcast manager, so only receivers in this app's
		// process see these events.
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Builds a readable, tabulated description of this device.
	 * 
	 * @return information about this device
	 */
	public String description()
	{
		StringBuilder s = new StringBuilder();
		s.append("Device{");
		appendDetails(s);
		s.append("\n}");
		return s.toString();
	}
	
	protected void appendDetails(StringBuilder s)
	{
		s.append("\n\tNAME: " + this.getDeviceName());
		s.append("\n\tADDRESS: " + this.getIdentifier());
		s.append("\n\tCONNECTION STATE: " + this.getConnectionState().toString());
		s.append("\n\tBATTERY LEVEL:" + this.getBatteryLevel());
		s.append("\n\tRSSI:" + getRssi());
	}
	
	
	/**
	 * Used to get the address of a Device, which can be used as a unique reference by an Android 
	 * application. This is the same as the device identifier.
	 * 
	 * @return the device address, as a String
	 */
	public String getDeviceAddress() {
	    return getIdentifier();
	}

	/**
	 * @return the device identifier, as a String
	 */
	@Override
	public String getIdentifier() {
		return identifier;
	}

	@Override
	public final Sensor getSensor(int sensorIndex) {
		// Sensors beyond getMaxSensorCount() are hidden, even while they still sit in the list
		// before syncSensors() trims it; any out-of-range index gives null, not an exception.
		return sensorIndex >= 0 && sensorIndex < sensors.size() && sensorIndex < getMaxSensorCount() ?
				sensors.get(sensorIndex) : null;
	}
	
	/**
	 * Simple accessor for the transport type
	 * @return the transport type given at construction
	 */
	@Override
	public int getTransportType()
	{
		return transportType;
	}

	/**
	 * Assign a new RSSI value for the given Device.
	 *
	 * @param rssi signal strength
	 */
	protected void setRssi(int rssi) {
        this.rssi = rssi;
	}

	/**
	 * Gets RSSI for this Device.
	 * @return int
	 */
	public int getRssi() {
	    return rssi;
	}
	
	/**
	 * Getter method for private List<Sensor> sensors.
     *
     * @return 0 or more {@link Sensor}s
	 */
	@Override
	public final List<Sensor> getSensors() {
		return sensors;
	}
	/**
	 * Implementation of Object method equals() 
	 * 
	 * @return boolean - is the Object a Device of the same class, with the same transport type and identifier.
	 */
	public boolean equals(Object o)
	{
		boolean equal = false;
		if (this == o) {
			equal = true;
		}
		else if (o != null && o.getClass() == this.getClass()) {
			Device D = (Device)o;
			// Equality needs the same concrete class, transport type and identifier; hashCode uses
			// only the identifier, which stays consistent because equal objects share it.
			equal = getTransportType() == D.getTransportType() && getIdentifier().equals(D.getIdentifier());
		}
		return equal;
	}
	
	/**
	 * Override hashCode() to match equals()
	 */
	public int hashCode()
	{
		// A null identifier makes this, and equals() on a non-identical object, throw
		// NullPointerException.
		return getIdentifier().hashCode();
	}
		
	/* *******************************************************************************************/
	/** Temperature conversion utility functions
	 * Convert a given dbTemperature (degrees Celsius) to the currently selected temperature unit.
     *
     * @param degreesCelsius the temperature in Celsius
     * @return the equivalent temperature in the current temperature unit
	 */
	public float inCurrentUnits(float degreesCelsius) {
		// -9999 is passed through unconverted so that value is not scaled into another unit.
		// Example: 100 C in FAHRENHEIT gives 100 * 1.8 + 32 = 212.
		if (degreesCelsius != Sensor.NO_VALUE) {
			float temperature;
			switch (getUnit()) {
				case FAHRENHEIT:
					temperature = degreesCelsius * 1.8f + 32.0f;
					break;
				case CELSIUS:
				// Any unit other than FAHRENHEIT returns the Celsius value unchanged.
				default:
					temperature = degreesCelsius;
					break;
			}
			return temperature;
		}
		return degreesCelsius;
	}
	
	public int getTransmissionInterval() {
		logCall("getTransmissionInterval");
		return getMeasurementInterval();
	}
	
	public void setTransmissionInterval(int transmissionInterval) {
		logCall("setTransmissionInterval");
		setMeasurementInterval(transmissionInterval);
	}
					
	public long getNextTransmissionTime() {
		logCall("getTransmissionTime");
		return 0;
	}
	
	public BatteryWarningLevel getBatteryWarningLevel() {
		logCall("getBatteryWarningLevel");
		return BatteryWarningLevel.FULL;
	}
	
	public Unit getUnit() {
		return getDisplayedUnitForGenericSensorType(Sensor.GenericType.TEMPERATURE);
	}
	
	public void setUnit(Unit unit) {
		setDisplayedUnitForGenericSensorType(Sensor.GenericType.TEMPERATURE, unit);
	}
	
	public float getEmissivity() {
		logCall("getEmissivity");
		return 0;
    }

    @Override
    public float getHighAutoScaleValue() {
        return 1000f;
    }

    @Override
    public float getLowAutoScaleValue() {
        return -200f;
    }

    public void setEmissivity(float emissivity) throws ThermaLibException {
		throw new ThermaLibException(
				String.format("setEmissivity() attempted on unsupported device %s(type %s)",
						getSerialNumber(), getDeviceType().toString()));
    }

	@Override
	public void setPollInterval(int msPollRate) throws ThermaLibException {
		throw new ThermaLibException("Attempt to set poll rate on a non-polled device");
	}

	@Override
	public int getPollInterval() {
		logCall("getPollInterval");
		return 0;
	}

	@Override
	public int getFeatures() {
		return getDeviceType().getFeatures();
	}

	@Override
	public boolean hasFeature(int feature) {
		// True if any bit in feature is set in the device-type mask, not only if all of them are.
		return (feature & getFeatures()) != 0;
	}

	void logCall(String methodName) {
		DeviceLog.logUnimplemented(this, "Device." + methodName);
	}
		
	/**
	 * Base implementation: this device has no remote settings.
	 */
	@Override
	public RemoteSettings getRemoteSettings() { return null; }

	protected HashMap<Sensor, ReadingHistory.ReadingSeries> getReadingHistory() {
        return null;
    }
}
