/*
 * Simulates a device with no hardware behind it. A static registry hands out one instance per
 * identifier, and each instance has settable identity strings, battery level and signal strength.
 * Connecting calls syncSensors, marks the device connected and takes an immediate reading. It then
 * runs two main-looper handler loops: one moves every sensor's reading each measurement interval,
 * the other reports the battery level every ten seconds. Disconnecting cancels both loops. Each
 * inner sensor takes its start value and per-tick step from the device's parameter array at its
 * own index, and each setter on it fires a device update notification.
 */
package uk.co.galnorio.thermalib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/** Class representing a simulated device. */
class SimulatedDeviceImpl extends AbstractDevice implements SimulatedDevice {

	/**
	 * Static registry shared by every instance; getOrCreateDevice only adds to it, and getDevices
	 * hands out this same list rather than a copy.
	 */
	private static List<SimulatedDeviceImpl> devices = new ArrayList<SimulatedDeviceImpl>();
	/**
	 * Pre-incremented before use, so the first generated serial is SIM00001.
	 */
	private static int deviceCounter = 0;	// used to generate serial numbers for automatically created simulated devices
	
	/**
	 * Indexed by sensor index and built with two entries to match the default maxSensorCount of 2;
	 * loadParameters and getSensorParameters throw ArrayIndexOutOfBoundsException for any other
	 * index.
	 */
	private SensorParameters[] sensorParameters;
	
    private String manufacturerName = "ETI Ltd";
    private String serialNumber;
    private String modelNumber = "SIM-001";
    private String protocolVersion = "1.0";	// also used as the hardware revision
    private String softwareRevision = "1.0";
    private String firmwareRevision = "1.0";
    private String deviceName;
    private String devicePeripheralId;
    private int    maxSensorCount = 2;
    private int    batteryLevel = 100;
    private int    rssi = -20;
    private boolean available = true;
    /**
     * One timestamp for the whole device, written by whichever sensor simulated a reading last, so
     * every sensor reports the same value.
     */
    private long readingTimestamp = 0;    
        
    /**
     * Bound to the main looper, so both reading tasks and the notifications they trigger run on
     * the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    
    private String deviceDescription;

	private Device.Unit displayedUnit = Device.Unit.CELSIUS;
	/**
	 * Zero stops periodic readings: sendReadings, setMeasurementInterval and scheduleSendReadings
	 * all skip scheduling when it is 0.
	 */
	private int measurementInterval = 1;	// in seconds
	private int autoOffInterval = 0;
	

	/**
	 * initSensorParameters runs before anything else can build a SimulatedSensor, because each
	 * sensor reads sensorParameters as it is constructed.
	 */
	SimulatedDeviceImpl(Context context, String identifier, String serialNumber) {
		super(context, identifier, ThermaLib.Transport.SIMULATED);
		
		devicePeripheralId = identifier;
		this.serialNumber = serialNumber;
		
		initSensorParameters();

		setReady(false);
		
		setConnectionState(Device.ConnectionState.AVAILABLE, System.currentTimeMillis());
	}


	/**
	 * Runs one round of readings; sendReadings then re-posts this task, which keeps the chain
	 * going until cancelSendReadings removes it.
	 */
	private Runnable sendReadingsTask = new Runnable() {
		@Override
		public void run() {
			Log.d("SimulatedDevice", "SENDING READINGS");
			sendReadings();
		}
	};

	/**
	 * Re-posts itself every 10000 ms, so the battery level is reported every ten seconds until
	 * stopReadingLoop removes it.
	 */
	private Runnable readingTask = new Runnable() {
		@Override
		public void run() {
			notifyBatteryLevel(batteryLevel, System.currentTimeMillis());
			if(handler != null)
				handler.postDelayed(this, 10000);
		}
	};


	/**
	 * The cast assumes every sensor came from createSensor, which only builds SimulatedSensor
	 * instances.
	 */
	private void sendReadings() {
		for(Sensor s : getSensors()) {
			SimulatedSensor ss = (SimulatedSensor)s;
			ss.simulateReading();
		}
		if(measurementInterval != 0)
			scheduleSendReadings();
	}


	/**
	 * Sensor 0 wanders about 20 by up to 0.5 each tick and sensor 1 about 30 by up to 1.5; a step
	 * of 0 means no steady drift.
	 */
	private void initSensorParameters() {
		SensorParameters tc1Parameters = new SensorParameters();
		tc1Parameters.randomVariation = 0.5f;
		tc1Parameters.initialReading = 20;
		tc1Parameters.readingStep = 0;

		SensorParameters tc2Parameters = new SensorParameters();
		tc2Parameters.randomVariation = 1.5f;
		tc2Parameters.initialReading = 30;
		tc2Parameters.readingStep = 0;
		
		sensorParameters = new SensorParameters[] {
			tc1Parameters,
			tc2Parameters
		};
	}


