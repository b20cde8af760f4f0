/*
 * Extends Device with setters for identity, battery level, sensor count, protocol and
 * availability, so a simulated device's details can be set rather than read from hardware. It also
 * hands out per-sensor SensorParameters.
 */
package uk.co.galnorio.thermalib;

/**
 * This interface is an enhanced version of the Device, that allows us to mock the device details.
 */
public interface SimulatedDevice extends Device {
    public void setDeviceName(String deviceName);
    public void setSerialNumber(String serialNumber);
    public void setBatteryLevel(int batteryLevel);
    public void setModelNumber(String modelNumber);
    public void setDeviceAddress(String deviceAddress);
    public void setManufacturerName(String manufacturerName);
    public void setHardwareRevision(String hardwareRevision);
    public void setFirmwareRevision(String firmwareRevision);
    public void setSoftwareRevision(String softwareRevision);
    public void setMaxSensorCount(int maxSensorCount);
    public void setProtocolVersion(String protocolVersion);
    public void setAvailable(boolean available);
    public boolean isAvailable();
    
    /**
     * A plain holder with public, writable fields defaulting to 20, 0.1 and 0.2.
     * getSensorParameters returns one for a given sensor index.
     */
    class SensorParameters {
        public float initialReading = 20;
        public float readingStep = 0.1f;
        public float randomVariation = 0.2f;
    }
    public SensorParameters getSensorParameters(int sensorIndex);
}
