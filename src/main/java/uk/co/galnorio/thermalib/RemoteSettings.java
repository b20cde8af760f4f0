/*
 * Declares read-only access to a device's stored configuration: per-sensor values are looked up by
 * an integer id, and device-wide values take no argument, with no setters offered.
 */
package uk.co.galnorio.thermalib;

import java.util.Date;

public interface RemoteSettings {

    public abstract String getSensorName(int id);

    public abstract boolean isSensorEnabled(int id);

    /**
     * Each alarm side has an enabled flag separate from its limit, so a limit can be read whether
     * or not that alarm is on.
     */
    public abstract boolean isSensorLowAlarmEnabled(
            int id);

    public abstract float getSensorLowLimit(int id);

    public abstract boolean isSensorHighAlarmEnabled(
            int id);

    public abstract float getSensorHighLimit(
            int id);

    public abstract long getSensorAlarmDelay(int id);

    public abstract float getSensorTrimValue(int id);

    public abstract Date getSensorTrimDate(int id);

    public abstract int getMaxSensorCount();

    public abstract Date getStartDate();

    public abstract int getSignalStrength();

    public abstract long getSampleCount();

    public abstract int getMeasurementInterval();

    public abstract int getTransmissionInterval();

    public abstract boolean isAuditEnabled();

    public abstract Device.Unit getTemperatureDisplayUnit();

}
