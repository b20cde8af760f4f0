/*
 * Error with code INITIATED_ERR and a fixed description; it takes no arguments.
 */
package app.ble.exception;

public class BleInitiatedException extends BleException {

    public BleInitiatedException() {
        super(BleErrorCode.INITIATED_ERR, "Initiated Exception Occurred! ");
    }
}
