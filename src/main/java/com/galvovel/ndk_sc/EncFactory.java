/*
 * Exposes native string routines as static methods. The static block loads native-lib when the
 * class is first initialized, so a failed load leaves the whole class unusable.
 */
package com.galvovel.ndk_sc;

public class EncFactory {
   static {
        System.loadLibrary("native-lib");
   }

    /*
    * @param data       传入的字节流
    * @param key        传入的密钥
    * */
    public native static String encAuthCode(byte[] data, String key);
    public native static String decAuthCode(byte[] data, String key);
    public native static String newCheck(byte[] data);
    public native static String decStr(String data);
}