	/**
	 * Linear search by identifier. A null or unmatched identifier creates a device whose
	 * identifier is generated, not the one requested, so asking again with that same unknown
	 * identifier creates yet another device.
	 */
	static SimulatedDevice getOrCreateDevice(Context context, String identifier) {
		SimulatedDeviceImpl device = null;
		
		if(identifier != null) {
			for(SimulatedDeviceImpl d : devices) {
				if(d.getIdentifier().equals(identifier)) {
					device = d;
					break;
				}
			}
		}
		
		if(device == null) {
			// Zero-pads to five digits: counter 1 gives serial SIM00001 and identifier
			// ADR:SIM00001.
			String serial = String.format("SIM%05d", ++deviceCounter);
			String id = "ADR:" + serial;			
			device = new SimulatedDeviceImpl(context, id ,serial);
			devices.add(device);
		}
		
		return device;
	}

	
	static List<SimulatedDeviceImpl> getDevices() {
		return devices;
	}

    
	@Override
	protected Sensor createSensor(int index)
    {
    	return new SimulatedSensor(index);
    }


	//
	// Specific methods of the SimulatedDevice interface.
	// These are all unavailable when a real device is used.
	//
	
    @Override
	public void setManufacturerName(String name) {
		this.manufacturerName = name;
	}

	@Override
	public void setSerialNumber(String number) {
		this.serialNumber = number;
	}

	@Override
	public void setModelNumber(String number) {
		this.modelNumber = number;
	}

	@Override
	public void setProtocolVersion(String version) {
		this.protocolVersion = version;
	}

	/**
	 * Hardware revision and protocol version share one field, so setting either changes both
	 * getters.
	 */
	@Override
	public void setHardwareRevision(String revision) {
		this.protocolVersion = revision;
	}

	@Override
	public void setSoftwareRevision(String revision) {
		this.softwareRevision = revision;
	}

	@Override
	public void setFirmwareRevision(String version) {
		this.firmwareRevision = version;
	}

	@Override
	public void setDeviceName(String name) {
		this.deviceName = name;
	}

	/**
	 * This changes what getIdentifier returns, so later getOrCreateDevice lookups must use the new
	 * address.
	 */
	@Override
	public void setDeviceAddress(String address) {
		this.devicePeripheralId = address;
	}

	@Override
	public void setMaxSensorCount(int maxSensorCount) {
		this.maxSensorCount = maxSensorCount;
	}

	@Override
	public void setBatteryLevel(int percent) {
		this.batteryLevel = percent;
	}

	@Override
	protected void setRssi(int rssi) {
		this.rssi = rssi;
	}

    @Override
	public String getManufacturerName() {
		return manufacturerName;
	}

	@Override
	public String getSerialNumber() {
		return serialNumber;
	}

	@Override
	public String getModelNumber() {
		return modelNumber;
	}

	@Override
	public String getProtocolVersion() {
		return protocolVersion;
	}

	@Override
	public String getHardwareRevision() {
		return protocolVersion;
	}

	@Override
	public String getSoftwareRevision() {
		return softwareRevision;
	}

	@Override
	public String getFirmwareRevision() {
		return firmwareRevision;
	}

	@Override
	public String getDeviceName() {
		// Until a name is set, built from the serial number: serial "SIM00001" gives "SIM00001
		// Simulated".
		return deviceName != null ? deviceName : serialNumber + " Simulated";
	}

	@Override
	public String getIdentifier() {
		return devicePeripheralId;
	}

	@Override
	public int getMaxSensorCount() {
		return maxSensorCount;
	}

	@Override
	public int getBatteryLevel() {
		return batteryLevel;
	}

	/**
	 * Ranges are checked from the middle down: 100 or 71 gives FULL, 70 gives HALF, 30 gives LOW,
	 * and 10, 0 or any negative value gives CRITICAL.
	 */
	@Override
	public BatteryWarningLevel getBatteryWarningLevel() {
		if ((batteryLevel > 30) && (batteryLevel <= 70))
			return BatteryWarningLevel.HALF;
		if ((batteryLevel > 10) && (batteryLevel <= 30))
			return BatteryWarningLevel.LOW;
		if (batteryLevel <= 10)
			return BatteryWarningLevel.CRITICAL;

		return BatteryWarningLevel.FULL;
	}

	@Override
	public int getRssi() {
		return rssi;
	}

