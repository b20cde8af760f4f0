/*
 * Base error value for the BLE layer, made of a BleErrorCode and a text description. It implements
 * Serializable and does not extend Throwable, so it is never thrown; callbacks such as
 * OperationCallback.onFailure receive it as a plain value.
 */
package app.ble.exception;

import java.io.Serializable;

public class BleException implements Serializable {
    public BleErrorCode code;
    public String description;

    public BleException(BleErrorCode code, String description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public String toString() {
        return "BleException{" +
                "code=" + code +
                ", description='" + description + '\'' +
                '}';
    }
}
