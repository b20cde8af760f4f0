/*
 * Lets library code fill in a cloud device's settings object and read some values back, including
 * a DeviceSettingsImpl snapshot. The settings cover sensor fields, device information, update
 * timestamps and sampling values. Sensor methods take the sensor's index as their first argument.
 */
package uk.co.galnorio.thermalib;

import java.util.Date;

/**
 * The library's side of a cloud device's settings: what the service reports and what the user
 * changes, beyond the read-only RemoteSettings.
 */
interface CloudDeviceSettingsInternal {

    void setSensorHighAlarmEnabled(int index, boolean value);

    void setSensorLowAlarmEnabled(int index, boolean value);

    void setSensorHighLimit(int index, float value);

    void setSensorLowLimit(int index, float value);

    void setSensorName(int index, String value);

    void setSensorAlarmDelay(int index, long value);

    void setSensorTrimDate(int index, Date value);

    void setSensorTrimValue(int index, float value);

    void setSensorEnabled(int index, boolean value);

    void setSensorType(int index, Sensor.Type value);

    void setManufacturerName(String value);

    void setFirmwareVersion(String value);

    void setRawBatteryLevel(int value);

    void setBroadcastUpdate(Date value);

    void setSettingsUpdate(Date value);

    String getManufacturerName();

    String getFirmwareVersion();

    int getRawBatteryLevel();

    /**
     * The update timestamps are set as Date values but read back as long values.
     */
    long getBroadcastUpdate();

    long getSettingsUpdate();

    long getNextTransmission();

    Sensor.Type getSensorType(int index);

    /**
     * Gives a sensor's stored reading as a BaseSensor.Reading, the same type that setLastSample
     * stores.
     */
    BaseSensor.Reading getLastSavedReading(int index);

    /**
     * Returns a DeviceSettingsImpl, the type that CloudClientImpl.updateSettings casts its
     * settings to before sending them.
     */
    DeviceSettingsImpl getSnapshot();

    void setAuditEnabled(boolean value);

    void setTemperatureDisplayUnit(Device.Unit unit);

    void setLastSample(int index, BaseSensor.Reading r);

    void setMeasurementInterval(int value);

    void setSampleCount(long value);

    void setStartDate(Date value);

    void setTransmissionInterval(int value);

    void setMaxSensorCount(int maxSensorCount);
}
