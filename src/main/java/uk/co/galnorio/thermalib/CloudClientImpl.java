/*
 * Fulfils CloudClient by forwarding every call to a method inherited from CloudSoapProtocol. The
 * only additions are a list copy in getDevices and a cast in updateSettings; results and
 * exceptions come through unchanged.
 */
package uk.co.galnorio.thermalib;

import java.util.ArrayList;
import java.util.List;

/**
 * CloudClient over the SOAP protocol of the cloud service.
 */
class CloudClientImpl extends CloudSoapProtocol implements CloudClient {

    @Override
    public boolean hasAppKey() {
        return isKeyReady();
    }

    @Override
    public List<ClientDevice> getDevices() throws CloudException {
        // Copies the discovered devices into a new list typed as ClientDevice, so each call gives
        // the caller its own list.
        return new ArrayList<ClientDevice>(discoverDevices());
    }

    @Override
    public boolean generateKey() {
        return requestNewKey();
    }

    @Override
    public String getAppKey() {
        return getKeyString();
    }

    @Override
    public boolean authenticateKey() {
        return checkKey();
    }

    @Override
    public boolean setAppKey(String appKey) {
        return applyKeyString(appKey);
    }

    @Override
    public boolean requestDeviceAccess(String identifier, String key) {
        return registerDevice(identifier, key);
    }

    @Override
    public boolean revokeDeviceAccess(String identifier) {
        return removeDevice(identifier);
    }

    @Override
    public boolean updateSettings(Device device, RemoteSettings settings) {
        // Settings must be a DeviceSettingsImpl; any other RemoteSettings implementation makes
        // this cast throw ClassCastException before anything is sent.
        return sendSettings(device, (DeviceSettingsImpl) settings);
    }
}
