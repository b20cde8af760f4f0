package uk.co.galnorio.thermalib;

/**
 * Parent class of the Sensor implementations of each Device type. Readings are in the sensor
 * type's base unit (Celsius for temperatures), alarm limits in the displayed unit; -9999
 * (NO_VALUE) means no value, or an alarm that is off.
 */
abstract class BaseSensor implements Sensor {

    private final int index;

    BaseSensor(int index) {
        this.index = index;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public State getState() {
        Device device = getDevice();
        // The order decides which state wins: CONNECTING first, so a connecting device never
        // reports DISCONNECTED.
        if (device.getConnectionState() == Device.ConnectionState.CONNECTING) {
            return State.CONNECTING;
        } else if (!device.isConnected()) {
            return State.DISCONNECTED;
        } else if (!isEnabled()) {
            return State.DISABLED;
        } else if (isFault()) {
            return State.FAULT;
        } else if (device.getBatteryWarningLevel() == Device.BatteryWarningLevel.CRITICAL) {
            return State.LOW_BATTERY;
        }
        return State.OK;
    }

    @Override
    public Device.Unit getDisplayUnit() {
        return getDevice().getDisplayedUnitForGenericSensorType(getGenericType());
    }

    @Override
    public Device.Unit getReadingUnit() {
        return getGenericType().getUnit();
    }

    @Override
    public String getReadingAsDisplayed() {
        float reading = getReading();
        // String.format uses the default locale, so the decimal separator may be a comma.
        return reading == NO_VALUE ? "--"
                : String.format("%.1f%s", inCurrentUnits(reading), getDisplayUnit().getUnitString());
    }

    @Override
    public LimitTrimUnit getLimitTrimUnit() {
        switch (getDisplayUnit()) {
            case CELSIUS:
                return LimitTrimUnit.LIMIT_TRIM_UNIT_DEG_CELSIUS;
            case FAHRENHEIT:
                return LimitTrimUnit.LIMIT_TRIM_UNIT_DEG_FARENHEIT;
            case RELATIVEHUMIDITY:
                return LimitTrimUnit.LIMIT_TRIM_UNIT_PERCENT_RELATIVE_HUMIDITY;
            case PH:
                return LimitTrimUnit.LIMIT_TRIM_UNIT_PH;
            default:
                // Display units with no matching limit or trim unit map to UNKNOWN.
                return LimitTrimUnit.LIMIT_TRIM_UNIT_UNKNOWN;
        }
    }

    @Override
    public boolean isHighAlarmEnabled() {
        return getHighAlarm() != NO_VALUE;
    }

    @Override
    public boolean isHighAlarmBreached() {
        float reading = getReading();
        // The reading is converted first because limits are kept in the displayed unit. A reading
        // equal to the limit is not a breach.
        return isHighAlarmEnabled() && reading != NO_VALUE && inCurrentUnits(reading) > getHighAlarm();
    }

    /**
     * A breached alarm is signalled only by a device with a buzzer or visual alarm indicator.
     */
    @Override
    public boolean isHighAlarmSignalled() {
        return isHighAlarmBreached() && getDevice().hasFeature(Device.Feature.ALARM);
    }

    @Override
    public void disableHighAlarm() {
        // NO_VALUE as the limit is what marks the alarm as off.
        setHighAlarm(NO_VALUE);
    }

    @Override
    public boolean isLowAlarmEnabled() {
        return getLowAlarm() != NO_VALUE;
    }

    @Override
    public boolean isLowAlarmBreached() {
        float reading = getReading();
        // Strictly below, so a reading equal to the limit is not a breach.
        return isLowAlarmEnabled() && reading != NO_VALUE && inCurrentUnits(reading) < getLowAlarm();
    }

    @Override
    public boolean isLowAlarmSignalled() {
        return isLowAlarmBreached() && getDevice().hasFeature(Device.Feature.ALARM);
    }

    @Override
    public void disableLowAlarm() {
        setLowAlarm(NO_VALUE);
    }

    /**
     * An enabled sensor of a ready device that gives no reading is at fault.
     */
    @Override
    public boolean isFault() {
        // A disabled sensor, or one on a device that is not ready, never counts as at fault.
        return getDevice().isReady() && isEnabled() && getReading() == NO_VALUE;
    }

    @Override
    public GenericType getGenericType() {
        return getType().getGenericType();
    }

    /**
     * Converts a value in this sensor's base unit into its displayed unit; -9999 stays as it is.
     */
    @Override
    public float inCurrentUnits(float reading) {
        // Only temperatures are converted; other types already read in their displayed unit.
        return getGenericType() == GenericType.TEMPERATURE
                ? DeviceLog.applyUnit(reading, getDisplayUnit()) : reading;
    }

    /**
     * The measurement range of the sensor's type, in the displayed unit.
     */
    @Override
    public Range getRange() {
        Range range = getType().getRange();
        return getGenericType() == GenericType.TEMPERATURE ? range.rangeInUnits(getDisplayUnit()) : range;
    }

    /**
     * A reading with its timestamp in milliseconds and the index of the sensor it came from.
     */
    static class Reading implements ReadingHistory.TimestampedReading {
        private final float value;
        private final long timeStamp;
        /**
         * Not final: it is set after construction and stays 0 until then.
         */
        private int sensorIndex;

        Reading(float value, long timeStamp) {
            this.value = value;
            this.timeStamp = timeStamp;
        }

        void setSensorIndex(int sensorIndex) {
            this.sensorIndex = sensorIndex;
        }

        @Override
        public float getValue() {
            return value;
        }

        @Override
        public long getTimeStamp() {
            return timeStamp;
        }

        int getSensorIndex() {
            return sensorIndex;
        }
    }
}
