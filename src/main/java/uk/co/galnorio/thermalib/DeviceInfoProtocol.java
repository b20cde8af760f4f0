/*
 * Reads the standard device information strings and the battery level from a connected device, and
 * reports which services it needs. bindCharacteristics looks up the characteristic handles, and
 * setCharacteristics runs it before finishBinding. Each getter decodes the value last held by its
 * handle, so results only mean something after binding and a read. checkUpgrade collects the
 * hardware and software revision strings as their characteristics arrive. Once it holds both, it
 * derives its result from the hardware revision.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Collection;
import java.util.UUID;

/** Standard device information and battery characteristics. */
class DeviceInfoProtocol extends BLEProtocolDelegate implements BLEProtocolDelegate.BaseBinder, BLEProtocolDelegate.Binder {

    protected static String logTag = "BLEProtocolDelegate";

    /**
     * Assigned only in bindCharacteristics; getBatteryLevel checks its handle for null before
     * reading it.
     */
    private BluetoothGattCharacteristic batteryLevelCharacteristic;
    private BluetoothGattCharacteristic manufacturerNameCharacteristic;
    private BluetoothGattCharacteristic serialNumberCharacteristic;
    private BluetoothGattCharacteristic modelNumberCharacteristic;
    private BluetoothGattCharacteristic hardwareRevisionCharacteristic;
    private BluetoothGattCharacteristic softwareRevisionCharacteristic;
    private BluetoothGattCharacteristic firmwareRevisionCharacteristic;

    /**
     * Field initializers, which create the service UUIDs and bindings below, run after
     * super(device) returns and before initSpecs. initSpecs therefore sees every binding already
     * created.
     */
    DeviceInfoProtocol(BluetoothLeDevice device) {
        super(device);
        initSpecs();
    }

    @Override
    public int checkUpgrade(BluetoothGattCharacteristic ch) {
        // Matching is by reference, so ch must be the very object bound in bindCharacteristics.
        // Each revision is cached only the first time it is seen, so a later re-read of the same
        // characteristic does not replace the cached string.
        if (ch == hardwareRevisionCharacteristic && cachedHardwareRevision == null) {
            cachedHardwareRevision = getHardwareRevision();
        } else if (ch == softwareRevisionCharacteristic && cachedSoftwareRevision == null) {
            cachedSoftwareRevision = getSoftwareRevision();
        }
        // Both revision strings must have been read before deciding
        if ((cachedHardwareRevision == null) || (cachedSoftwareRevision == null))
            return -1;
        // With both strings cached, only the hardware revision decides the result; the software
        // revision only gates it.
        return parseRevision(cachedHardwareRevision);
    }

    @Override
    public void bindCharacteristics(BluetoothGatt gatt) {
        serialNumberCharacteristic = findCharacteristic(gatt, serialNumberUuid);
        modelNumberCharacteristic = findCharacteristic(gatt, modelNumberUuid);
        manufacturerNameCharacteristic = findCharacteristic(gatt, manufacturerNameUuid);
        hardwareRevisionCharacteristic = findCharacteristic(gatt, hardwareRevisionUuid);
        firmwareRevisionCharacteristic = findCharacteristic(gatt, firmwareRevisionUuid);
        softwareRevisionCharacteristic = findCharacteristic(gatt, softwareRevisionUuid);
        batteryLevelCharacteristic = findCharacteristic(gatt, batteryLevelUuid);
    }

    @Override
    public void setCharacteristics(BluetoothGatt gatt) {
        // Handles are assigned before finishBinding is called, so this order must stay.
        bindCharacteristics(gatt);
        finishBinding();
    }

    @Override
    public Collection<BluetoothGattCharacteristic> getReadCharacteristics() {
        return super.getReadCharacteristics();
    }

