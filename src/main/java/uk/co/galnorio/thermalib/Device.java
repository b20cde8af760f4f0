package uk.co.galnorio.thermalib;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * 
 * An interface by which a user of the library can send commands to a
 * device. Objects which conform to this interface are returned by the Runtime.
 * The methods this contains are generally used in response to user-actioned
 * events (such as capturing a new reading or changing one of the displayed
 * settings).
 * 
 *
 */
public interface Device {
	
	
	/**
	 * This value indicates that no RSSI (Received Signal Strength Indicator) 
	 * measurement is available for a transport. 
	 *  
	 */
	public final static int RSSI_UNAVAIL = Integer.MIN_VALUE;
	
	
	/**
	 * Returns an int transport code; DeviceType stores one such code for each device type.
	 */
	int getTransportType();
	
	/**
	 * Returns true if the Device is ready to be used by the client. 
	 * 
	 * <p>The Device becomes ready when it has made a full update exchange with 
	 * the Library.</p>
	 * 
	 */
	boolean isReady();
	
	/**
	 * Get an android-friendly description of the provided device status information.
	 * 
	 * <p>This is not meant to provide definitive information on a device's condition or state.
	 * Rather it is intended to be useful for debugging.</p>
	 * 
	 */
	String description();
	
	/**
	 * Returns the unique device identifier of a device.
	 * 
	 */
	String getIdentifier();
	
	/**
	 * Returns the unique MAC address of a device.
	 * @deprecated see {@link Device#getIdentifier()}
	 */
	@Deprecated
	String getDeviceAddress();
	
	/**
	 * Returns the serial number of the device.
	 * <p>
	 * This is not displayed by older devices and will be null.
	 *
	 */
	String getSerialNumber();
	
	
	/**
	 * Returns the protocol version of current device connection to the app.
	 * 
	 */
	String getProtocolVersion();
	
	
	/**
	 * Returns the manufacturer's name. 
	 * <p>
	 * This is not displayed by older devices and will be null.
	 * 
	 */
	String getManufacturerName();
	
	
	/**
	 * Returns the model number of the device.
	 * <p>
	 * This is not displayed by older devices and will be null.
	 * 
	 */
	String getModelNumber();
	
	
	/**
	 * Returns the hardware revision string of the device.
	 * <p>
	 * This is not displayed by older devices and will be null.
	 * 
	 */
	String getHardwareRevision();
	
	
	/**
	 * Returns the firmware revision string of the device.
	 * <p>
	 * This is not displayed by older devices and will be null.
	 * 
	 */
	String getFirmwareRevision();
	
	
	/**
	 * Returns the software revision string of the device.
	 * <p>
	 * This is not displayed by older devices and will be null.
	 * 
	 */
	String getSoftwareRevision();
	
	
	/**
	 * Returns the set name of the device.
	 * 
	 */
	String getDeviceName();
	
	
	/**
	 * Returns the measured battery level of the device.
	 * <p>
	 * @return The battery level in %
	 * @see BatteryWarningLevel
	 * 
	 */
	int getBatteryLevel();
	
	/**
	 * Allows code to display a battery icon with low, half and full indicators.
	 * <p>
	 * There is no direct relationship between the returned {@link BatteryWarningLevel}
	 * and the % battery life returned by {@link Device#getBatteryLevel()}.
	 * 
	 */
	BatteryWarningLevel getBatteryWarningLevel();
	
	
	/**
	 * Gets the connection state of the device.
	 * 
	 */
	ConnectionState getConnectionState();	
	
	/**
	 * Whether the device is currently connected.
	 * 
	 */
	boolean isConnected();
	
	
	/**
	 * Requests that the device connect.
	 * 
	 * <p>
	 * This operation will fail unless the device is in the AVAILABLE or DISCONNECTED state.
	 * </p>
	 * 
	 * @throws {@link IllegalStateException} if the device is in an unexpected state.
	 * @throws {@link ThermaLibException} if a general error occurs.
	 * 
	 */
	void requestConnection() throws IllegalStateException, ThermaLibException;
	
	
	
	/**
	 * Requests that a device disconnect.
	 * 
	 * <p>
	 * This operation will only function if the device is in the CONNECTED or CONNECTING state.
	 * </p>
	 * 
	 * @throws {@link IllegalStateException} if the device is in an unexpected state.
	 * 
	 */
	void requestDisconnection() throws IllegalStateException;
	
