package uk.co.galnorio.thermalib;

import java.util.List;

/**
 * The calls that CloudAdapter makes on the cloud service: the app key, the devices it may reach,
 * access to them and their settings.
 */
interface CloudClient {

    boolean hasAppKey();

    /**
     * Throws CloudException when the service cannot be reached or refuses the request.
     */
    List<ClientDevice> getDevices() throws CloudException;

    boolean generateKey();

    String getAppKey();

    boolean authenticateKey();

    /**
     * Returns true only when the key is new to this client.
     */
    boolean setAppKey(String appKey);

    boolean requestDeviceAccess(String identifier, String key);

    boolean revokeDeviceAccess(String identifier);

    /**
     * CloudClientImpl accepts only DeviceSettingsImpl instances here.
     */
    boolean updateSettings(Device device, RemoteSettings settings);

    /**
     * A device that the service lists for this app key.
     */
    interface ClientDevice {
        String getAddress();

        String getInfo();
    }
}