    @Override
    public boolean isBatteryNotificationCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Reference comparison. Before binding the field is null, so only a null argument would
        // match.
        return characteristic == batteryLevelCharacteristic;
    }

    @Override
    public int getBatteryLevel() {
        // Gives 0 when the handle is missing or its value is empty. Otherwise it reads the first
        // byte as unsigned, so 0xff gives 255 rather than -1.
        int v = 0;

        if (this.batteryLevelCharacteristic != null && hasLength(this.batteryLevelCharacteristic, 1)) {
            v = this.batteryLevelCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        }

        return v;
    }

    @Override
    public String getManufacturerName() {
        return readStringValue(this.manufacturerNameCharacteristic);
    }

    @Override
    public String getSerialNumber() {
        return readStringValue(this.serialNumberCharacteristic);
    }

    @Override
    public String getModelNumber() {
        return readStringValue(this.modelNumberCharacteristic);
    }

    @Override
    public String getHardwareRevision() {
        return readStringValue(this.hardwareRevisionCharacteristic);
    }

    /**
     * Set only by checkUpgrade while still null, so it keeps the first software revision read for
     * the life of this object.
     */
    private String cachedSoftwareRevision = null;

    @Override
    public String getSoftwareRevision() {
        return readStringValue(this.softwareRevisionCharacteristic);
    }

    /**
     * Like cachedSoftwareRevision, it is set once by checkUpgrade and never reset.
     */
    private String cachedHardwareRevision = null;

    @Override
    public String getFirmwareRevision() {
        return readStringValue(this.firmwareRevisionCharacteristic);
    }

    /*---------------------------------------------------------------------------------------------
    Protocol specifications - this is where the protocol implementation differs between versions.
    ---------------------------------------------------------------------------------------------*/

    private final UUID genericAccessServiceUuid = createServiceUuid(
            "Generic Access Service",
            "00001800-0000-1000-8000-00805f9b34fb"
    );
    private final UUID genericAttributeServiceUuid = createServiceUuid(
            "Generic Attribute Service",
            "00001801-0000-1000-8000-00805f9b34fb"
    );
    private final UUID batteryServiceUuid = createServiceUuid(
            "Battery Service",
            "0000180f-0000-1000-8000-00805f9b34fb"
    );
    /**
     * Must stay declared above the bindings that name it, since Java rejects a simple-name forward
     * reference in a field initializer.
     */
    private final UUID deviceInfoServiceUuid = createServiceUuid(
            "Device Information Service",
            "0000180a-0000-1000-8000-00805f9b34fb"
    );

    private final GattBinding serialNumberUuid = createBinding(
            "Serial Number",
            deviceInfoServiceUuid,
            "00002a25-0000-1000-8000-00805f9b34fb",
            GattBinding.READ
    );
    private final GattBinding modelNumberUuid = createBinding(
            "Model Number",
            deviceInfoServiceUuid,
            "00002a24-0000-1000-8000-00805f9b34fb",
            GattBinding.READ
    );
    private final GattBinding manufacturerNameUuid = createBinding(
            "Manufacturer name",
            deviceInfoServiceUuid,
            "00002a29-0000-1000-8000-00805f9b34fb",
            GattBinding.READ
    );
    private final GattBinding hardwareRevisionUuid = createBinding(
            "Hardware Revision",
            deviceInfoServiceUuid,
            "00002a27-0000-1000-8000-00805f9b34fb",
            GattBinding.READ
    );
    private final GattBinding firmwareRevisionUuid = createBinding(
            "Firmware Revision",
            deviceInfoServiceUuid,
            "00002a26-0000-1000-8000-00805f9b34fb",
            GattBinding.READ
    );
    private final GattBinding softwareRevisionUuid = createBinding(
            "Software Revision",
            deviceInfoServiceUuid,
            "00002a28-0000-1000-8000-00805f9b34fb",
            GattBinding.READ
    );
    /**
     * Flagged for notify as well as read; isBatteryNotificationCharacteristic recognises its
     * updates by handle.
     */
    private final GattBinding batteryLevelUuid = createBinding(
            "Battery Level",
            batteryServiceUuid,
            "00002a19-0000-1000-8000-00805f9b34fb",
            GattBinding.READ | GattBinding.NOTIFY
    );

    /**
     * Built from the fields above, so it must follow them. getRequiredServices returns this array
     * itself, so a caller that changes it changes what later calls return.
     */
    private final UUID[] requiredServiceUuids = {
            genericAccessServiceUuid,
            genericAttributeServiceUuid,
            batteryServiceUuid,
            deviceInfoServiceUuid
    };

    @Override
    public UUID[] getRequiredServices() {return requiredServiceUuids;}
}