	/**
	 * Refresh the data in the device. This will take an appreciable amount of time
	 * and when complete, {@link ThermaLib.ClientCallbacks#onRefreshComplete(Device, boolean, long)} 
	 * will be called with the result.
	 * 
	 */
	void refresh();	
	
    
	/**
	 * Update the RSSI (signal strength) value for a device.
	 * 
	 * <p>
	 * This is an asynchronous operation. Once updated, the system will call
	 * {@link ThermaLib.ClientCallbacks#onRssiUpdated(Device, int)}.
	 * </p>
	 * 
	 */
	void updateRssi();
	
	
	/**
	 * Gets the most recently obtained RSSI value.
	 * <p>
	 * If no value is available or the transport does not provide an RSSI measurement
	 * then {@link #RSSI_UNAVAIL} will be returned.</p>
	 * 
	 */
	int getRssi();
	
	
	
	/**
	 * Upper bound for sensor indexes: getSensor and isSensorEnabled take 0 up to this value minus
	 * 1.
	 */
	int getMaxSensorCount();


	
	
	List<Sensor> getSensors();
	
	
	/**
	 * Returns a {@link Sensor} representing the sensor at the given index.
	 * 
	 * <p>
	 * The index must lie in the range 0..{@link #getMaxSensorCount()}-1.
	 * </p>
	 * 
	 * <p>Function returns null if the sensor cannot be retrieved or is not supplied by the device.</p>
	 * 
	 */
	Sensor getSensor(int i);
	
	/**
	 * Returns true if sensor i (0-based) exists on device.
	 * 
	 */
	boolean isSensorEnabled(int i);
	
	
	/**
	 * @see RemoteSettings
	 * 
	 */	
	RemoteSettings getRemoteSettings();
	
	
	/** 
	 * Gets the measurement interval of the device in seconds.
	 * 
	 * <p>
	 * This is the interval at which readings are taken (and optionally
	 * recorded) by the device itself.
	 * </p>
	 *  
	 */
	int getMeasurementInterval();
	
	
	/**
	 * Set the measurement interval of the device, in seconds.
	 * 
	 * <p>
	 * This is the interval at which readings are taken (and optionally
	 * recorded) by the device itself.
	 * </p>
	 */
	void setMeasurementInterval(int interval);
	
	
	
	/**
	 * Get the transmission interval in seconds. This is the interval at which
	 * readings are transferred back to the Library.
	 * 
	 */
	int getTransmissionInterval();
	
	/**
	 * Set the transmission interval in seconds. This is the interval at which
	 * readings are transferred back to the Library.
	 * 
	 */
	void setTransmissionInterval(int interval);

	
	long getNextTransmissionTime();
	
	int getPollInterval();
	
	void setPollInterval(int interval) throws ThermaLibException;
	
	
	/**
	 * Gets the interval in seconds after which the device turns itself off.
	 * 
	 */
	int getAutoOffInterval();
	
	
	/**
	 * User sets the time(s) after which the device should disconnect.
	 * 
	 * @param interval Interval in seconds, 0 means no auto-off allowed. 
	 * 
	 */
	void setAutoOffInterval(int interval);
	
	
	/**
	 * Gets the emissivity setting for this device.
	 * 
	 * <p>Emissivity is an indication of the effectivity of a medium to 
	 * emit thermal (long-wave - IR) energy from its surface.</p>
	 * 
	 * <p>A value of 1 is the ideal black-body situation; 0 means the Infrared thermometer does not
	 * have the correct value of it's emissivity set, and is probably measuring incorrectly.</p>
	 * 
	 * @see Sensor#getEmissivity()
	 * 
	 */
	float getEmissivity();
	
	
	/**
	 * Sets the emissivity for the device target material being tested.
	 * 
	 * <p>Emissivity is an indication of the effectivity of a medium to 
	 * emit thermal (long-wave - IR) energy from its surface.</p>
	 * 
	 * <p><b>Note that if emissivity is set incorrectly in an IR thermometer,
	 * the resultant values will be incorrect.</b></p>
	 * 
	 * @see Sensor#getEmissivity()
	 * @see Sensor#setEmissivity(float)
	 *  
	 */
	void setEmissivity(float emissivity) throws ThermaLibException;
	
	
	/**
	 * Gives the user of the API the ability to set the unit for displaying the reading
	 * on the local device.
	 * 
	 * <p>Right now, there is only one unit for the whole device. The reported values
	 * from {@link #inCurrentUnits(float)} CANNOT simply be compared with the values
	 * on the device itself.</p>
	 * 
	 * @param unit The new unit to be used in reporting.
	 * 
	 * @see Device#inCurrentUnits(float)
	 * 
	 */
	
