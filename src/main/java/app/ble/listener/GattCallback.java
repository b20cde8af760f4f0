/*
 * Listener through which a GATT operation reports its start, its outcome with the raw gatt status,
 * and its failures as BleException values.
 */
package app.ble.listener;

import android.bluetooth.BluetoothGatt;

import app.ble.exception.BleException;

public interface GattCallback {

    void onStart();

    void onScanFailure(BleException exception);

    void onGattResult(BluetoothGatt gatt, int status);

    void onError(BleException exception);
}
