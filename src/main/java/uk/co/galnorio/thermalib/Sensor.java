/*
 * Describes one input channel of a Device: its reading with unit and timestamp, name, enabled
 * state, trim value and date, and separate high and low alarms that each have a limit, an enabled
 * flag and signalled and breached flags. The nested types hold fixed data. Type gives each kind of
 * input a label, a measurable Range and a GenericType. GenericType ties that kind to a base Unit,
 * Range converts itself to another unit, and LimitTrimUnit and State carry the display labels that
 * toString returns.
 */
package uk.co.galnorio.thermalib;

import uk.co.galnorio.thermalib.Device.DateStamp;
import uk.co.galnorio.thermalib.Device.Unit;

public interface Sensor {
    /**
     * A sentinel of -9999, far below every Type range listed below (the lowest bound is -273), so
     * it cannot be mistaken for a value inside a listed range.
     */
    public static final float NO_VALUE = -9999;

    public abstract Device getDevice();

    public abstract boolean isEnabled();

    public abstract String getName();

    public abstract boolean setName(String name);

    public abstract State getState();

    public abstract Unit getDisplayUnit();

    public abstract float getReading();

    public abstract String getReadingAsDisplayed();

    public abstract Unit getReadingUnit();

    public abstract LimitTrimUnit getLimitTrimUnit();

    public abstract long getReadingTimestamp();

    public abstract float getTrimValue();

    public abstract void setTrimValue(float trimValue);

    /**
     * This returns nothing, so the date reaches the caller by being written into the DateStamp
     * passed in.
     */
    public abstract void getTrimSetDate(DateStamp result);

    public abstract void setTrimSetDate(DateStamp trimSetDateSeconds);

    public abstract boolean isHighAlarmSignalled();

    public abstract boolean isHighAlarmBreached();

    public abstract float getHighAlarm();

    public abstract void setEnabled(boolean enabled);

    public abstract void setHighAlarm(float valueInDisplayedTempUnits);

    public abstract boolean isHighAlarmEnabled();

    public abstract void disableHighAlarm();

    public abstract boolean isLowAlarmSignalled();

    public abstract boolean isLowAlarmBreached();

    public abstract float getLowAlarm();

    public abstract void setLowAlarm(float valueInDisplayedTempUnits);

    public abstract boolean isLowAlarmEnabled();

    public abstract void disableLowAlarm();

    public abstract int getIndex();

    public abstract boolean isFault();

    public abstract Type getType();
    
    public abstract GenericType getGenericType();

    public abstract float inCurrentUnits(float reading);
    
    public abstract Range getRange();
    
    /**
     * Fields are public and writable, and the constructor is package-private, so only code in this
     * package creates ranges.
     */
    public static class Range {
        public float low;
        public float high;
        
        Range(float low, float high) {
            this.low = low;
            this.high = high;
        }
        
        /**
         * Each bound is converted through DeviceLog.applyUnit and then rounded towards the middle,
         * so the result lies within the converted range. For example, a converted low of -49.6
         * becomes -49 and a converted high of 349.4 becomes 349. A new Range is returned and this
         * one is left unchanged.
         */
        public Range rangeInUnits(Unit destUnit) {
            float newLow = (float)Math.ceil(DeviceLog.applyUnit(low, destUnit)); // round inwards
            float newHigh = (float)Math.floor(DeviceLog.applyUnit(high, destUnit)); // as above
            return new Range(newLow, newHigh);
        }

    }
    
    public enum Type {
        INPUT_TYPE_UNKNOWN("(Unknown type)", -273, 500, GenericType.UNKNOWN),
        INPUT_TYPE_K_THERMOCOUPLE("Detachable type-K Thermocouple",
                -200, 1372, GenericType.TEMPERATURE),
        INPUT_TYPE_K_THERMOCOUPLE_FIXED("Fixed type-K Thermocouple",
                -50, 300, GenericType.TEMPERATURE),
        INPUT_TYPE_INFRARED_TYPE_1("Infrared (Type 1)", -50, 350, GenericType.TEMPERATURE),
        INPUT_TYPE_SIMULATED("Simulated", -200, 1372, GenericType.TEMPERATURE),
        INPUT_TYPE_INTERNAL_THERMISTOR("Internal Thermistor", 0, 50, GenericType.TEMPERATURE),  
        INPUT_TYPE_EXTERNAL_THERMISTOR("External Thermistor", -40, 125, GenericType.TEMPERATURE),
        INPUT_TYPE_T_THERMOCOUPLE("T Thermocouple", -100, 400, GenericType.TEMPERATURE),
        INPUT_TYPE_HUMIDITY_TEMPERATURE("Humidity Temperature", -20, 85, GenericType.TEMPERATURE),
        INPUT_TYPE_HUMIDITY("Humidity", 0, 100, GenericType.HUMIDITY),
        /**
         * This shares its label and range with INPUT_TYPE_EXTERNAL_THERMISTOR, so toString gives
         * the same text for both and only name() tells them apart.
         */
        INPUT_TYPE_EXTERNAL_THERMISTOR_CONNECTOR("External Thermistor", -40, 125, GenericType.TEMPERATURE);
        
        private String description;
        private Range range;
        private GenericType genericType;

        Type(String description, float low, float high, GenericType genericType) {
            this.description = description;
            // Each constant holds one Range for its lifetime, and getRange returns that same
            // object, so a write to its public fields is seen by every later caller.
            this.range = new Range(low, high);
            this.genericType = genericType;
        }
        @Override
        public String toString() {
            return description;
        }
        public Range getRange() {
            return range;
        }
        public GenericType getGenericType() {
            return genericType;
        }
    }
    
    /**
     * Maps each kind of measurement to the Unit its values are in. getUnit has package access
     * only.
     */
    public enum GenericType {
        UNKNOWN(Unit.UNKNOWN), TEMPERATURE(Unit.CELSIUS), 
        HUMIDITY(Unit.RELATIVEHUMIDITY), ACIDITY(Unit.PH) ;
        Unit unit;
        GenericType(Unit unit) {
            this.unit = unit;
        }
        Unit getUnit() {
            return unit;
        }
    }
    
    public enum LimitTrimUnit {
        LIMIT_TRIM_UNIT_UNKNOWN("(Unknown unit)"),
        LIMIT_TRIM_UNIT_DEG_CELSIUS("\u00B0C"), // '\u00b0' = 'DEGREE SIGN'
        LIMIT_TRIM_UNIT_DEG_FARENHEIT("\u00B0F"),
        LIMIT_TRIM_UNIT_PERCENT_RELATIVE_HUMIDITY("% relative humidity"),
        LIMIT_TRIM_UNIT_PH("(pH)");

        private String label;
        LimitTrimUnit(String label) {
            this.label = label;
        }
        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * toString returns the lower-case label rather than the constant name.
     */
    public enum State {
        DISCONNECTED("disconnected"), CONNECTING("connecting"), OK("ok"),
        LOW_BATTERY("low battery"), FAULT("fault"), DISABLED("disabled");

        private String label;
        State(String label) {
            this.label = label;
        }
        @Override
        public String toString() {
            return label;
        }
    }
}
