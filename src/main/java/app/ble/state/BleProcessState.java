package app.ble.state;

public enum BleProcessState {

    SCAN_PROCESS(1),// 向设备扫描

    SCAN_SUCCESS(2),// 扫描到设备

    SCAN_TIMEOUT(3),// 扫描超时

    CONNECT_PROCESS(4),// 连接设备

    CONNECT_SUCCESS(5),  // 连接成功

    CONNECT_FAILURE(6), // 连接失败

    CONNECT_TIMEOUT(7),    // 连接超时

    DISCONNECT(8); // 连接关闭

    /**
     * The code passed in is not stored, so callers can only tell states apart by their enum
     * identity or ordinal.
     */
    BleProcessState(int code) {
    }
}