	/**
	 * The type argument is ignored; one unit applies to every generic sensor type.
	 */
	@Override
	public Unit getDisplayedUnitForGenericSensorType(Sensor.GenericType type) {
		return displayedUnit;
	}

	@Override
	public void setDisplayedUnitForGenericSensorType(Sensor.GenericType type, Unit unit) {
		this.displayedUnit = unit;
	}

	@Override
	public int getMeasurementInterval() {
		return measurementInterval;
	}

	/**
	 * Cancelling first keeps at most one pending reading task; this reschedules even while the
	 * device is not connected.
	 */
	@Override
	public void setMeasurementInterval(int seconds) {
		cancelSendReadings();
		this.measurementInterval = seconds;
		if(seconds != 0)
			scheduleSendReadings();		// Schedule the next reading (if interval > 0)
	}

	@Override
	public int getAutoOffInterval() {
		return autoOffInterval;
	}

	@Override
	public void setAutoOffInterval(int autoOffInterval) {
		this.autoOffInterval = autoOffInterval;
	}

	
	//
	// Specific methods of the Device interface.
	//
	
    @Override
    public void refresh() {
    	// Nothing to do here for a simulated device
    }

    @Override
    public void updateRssi() {
    	// Nothing to do here for a simulated device
    }

    @Override
    public void sendCommand(int commandId, byte[] data) {
    	// Do nothing
    }

	@Override
    public DeviceType getDeviceType()
    {
    	return DeviceType.SIMULATED;
    }

    @Override
    public int getTransportType() {
    	return ThermaLib.Transport.SIMULATED;
    }


	@Override
    public boolean isSensorEnabled(int i)
    {
		// An out-of-range index gives false instead of reaching getSensor.
		return isValidSensorIndex(i) ? getSensor(i).isEnabled() : false;
    }


	/**
	 * sendReadings already schedules the next round, and scheduleMeasurement cancels and re-posts
	 * it, so only one reading task is left pending.
	 */
	@Override
	public void requestConnection() throws IllegalStateException, ThermaLibException {
		syncSensors();
		// Set connected		
		setConnectionState(Device.ConnectionState.CONNECTED, System.currentTimeMillis());
		// send initial readings
		sendReadings();
		// check if we need to start a measurement, and if so start it
		scheduleMeasurement();
		// start reading loop
		startReadingLoop();
		// set the ready flag
		setReady(true);
	}

	
	private void scheduleMeasurement() {
		scheduleSendReadings();		
	}


	private void startReadingLoop() {
		handler.post(readingTask);
	}


	private void stopReadingLoop() {
		handler.removeCallbacks(readingTask);
	}


	/**
	 * Seconds are turned into handler delay milliseconds: an interval of 1 posts the task 1000 ms
	 * ahead.
	 */
	private void scheduleSendReadings() {
		cancelSendReadings();
		if(measurementInterval != 0) {
			int millis = measurementInterval * 1000;
			handler.postDelayed(sendReadingsTask, millis);
		}
	}

	
	/**
	 * Both loops are removed before the state changes, so no reading or battery report follows the
	 * DISCONNECTED notification.
	 */
	@Override
	public void requestDisconnection() throws IllegalStateException 
	{
		cancelSendReadings();
		stopReadingLoop();
		setReady(false);		
		setConnectionState(Device.ConnectionState.DISCONNECTED, System.currentTimeMillis());
	}

	
	private void cancelSendReadings() {
		handler.removeCallbacks(sendReadingsTask);
	}
	

	@Override
	public String description() {
		return deviceDescription;
	}


	private boolean isValidSensorIndex(int index) {
		if((index < 0) || (index >= getSensors().size())) {
			return false;
		}
		return true;
	}


	@Override
	public SimulatedDevice.SensorParameters getSensorParameters(int index) {
		return sensorParameters[index];
	}

	
    /**
     * Any state other than UNAVAILABLE counts, so a connected device is also available.
     */
    @Override
    public boolean isAvailable()
    {
    	return getConnectionState() != Device.ConnectionState.UNAVAILABLE;
    }
    
    @Override
    public void setAvailable(boolean available)
    {
    	// Making a device unavailable does not stop its reading loops. Making it available only
    	// leaves the UNAVAILABLE state and leaves every other state alone.
    	if(!available) {
    		setConnectionState(Device.ConnectionState.UNAVAILABLE, System.currentTimeMillis());
     	} else if(getConnectionState() == Device.ConnectionState.UNAVAILABLE) {
     		setConnectionState(Device.ConnectionState.AVAILABLE, System.currentTimeMillis());
    	}
    }

        
	/** *************************************************************************
	 * Class representing a sensor for {@link uk.co.galnorio.thermalib.SimulatedDevice}.
	 */
	class SimulatedSensor extends BaseSensor
	{
		/**
		 * This is the same object the device array holds, so the step reversal in simulateReading
		 * is visible through getSensorParameters.
		 */
		private SensorParameters parameters;
		private String sensorName = "";
	    private float trimValue = 0;

