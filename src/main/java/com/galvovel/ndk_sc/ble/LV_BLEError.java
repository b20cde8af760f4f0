package com.galvovel.ndk_sc.ble;

/**
 * Lock operation results. The codes run 0x00 to 0x10 in declaration order.
 */
public enum LV_BLEError {
	//成功
	SUCCESS(0x00),
	//扫描超时
	SCAN_TIMEOUT(0x01),
	//连接失败
	CONNECT_FAILURE(0x02),
	//连接超时
	CONNECT_TIMEOUT(0x03),
	//服务发现失败
	DISCOVER_SERVICES_FAILURE(0x04),
	//获取服务错误
	GET_SERVICE_ERROR(0x05),
	//获取特征错误
	GET_CHARACTERISTIC_ERROR(0x06),
	//使能通知错误
	ENABLE_NOTIFY_ERORR(0x07),
	//写特征错误
	WRITER_CHARACTERISTIC_ERROR(0x08),
	//通信超时
	COMMUNICATION_TIMEOUTS(0x09),
	//收到错误的报文
	REV_MESSAGE_ERROR(0x0a),
	//已经为双锁
	KEY_DOUBLELOCK(0x0b),
	//手机时间错误
	KEY_TIME_ERROR(0x0c),
	//手机钥匙门号不对应
	KEY_ROOM_ERROR(0x0d),
	//手机钥匙已过期
	KEY_REPLACE_ERROR(0x0e),
	//手机钥匙已注销
	KEY_FORBIDDEN_ERROR(0x0f),
	//其他错误
	KEY_OTHER_ERROR(0x10);
	
	private int code;
	private LV_BLEError(int code){
		this.code = code;
	}
	
	/**
	 * Numeric value of this result.
	 */
	public int getCode(){
		return code;
	}
}
