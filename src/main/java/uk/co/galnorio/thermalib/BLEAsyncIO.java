package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Queued GATT reads and writes of a connected Bluetooth LE device.
 */
interface BLEAsyncIO {

    void writeCharacteristic(BluetoothGattCharacteristic c);

    void writeDescriptor(BluetoothGattDescriptor d);

    void readCharacteristic(BluetoothGattCharacteristic c);

    void readDescriptor(BluetoothGattDescriptor d);

    /**
     * The number of queued reads and writes not yet done.
     */
    int queueSize();
}
