/*
 * Holds one sensor's name, enabled state, type, alarm flags and limits, alarm delay, trim value
 * and date, and last sample, with plain getters and setters and a copy constructor. The setters
 * store what they are given without checks, so null or out-of-range values pass straight through.
 */
package uk.co.galnorio.thermalib;

import java.util.Date;

/**
 * The settings of one sensor of a cloud device, as DeviceSettingsImpl holds them.
 */
class SensorSettings {
    /**
     * A new sensor is enabled, with an empty name and unknown type, both alarms off, zero for the
     * limits, delay and trim value, and a trim date at the Date epoch (0 ms).
     */
    private String name = "";
    private boolean enabled = true;
    private Sensor.Type type = Sensor.Type.INPUT_TYPE_UNKNOWN;
    private boolean highAlarmEnabled;
    private boolean lowAlarmEnabled;
    private float highLimit;
    private float lowLimit;
    private long alarmDelay;
    private float trimValue;
    private Date trimDate = new Date(0);
    private BaseSensor.Reading lastSample;

    SensorSettings() {
    }

    /**
     * The trim date is cloned, so later changes to the original do not reach the copy.
     */
    SensorSettings(SensorSettings original) {
        name = original.name;
        enabled = original.enabled;
        type = original.type;
        highAlarmEnabled = original.highAlarmEnabled;
        lowAlarmEnabled = original.lowAlarmEnabled;
        highLimit = original.highLimit;
        lowLimit = original.lowLimit;
        alarmDelay = original.alarmDelay;
        trimValue = original.trimValue;
        // A null trim date, which setTrimDate can store, is copied as null rather than cloned.
        trimDate = original.trimDate == null ? null : (Date) original.trimDate.clone();
        // The last sample is shared, not copied: both objects hold the same Reading, and
        // setSensorIndex on it changes it for both.
        lastSample = original.lastSample;
    }

    String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    Sensor.Type getType() {
        return type;
    }

    void setType(Sensor.Type type) {
        this.type = type;
    }

    boolean isHighAlarmEnabled() {
        return highAlarmEnabled;
    }

    void setHighAlarmEnabled(boolean highAlarmEnabled) {
        this.highAlarmEnabled = highAlarmEnabled;
    }

    boolean isLowAlarmEnabled() {
        return lowAlarmEnabled;
    }

    void setLowAlarmEnabled(boolean lowAlarmEnabled) {
        this.lowAlarmEnabled = lowAlarmEnabled;
    }

    float getHighLimit() {
        return highLimit;
    }

    void setHighLimit(float highLimit) {
        this.highLimit = highLimit;
    }

    float getLowLimit() {
        return lowLimit;
    }

    void setLowLimit(float lowLimit) {
        this.lowLimit = lowLimit;
    }

    long getAlarmDelay() {
        return alarmDelay;
    }

    void setAlarmDelay(long alarmDelay) {
        this.alarmDelay = alarmDelay;
    }

    float getTrimValue() {
        return trimValue;
    }

    void setTrimValue(float trimValue) {
        this.trimValue = trimValue;
    }

    /**
     * Returns the stored Date itself, so changing it changes this sensor's trim date; only the
     * copy constructor clones it.
     */
    Date getTrimDate() {
        return trimDate;
    }

    /**
     * Keeps the caller's Date without cloning it, so later changes by the caller reach this
     * object.
     */
    void setTrimDate(Date trimDate) {
        this.trimDate = trimDate;
    }

    BaseSensor.Reading getLastSample() {
        return lastSample;
    }

    void setLastSample(BaseSensor.Reading lastSample) {
        this.lastSample = lastSample;
    }
}