		/**
		 * Dates are copied in and out with setFrom, so no caller-supplied DateStamp is kept or
		 * exposed.
		 */
		private Device.DateStamp trimSetDate = new Device.DateStamp();
		/**
		 * Overwritten by loadParameters with the parameter's initial reading during construction.
		 */
		private float reading = 20;
		private float highAlarm = NO_VALUE;
		private float lowAlarm = NO_VALUE;
		private boolean enabled = true;
		private State state = State.DISCONNECTED;
		private boolean fault = false;


		SimulatedSensor(int index)        
		{
			super(index);
			loadParameters();
		}


		private void loadParameters() {
			parameters = sensorParameters[getIndex()];			
			reading = parameters.initialReading;
		}


		@Override
		public Device getDevice() {
			return SimulatedDeviceImpl.this;		
		}


		void setReading(float reading) {
			this.reading = reading;	
			SimulatedDeviceImpl.this.notifyUpdated(System.currentTimeMillis());
		}
		
		
		@Override
		public String getName() {
			return sensorName;
		}


		@Override
		public boolean setName(String name) {
			sensorName = name;
			SimulatedDeviceImpl.this.notifyUpdated(System.currentTimeMillis());
			return true;
		}


		@Override
		public void setTrimValue(float trim) {
			this.trimValue = trim;
			SimulatedDeviceImpl.this.notifyUpdated(System.currentTimeMillis());
		}

	    @Override
		public void setTrimSetDate(Device.DateStamp dateStamp) {
			trimSetDate.setFrom(dateStamp);
			SimulatedDeviceImpl.this.notifyUpdated(System.currentTimeMillis());
		}

	    @Override
		public float getReading() {
			// A disabled sensor still keeps its last reading but reports NO_VALUE.
			return isEnabled() ? reading : NO_VALUE;
		}


		@Override
		public float getHighAlarm() {
			return highAlarm;
		}


		@Override
		public void setHighAlarm(float alarm) {
			this.highAlarm = alarm;			
			SimulatedDeviceImpl.this.notifyUpdated(System.currentTimeMillis());
		}


		@Override
		public float getLowAlarm() {
			return lowAlarm;
		}


		@Override
		public void setLowAlarm(float alarm) {
			this.lowAlarm = alarm;			
			SimulatedDeviceImpl.this.notifyUpdated(System.currentTimeMillis());
		}


		@Override
		public float getTrimValue()
		{
			return trimValue;
		}

	    @Override
		public void getTrimSetDate(Device.DateStamp out_date) {
			out_date.setFrom(trimSetDate);
		}

	    @Override
		public Type getType() {
			return Type.INPUT_TYPE_SIMULATED;
		}


		@Override
		public boolean isEnabled() {
			return enabled;
		}


		@Override
		public void setEnabled(boolean enabled) {
			// Only enabling a disabled sensor restarts the schedule, and only disabling the last
			// enabled sensor cancels the device-wide pending readings.
			boolean othersEnabled = false;
			for(Sensor s : getSensors())
				othersEnabled |= s != this && s.isEnabled();
			if(enabled && !this.enabled)
				scheduleMeasurement();
			else if(!enabled && !othersEnabled)
				cancelSendReadings();

			// Assigned only after the checks above, which need the old value of this.enabled.
			this.enabled = enabled;
			SimulatedDeviceImpl.this.notifyUpdated(System.currentTimeMillis());
		}


		@Override
		public boolean isFault() {
			return fault;
		}
		

		private void simulateReading() {
			// Uniform noise in the range from minus to plus randomVariation: with 0.5 the offset
			// falls between -0.5 and 0.5.
			float randomVariation = ((float)(2.0 * Math.random() * parameters.randomVariation)) - parameters.randomVariation;
			// Once the reading reaches 1400 or -220 the drift direction flips; with a step of 0
			// the flip has no effect.
			if(reading >= 1400 || reading <= -220)
				parameters.readingStep = -parameters.readingStep;
			setReading(reading + parameters.readingStep + randomVariation);
			// Stamped after setReading, so listeners notified inside setReading still see the
			// previous timestamp.
			readingTimestamp  = System.currentTimeMillis();
		}


		@Override
		public long getReadingTimestamp() {
			return readingTimestamp;
		}

	}
	
}