	@Deprecated 
	void setUnit(Unit unit);
	
	
	/**
	 * Returns the user's current unit in use for displaying the values from this device.
	 * 
	 * @see Device#setUnit(Unit)
	 * @see Device#inCurrentUnits(float)
	 * 
	 */
	@Deprecated 
	Unit getUnit();
	
	/**
	 * Converts a value into the unit from getUnit(). As setUnit warns, the result cannot simply be
	 * compared with what the device itself displays.
	 */
	@Deprecated 
	float inCurrentUnits(float value);
	
	
	void sendCommand(int commandId, byte[] params);
	
	
	/**
	 * Tests whether the device has the given {@link Feature} flag.
	 * 
	 */
	boolean hasFeature(int feature);
	
	
	/**
	 * Bit mask of Feature flags, which hasFeature tests one flag at a time. For example 41 is
	 * ALARM (32) | DISPLAY (8) | AUTO_OFF (1).
	 */
	int getFeatures();
	
	
	/**
	 * Get the measurement unit for a given sensor type.
	 * <p>If there is more than one sensor of the same type then the unit is only valid if all
	 * sensors are using the same unit.</p>
	 * @param type The measured quantity (temperature, humidity, etc).
	 * @return The measurement unit (C/F, %rh, pH).
	 * 									If there is more than one sensor measuring the quantity
	 * 									then this is just the first.
	 * 
	 */
	Unit getDisplayedUnitForGenericSensorType(Sensor.GenericType type);
	
	
	/**
	 * Set the measurement unit for a given sensor type.
	 * @param type The measured quantity (temperature, humidity, etc).
	 * @param unit The measurement unit (C/F, %rh, pH).
	 * 
	 */
	void setDisplayedUnitForGenericSensorType(Sensor.GenericType type, Unit unit);
	
	
	/**
	 * Returns the {@link DeviceType} of the device.
	 * 
	 */
	DeviceType getDeviceType();
	
	
	/**
	 * Upper and lower bounds, in degrees Celsius, for scaling a display of this device's readings.
	 * 
	 */
	float getHighAutoScaleValue();
	
	float getLowAutoScaleValue();
	
	
	/**
	 * Each flag is a distinct power of two, so flags combine with | into one int, as in
	 * DeviceType. A new flag must take the next unused bit, 64, or existing masks become
	 * ambiguous.
	 */
	static class Feature {
		
		/**
		 * 
		 * Device may be configured to turn off after a given number of seconds.
		 * 
		 */
		final static public int AUTO_OFF = 1;
		
		/**
		 * Device is polled for data.
		 * 
		 */
		final static public int POLLED_DEVICE = 2;
		
		/**
		 * Device supports adjustable emissivity.
		 * 
		 */
		final static public int EMISSIVITY = 4;
		
		/**
		 * Device has an LCD display.
		 * 
		 */
		final static public int DISPLAY = 8;
		
		/**
		 * Some settings are changed using getX/setX style commands that are not guaranteed to set.
		 * 
		 */
		final static public int ASYNCHRONOUS_SETTINGS = 16;
		
		/**
		 * Device has a buzzer or visual alarm indicator.
		 * 
		 */
		final static public int ALARM = 32;
	}
	
	
	/**
	 * NONE is -1, so it cannot collide with a command numbered from 0. The private constructor
	 * keeps this a holder of constants only.
	 */
	static public class CommandType {
		public final static int NONE = -1;
		public final static int MEASURE = 0;
		public final static int IDENTIFY = 1;
		public final static int SET_DEFAULTS = 2;
		public final static int FACTORY_RESET = 3;
		private CommandType() {}
	}
	
	
	/**
	 * Notification ids 0 to 8. The private constructor keeps this a holder of constants only.
	 */
	static public class NotificationType {
		public final static int NONE = 0;
		public final static int BUTTON_PRESSED = 1;
		public final static int SHUTDOWN = 2;
		public final static int INVALID_SETTING = 3;
		public final static int INVALID_COMMAND = 4;
		public final static int COMMUNICATION_ERROR = 5;
		public final static int UNKNOWN = 6;
		public final static int CHECKPOINT = 7;
		public final static int REQUEST_REFRESH = 8;
		
