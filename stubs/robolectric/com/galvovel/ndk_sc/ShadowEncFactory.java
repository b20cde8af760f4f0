// Stand-in for EncFactory's native library (native-lib), which is not in the tree. Codes are
// computed from the arguments: encAuthCode/decAuthCode mask the 4 bytes with a SHA-256 of the MAC
// (each undoes the other), newCheck is the first 6 bytes of a SHA-256 of the data. decStr decodes
// nothing: it returns 16 characters derived from its argument, used as key material.
package com.galvovel.ndk_sc;

import app.doorkey.DoorKeyUtils;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EncFactory.class)
public class ShadowEncFactory {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static String encAuthCode(byte[] data, String key) {
        byte[] mask = sha256(key.getBytes(StandardCharsets.US_ASCII));
        byte[] code = new byte[4];
        for (int i = 0; i < 4; i++) {
            code[i] = (byte) (data[i] ^ mask[i]);
        }
        return DoorKeyUtils.bytesToHex(code);
    }

    @Implementation
    protected static String decAuthCode(byte[] data, String key) {
        return encAuthCode(data, key);
    }

    @Implementation
    protected static String newCheck(byte[] data) {
        return DoorKeyUtils.bytesToHex(Arrays.copyOf(sha256(data), 6));
    }

    @Implementation
    protected static String decStr(String data) {
        return DoorKeyUtils.bytesToHex(sha256(data.getBytes(StandardCharsets.US_ASCII))).substring(0, 16);
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
