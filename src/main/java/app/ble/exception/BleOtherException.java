/*
 * Error with code OTHER_ERR whose description is supplied by the caller.
 */
package app.ble.exception;

public class BleOtherException extends BleException {

    public BleOtherException(String description) {
        super(BleErrorCode.OTHER_ERR, description);
    }
}
