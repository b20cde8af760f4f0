/*
 * Generic result listener: success delivers a typed value with a status, and failure delivers a
 * BleException.
 */
package app.ble.listener;

import app.ble.exception.BleException;

public interface OperationCallback<T> {

    void onSuccess(T result, int status);

    void onFailure(BleException exception);

}
