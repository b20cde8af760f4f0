/*
 * Error with code TIMEOUT and a fixed description; it takes no arguments.
 */
package app.ble.exception;

/**
 * <p>Description : 蓝牙异常</p>
 */
public class BleTimeoutException extends BleException {

    public BleTimeoutException() {
        super(BleErrorCode.TIMEOUT, "Timeout Exception Occurred! ");
    }
}