		private NotificationType() {}
		
		/**
		 * UNKNOWN (6) has no case, so it and any value outside 0..8 yield "UNKNOWN NOTIFICATION".
		 * COMMUNICATION_ERROR keeps its underscore, unlike the other texts.
		 */
		public static String toString(int type){
			String ret = "UNKNOWN NOTIFICATION";
			switch (type) {
			case NONE:
				ret = "NONE";
				break;
			case BUTTON_PRESSED:
				ret = "BUTTON PRESSED";
				break;
			case SHUTDOWN:
				ret = "SHUTDOWN";
				break;
			case INVALID_SETTING:
				ret = "INVALID SETTING";
				break;
			case INVALID_COMMAND:
				ret = "INVALID COMMAND";
				break;
			case COMMUNICATION_ERROR:
				ret = "COMMUNICATION_ERROR";
				break;
			case REQUEST_REFRESH:
				ret = "REQUEST REFRESH";
				break;
			case CHECKPOINT:
				ret = "CHECKPOINT";
				break;
			}
			return ret;
		}
	}
	
	
	public enum ConnectionState  {
		UNKNOWN("Unknown"),
		/**
		 * Device exists but is currently unavailable.
		 * 
		 */
		UNAVAILABLE("Unavailable"),
		
		AVAILABLE("Available"),
		
		DISCONNECTED("Disconnected"),

		DISCONNECTING("Disconnecting"),
		
		CONNECTING("Connecting"),
		
		CONNECTED("Connected"),
		/**
		 * 
		 * Cannot be used in current sdk version, possibly because of lack of Bluetooth Low Energy support 
		 * or service.
		 * 
		 */
		UNSUPPORTED("Unsupported"),
		
		/**
		 * 
		 * An intermediate state entered when a device is connecting and awaiting verification or pairing.
		 *  
		 */
		UNREGISTERED("Unregistered");
		
		private String description;
		ConnectionState(String description) {
			this.description= description;
		}
		
		/**
		 * Returns the display text, e.g. "Connected", not the constant name. Use name() wherever
		 * valueOf must read the value back.
		 */
		@Override
		public String toString() {
			return description;
		}
	}
	
	/**
	 * Declared from emptiest to fullest, so ordinal order is charge order. Insert any new level
	 * where it falls in that order.
	 */
	public enum BatteryWarningLevel {
		CRITICAL,
		LOW,
		HALF,
		FULL
	}
	
	
	/**
	 * Specifies all {@link Unit}s of measurements which ThermaLib currently recognizes.
	 * <p>
	 * 
	 * Some values returned by a device are relative quantities, which do not rely on this enum i.e.
	 * emissivity and %humidity.
	 */
	public enum Unit {
		FAHRENHEIT("Fahrenheit", "°F"),
		CELSIUS("Celsius", "°C"),
		RELATIVEHUMIDITY("Relative Humidity", "%rh"),
		UNKNOWN("Unknown", "(Unknown unit)"),
		PH("Acidity", "pH");
		
		private final String description;
		private final String unitString;
		Unit(String description, String unitString) {
			this.description = description;
			this.unitString = unitString;
		}
		public String getDesc() {
			return this.description;
		}
		public String getUnitString() {
			return this.unitString;
		}
	}
	
	
	/**
	 * A simple class for representing a date (two-digit year after 2000, month and day).
	 * 
	 */
	public static class DateStamp implements Comparable<DateStamp> {
		/**
		 * The fields are public and can be written without checks, so a DateStamp may hold values
		 * isValid rejects. year counts from 2000. The no-argument constructor and clear() both
		 * give 0/0/0, which is invalid.
		 */
		public byte day;
		public byte month;
		public byte year; 
		
