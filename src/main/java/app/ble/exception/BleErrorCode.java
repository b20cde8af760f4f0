package app.ble.exception;

public enum BleErrorCode {

    TIMEOUT,            // ble 操作超时

    CONNECT_ERR,        // ble 连接错误

    GATT_ERR,           // gatt 操作错误

    INITIATED_ERR,      // 蓝牙未启

    OTHER_ERR          // 其他错误

}
