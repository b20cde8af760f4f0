// Stand-in for the managed peer of Therma in the Mono for Android host: each native method hands
// its call, with its arguments unchanged, to ManagedPeer, which logs it.
package beldaza;

import mono.android.ManagedPeer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.ThermaLib.ClientCallbacks.DeviceDisconnectionReason;
import uk.co.galnorio.thermalib.ThermaLib.ScanResult;

@Implements(Therma.class)
public class ShadowTherma {
    @RealObject
    private Therma therma;

    @Implementation
    protected void n_onScanComplete(int transport, ScanResult result, int deviceCount, String message) {
        ManagedPeer.forward(therma, "n_onScanComplete", transport, result, deviceCount, message);
    }

    @Implementation
    protected void n_onDeviceUpdated(Device device, long timestamp) {
        ManagedPeer.forward(therma, "n_onDeviceUpdated", device, timestamp);
    }

    @Implementation
    protected void n_onUnexpectedDeviceDisconnection(Device device, String message, DeviceDisconnectionReason reason, long timestamp) {
        ManagedPeer.forward(therma, "n_onUnexpectedDeviceDisconnection", device, message, reason, timestamp);
    }

    @Implementation
    protected void n_onBatteryLevelReceived(Device device, int level, long timestamp) {
        ManagedPeer.forward(therma, "n_onBatteryLevelReceived", device, level, timestamp);
    }

    @Implementation
    protected void n_onDeviceAccessRequestComplete(Device device, boolean success, String message) {
        ManagedPeer.forward(therma, "n_onDeviceAccessRequestComplete", device, success, message);
    }

    @Implementation
    protected void n_onDeviceConnectionStateChanged(Device device, Device.ConnectionState state, long timestamp) {
        ManagedPeer.forward(therma, "n_onDeviceConnectionStateChanged", device, state, timestamp);
    }

    @Implementation
    protected void n_onDeviceDeleted(String deviceIdentifier, int transportType) {
        ManagedPeer.forward(therma, "n_onDeviceDeleted", deviceIdentifier, transportType);
    }

    @Implementation
    protected void n_onDeviceNotificationReceived(Device device, int notificationType, byte[] payload, long timestamp) {
        ManagedPeer.forward(therma, "n_onDeviceNotificationReceived", device, notificationType, payload, timestamp);
    }

    @Implementation
    protected void n_onDeviceReady(Device device, long timestamp) {
        ManagedPeer.forward(therma, "n_onDeviceReady", device, timestamp);
    }

    @Implementation
    protected void n_onDeviceRevokeRequestComplete(Device device, boolean success, String message) {
        ManagedPeer.forward(therma, "n_onDeviceRevokeRequestComplete", device, success, message);
    }

    @Implementation
    protected void n_onMessage(Device device, String message, long timestamp) {
        ManagedPeer.forward(therma, "n_onMessage", device, message, timestamp);
    }

    @Implementation
    protected void n_onNewDevice(Device device, long timestamp) {
        ManagedPeer.forward(therma, "n_onNewDevice", device, timestamp);
    }

    @Implementation
    protected void n_onRefreshComplete(Device device, boolean success, long timestamp) {
        ManagedPeer.forward(therma, "n_onRefreshComplete", device, success, timestamp);
    }

    @Implementation
    protected void n_onRemoteSettingsReceived(Device device) {
        ManagedPeer.forward(therma, "n_onRemoteSettingsReceived", device);
    }

    @Implementation
    protected void n_onRequestServiceComplete(int transportType, boolean success, String message, String detail) {
        ManagedPeer.forward(therma, "n_onRequestServiceComplete", transportType, success, message, detail);
    }

    @Implementation
    protected void n_onRssiUpdated(Device device, int rssi) {
        ManagedPeer.forward(therma, "n_onRssiUpdated", device, rssi);
    }
}