		public DateStamp() {}
		
		
		/**
		 * Throws IllegalArgumentException for any date isValid refuses, so no object is built with
		 * invalid fields.
		 */
		public DateStamp(final byte year, final byte month, final byte day) {
			if (!isValid(year, month, day)) {
				throw new IllegalArgumentException("Device.DateStamp validation error");
			}
			this.year = year;
			this.month = month;
			this.day = day;
		}
		
		
		/**
		 * Indexed by month - 1. February's 28 is never read, because isValid handles February
		 * separately to allow the 29th in leap years.
		 */
		static byte[] daysInMonth = {
			/*Jan*/	31,
			/*Feb*/	28,
			/*Mar*/	31,
			/*Apr*/	30,
			/*May*/	31,
			/*Jun*/	30,
			/*Jul*/	31,
			/*Aug*/	31,
			/*Sep*/	30,
			/*Oct*/	31,
			/*Nov*/	30,
			/*Dec*/	31
				
		};
		
		
		/**
		 * Accepts years 1..99 (2001 to 2099), months 1..12 and days that exist in that month.
		 * Within that range every year divisible by 4 is a leap year, so year % 4 == 0 is enough:
		 * (24, 2, 29) passes, while (23, 2, 29) and (24, 2, 30) fail.
		 */
		static boolean isValid(final byte   year, 
							   final byte   month, 
							   final byte   day) {
			boolean result = year <= 99 && year > 0; 
			result = result && month >= 1 && month <= 12;
			// The month range check must come first. && stops before daysInMonth[month - 1] is
			// read for month 0 or 13, which would throw.
			result = result && day >= 1 && (month == 2 || day <= daysInMonth[month-1]);
			// February: 29 days only in leap years
			result = (month != 2 || day <= 28 || year % 4 == 0) && result;
			result = (month != 2 || day <= 29) && result;
			return result;
		}

		/**
		 * Leaves 0/0/0, which isValid rejects, so setFrom with a cleared stamp as source throws.
		 */
		public void clear() {
			year = month = day = 0; 
		}
		
		public void set(final byte year, final byte month, final byte day) {
			if (!isValid(year, month, day)) {
				throw new IllegalArgumentException("Device.DateStamp validation error");
			}
			this.year = year;
			this.month = month;
			this.day = day;
		}
		
		/**
		 * A null date leaves the stamp unchanged.
		 */
		void setFromDate(Date date) {
			if (date != null) {
				setFromMillis(date.getTime());
			}
		}
		
		
		/**
		 * Uses the default time zone and skips isValid. Calendar.MONTH is 0-based, hence the + 1.
		 * 2024 gives year 24. The byte cast wraps outside 1872 to 2127, e.g. 2128 gives -128. 2000
		 * gives 0, which isValid rejects.
		 */
		void setFromMillis(long millis) { 
			Calendar calendar = new GregorianCalendar();
			calendar.setTimeInMillis(millis);
			year = (byte) (calendar.get(Calendar.YEAR) - 2000);  
			month = (byte) (calendar.get(Calendar.MONTH) + 1);
			day = (byte) (calendar.get(Calendar.DAY_OF_MONTH)); 
		}

		/**
		 * Goes through set, so an invalid or cleared source throws IllegalArgumentException and
		 * leaves this stamp unchanged.
		 */
		void setFrom(DateStamp when) {
			set(when.year, when.month, when.day); 
		}
		
		

		@Override
		public String toString() {
			// Year 24, month 3, day 5 prints as "2024/03/05".
			return String.format("%04d/%02d/%02d", year + 2000, month, day);
		}

		/**
		 * Compares year, then month, then day, without validation. Returns 1 when compare is later
		 * than this, 0 when equal and -1 when earlier, so natural ordering sorts later dates
		 * first. For example, this 24/1/1 against 24/1/2 gives 1.
		 */
		public int compareTo(DateStamp compare) {
			/* For comparison we neither expect nor care if the dates are invalid, so we don't validate,
			 * just compare with the same logic as we would validate with*/
			if (compare.year >= year) {
				if (compare.year > year) {
					return 1;
				} else if (compare.month >= month) {
					if (compare.month > month) {
						return 1;
					} else if (compare.day >= day) {
						if (compare.day > day) {
							return 1; 
						} else {
							return 0;
						}
					}
				}
			}
			return -1; 
		}	
	
	}
	
}
