/*
 * Wraps a failed GATT connection as a BleException with code CONNECT_ERR. It keeps the
 * BluetoothGatt and the raw status so toString can report both together with the base code and
 * description.
 */
package app.ble.exception;

import android.bluetooth.BluetoothGatt;

public class BleConnectException extends BleException {
    public int gattStatus;  //gatt返回状态码
    public BluetoothGatt gatt;  // gatt返回状态

    public BleConnectException(BluetoothGatt gatt, int status) {
        super(BleErrorCode.CONNECT_ERR, "Connect Exception Occurred! ");
        this.gatt = gatt;
        this.gattStatus = status;
    }

    @Override
    public String toString() {
        return "ConnectException{" +
                "gattStatus=" + gattStatus +
                ", bluetoothGatt=" + gatt +
                "} " + super.toString();
    }
}
