/*
 * Static helpers for a door-key client: hex encoding in both directions, AES-CBC string encryption
 * and decryption, pulling a validated "LEVEL" payload out of a byte record of length-prefixed
 * frames, and expanding a KeyRecord's door JSON into LV_PhoneKey objects. aesEncrypt emits
 * uppercase hex through bytesToHex, and aesDecrypt reads that hex back through parseHexBytes. Both
 * use the same key and IV, derived through EncFactory.decStr, so each undoes the other. No state
 * is kept between calls. Every method works only on its arguments, and buildDoorKeys reads the
 * record without changing it.
 */
package app.doorkey;

import com.galvovel.ndk_sc.EncFactory;
import com.galvovel.ndk_sc.LV_PhoneKey;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so calls need no setup and may come in any order.
 */
public class DoorKeyUtils {
    // convert byte[] to hex string
    public static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();

        // Writes two uppercase digits per byte, so the result is twice the array length; an empty
        // array gives an empty string.
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff stops sign extension: byte -1 becomes 255 and prints "ff" rather
            // than "ffffffff".
            String hex = Integer.toHexString(bytes[i] & 0xff);

            // toHexString leaves out the leading zero, so byte 10 gives "a", which is padded here
            // to "0A".
            if (hex.length() == 1) {
                builder.append("0");
            }

            builder.append(hex.toUpperCase());
        }

        return builder.toString();
    }

    // convert hex string to byte[]
    public static byte[] hexToBytes(String hexString) {
        // Null or empty input yields null, not an empty array, so callers must check for null.
        if (hexString == null || hexString.equals("")) {
            return null;
        }

        // Upper-casing lets lowercase digits match the uppercase lookup string below.
        hexString = hexString.toUpperCase();

        // Integer division drops the last character of an odd-length string, so "ABC" gives one
        // byte.
        int length = hexString.length() / 2; // hex string length

        char[] hexChars = hexString.toCharArray();
        byte[] result = new byte[length];

        for (int i = 0; i < length; i++) {
            int pos = i * 2; // char[] offset

            // Each pair becomes a high nibble then a low nibble. "0A" gives 0 << 4 | 10 = 10, and
            // "FF" gives 255, stored as byte -1.
            result[i] = (byte) ("0123456789ABCDEF".indexOf(hexChars[pos]) << 4
                    | "0123456789ABCDEF".indexOf(hexChars[pos + 1]));
        }

        return result;
    }

    // parse hex bytes from hex string
    public static byte[] parseHexBytes(String strHex)
    {
        // Unlike hexToBytes, null input throws here instead of returning null, and an empty string
        // gives an empty array. A trailing odd character is dropped in the same way.
        int len = strHex.length() / 2;  // hex string length

        byte[] hexBytes = new byte[len];

        for (int i = 0; i < len; ++i)
        {
            // Integer.valueOf with radix 16 accepts either letter case and throws
            // NumberFormatException on a non-hex pair. The cast keeps the low eight bits, so "FF"
            // gives 255 and then byte -1.
            hexBytes[i] = (byte) Integer.valueOf(strHex.substring(i * 2, i * 2 + 2), 16).intValue();
        }

        return hexBytes;
    }

    // unpack level frame
    public static byte[] unpackLevelFrame(byte[] level)
    {
        // The record is a run of frames. Each frame is a length byte, then a marker byte, and the
        // length counts the marker plus the payload after it. Frames are skipped until the first
        // one whose marker is 0xFF. That frame's payload is then checked and returned whole, or
        // the method returns null on any failure.
        byte[] levelPacket = null;

        // get packet data
        if (level != null) {
            int len = 0;
            boolean fValid = false;

            for (int index = 0; index < level.length; )
            {
                byte marker;

                try {
                    // Reading index + 1 past the end throws, so a length byte with no marker after
                    // it ends the scan as invalid.
                    len = (int)level[index] & 0xff;
                    marker = level[index + 1];
                } catch (Exception ex) { // index out of range
                    fValid = false;
                    levelPacket = null;
                    break;
                }

                if (marker == (byte)0xFF) {
                    fValid = true;

                    // Taking away the marker byte leaves the payload length; the payload starts
                    // two bytes after the length byte.
                    len -= 1;
                    if (len < 0 || index + 2 + len > level.length) { // frame runs past the record
                        fValid = false;
                        break;
                    }

                    levelPacket = new byte[len];

                    for (int i = 0; i < len; ++i) {
                        levelPacket[i] = level[index + 2 + i];
                    }
                    break;
                } else {
                    // Steps over the length byte and the len bytes it counts, landing on the next
                    // length byte. Example: frames {2, 0x01, 9} then {23, 0xFF, ...}. The first
                    // frame moves index from 0 to 3, where the second gives a 22-byte payload at
                    // offset 5.
                    index += len + 1;

                    // Reaching the end without a 0xFF marker counts as no packet.
                    if (index >= level.length) {
                        fValid = false;
                        break;
                    }
                }
            }

            // The loop only exits through a break, so fValid is true only when a 0xFF frame fit
            // inside the record. An empty record never enters the loop and so also ends with null.
            if (!fValid) {
                levelPacket = null;
            }
        }

        if (levelPacket == null) {
            return null;
        }

        // Bytes 0 to 19 are summed and bytes 20 and 21 hold the checksum, so a shorter payload
        // cannot be checked.
        if (levelPacket.length < 22) { // invalid length
            return null;
        }

        byte[] realData = new byte[5];

        // parse head
        for (int i = 0; i < 5; i++) {
            realData[i] = levelPacket[i];
        }

        // The first five bytes must spell LEVEL, decoded here with the platform default charset.
        if (!(new String(realData)).equals("LEVEL")) {
            return null;
        }

        // checksum verification
        int nsum = 0;

        // Each byte is added unsigned, so the sum lies between 0 and 20 × 255 = 5100 and always
        // fits in the 16-bit checksum.
        for (int i = 0; i < 20; i++) {
            nsum += ((int)(levelPacket[i]) & 0xff);
        }

        // The checksum is big-endian: bytes 0x13 and 0x88 stand for 0x13 × 256 + 0x88 = 5000.
        if (nsum != ((int)(levelPacket[20]) & 0xff) * 256 + ((int)(levelPacket[21]) & 0xff)) {
            return null;
        }

        // The returned array still starts with the LEVEL header and keeps the checksum and any
        // bytes after it.
        return levelPacket;
    }

    // decrypt
    public static String aesDecrypt(String sSrc) {
        // Key and IV are rebuilt on every call. AES needs the key's UTF-8 bytes to total 16, 24 or
        // 32 and the IV's to total 16, or init throws and the method returns null.
        String sKey = EncFactory.decStr("4b06250e7256604e25072f7b7341737b");

        String sIv = EncFactory.decStr("0104240f2501230e2007230022042206");

        // Null or empty input gives an empty string, while a failed decryption gives null, so
        // callers can tell the two apart.
        if (sSrc == null || sSrc.isEmpty()) {
            return "";
        }

        try {
            // Input must be hex like aesEncrypt's output. A non-hex pair throws
            // NumberFormatException, which is not among the exceptions caught below, so it reaches
            // the caller.
            byte[] raw = parseHexBytes(sSrc);

            IvParameterSpec iv = new IvParameterSpec(sIv.getBytes("UTF-8"));

            SecretKeySpec skeySpec = new SecretKeySpec(sKey.getBytes("UTF-8"), "AES");

            // "算法/模式/补码方式"
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

            // doFinal throws BadPaddingException when key and ciphertext do not match, and
            // IllegalBlockSizeException when the byte count is not a multiple of 16. Both end in a
            // null result.
            byte[] original = cipher.doFinal(raw);

            return new String(original, "UTF-8");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        // Reached only after one of the caught exceptions has been printed.
        return null;
    }

    // encrypt
    public static String aesEncrypt(String sSrc) {
        // Uses the same key and IV as aesDecrypt, so its output decrypts there.
        String sKey = EncFactory.decStr("4b06250e7256604e25072f7b7341737b");

        String sIv = EncFactory.decStr("0104240f2501230e2007230022042206");

        if (sSrc == null || sSrc.isEmpty()) {
            return "";
        }

        try {
            IvParameterSpec iv = new IvParameterSpec(sIv.getBytes("UTF-8"));

            SecretKeySpec skeySpec = new SecretKeySpec(sKey.getBytes("UTF-8"), "AES");

            // "算法/模式/补码方式"
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

            // PKCS5 padding always adds 1 to 16 bytes. A 5-byte string gives 16 bytes of
            // ciphertext and 32 hex characters, and a 16-byte string gives 32 bytes.
            byte[] encrypted = cipher.doFinal(sSrc.getBytes("UTF-8"));

            return bytesToHex(encrypted);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        // Null signals failure; empty input already returned "" above.
        return null;
    }

    /**
     * Returns a map in which "keys" holds one LV_PhoneKey per door and "count" is a boxed Long
     * equal to the list size. "result" is 0 on success and 2000 otherwise. The record must not be
     * null, since it is read before the try block.
     */
    public static HashMap<String, Object> buildDoorKeys(KeyRecord record) {
        HashMap<String, Object> resultInfo = new HashMap<String, Object>();
        ArrayList<LV_PhoneKey> keysInfo = new ArrayList<LV_PhoneKey>();

        // 2000 until all keys are built, 0 on success
        resultInfo.put("result", Integer.valueOf(2000));

        // Null or empty JSON returns only the "result" entry, with no "keys" or "count", so
        // callers must not assume those entries exist.
        if (record.doorDetailInfo == null || record.doorDetailInfo.isEmpty()) {
            return resultInfo;
        }

        long count = 0;

        try {
            JSONObject info = new JSONObject(record.doorDetailInfo);
            // optJSONArray gives null for a missing section. A record may therefore carry only
            // rooms, only access-control doors, or neither, and the last case still succeeds with
            // an empty list.
            JSONArray room = info.optJSONArray("room");
            JSONArray access = info.optJSONArray("accessControl");

            if ((room != null)) {
                for(int i = 0; i < room.length(); ++i) {
                    JSONObject doorDetail = room.getJSONObject(i);
                    String roomId = doorDetail.getString("id");
                    // The id must split into exactly five dash-separated parts: four numbers, then
                    // a suite string. String.split drops trailing empty parts, so "1-2-3-4-"
                    // yields four parts and that room is skipped without error.
                    String arRoom[] = roomId.split("-");

                    if (arRoom == null || arRoom.length != 5) {
                        continue;
                    }

                    // Eight zeros mean the room has no suite doors, so only its type 5 key is
                    // built.
                    if (arRoom[4].equals("00000000")) { // no suite
                        LV_PhoneKey levelKey = new LV_PhoneKey();

                        levelKey.setDoorName(doorDetail.optString("name"));
                        levelKey.setHotelName(record.hotelName);
                        levelKey.setHotelCode(record.hotelCode);
                        levelKey.setKeyStartTime(record.keyStartTime);
                        levelKey.setKeyEndTime(record.keyEndTime);
                        levelKey.setKeyContent(record.keyContent);
                        levelKey.setAuthCode(record.authCode);
                        levelKey.setKid(record.kid);
                        levelKey.setDoorType(5);
                        // A non-numeric part throws NumberFormatException. The catch at the end
                        // then returns the keys built so far with result 2000.
                        levelKey.setAreaId(Integer.valueOf(arRoom[0]));
                        levelKey.setBuildingId(Integer.valueOf(arRoom[1]));
                        levelKey.setFloorId(Integer.valueOf(arRoom[2]));
                        levelKey.setRoomId(Integer.valueOf(arRoom[3]));
                        levelKey.setSuiteId(0);
                        levelKey.setPublicDoorId(0);

                        if (record.doorDetailInfo == null) {
                            levelKey.setDoorDetailInfo("");
                        } else {
                            levelKey.setDoorDetailInfo(record.doorDetailInfo);
                        }

                        levelKey.setHandsFreeState(record.handsFreeState);
                        levelKey.setSemiHandsFreeState(record.semiHandsFreeState);
                        levelKey.setDoubleLockState(record.doubleLockState);
                        levelKey.setLockStayOpenState(record.lockStayOpenState);

                        if (record.lastOpenTime != null) {
                            levelKey.setLastOpenTime(record.lastOpenTime);
                        } else {
                            levelKey.setLastOpenTime("");
                        }

                        if (record.lastOpenDoorName != null) {
                            levelKey.setLastOpenDoorName(record.lastOpenDoorName);
                        } else {
                            levelKey.setLastOpenDoorName("");
                        }

                        keysInfo.add(levelKey);
                        count++;
                    } else {
                        // The room key is built as in the branch above; the loop below then adds
                        // one type 6 key for each '1' in the suite string.
                        LV_PhoneKey levelKey = new LV_PhoneKey();

                        levelKey.setDoorName(doorDetail.optString("name"));
                        levelKey.setHotelName(record.hotelName);
                        levelKey.setHotelCode(record.hotelCode);
                        levelKey.setKeyStartTime(record.keyStartTime);
                        levelKey.setKeyEndTime(record.keyEndTime);
                        levelKey.setKeyContent(record.keyContent);
                        levelKey.setAuthCode(record.authCode);
                        levelKey.setKid(record.kid);
                        levelKey.setDoorType(5);
                        levelKey.setAreaId(Integer.valueOf(arRoom[0]));
                        levelKey.setBuildingId(Integer.valueOf(arRoom[1]));
                        levelKey.setFloorId(Integer.valueOf(arRoom[2]));
                        levelKey.setRoomId(Integer.valueOf(arRoom[3]));
                        levelKey.setSuiteId(0);
                        levelKey.setPublicDoorId(0);

                        if (record.doorDetailInfo == null) {
                            levelKey.setDoorDetailInfo("");
                        } else {
                            levelKey.setDoorDetailInfo(record.doorDetailInfo);
                        }

                        levelKey.setHandsFreeState(record.handsFreeState);
                        levelKey.setSemiHandsFreeState(record.semiHandsFreeState);
                        levelKey.setDoubleLockState(record.doubleLockState);
                        levelKey.setLockStayOpenState(record.lockStayOpenState);

                        if (record.lastOpenTime != null) {
                            levelKey.setLastOpenTime(record.lastOpenTime);
                        } else {
                            levelKey.setLastOpenTime("");
                        }

                        if (record.lastOpenDoorName != null) {
                            levelKey.setLastOpenDoorName(record.lastOpenDoorName);
                        } else {
                            levelKey.setLastOpenDoorName("");
                        }

                        keysInfo.add(levelKey);
                        count++;

                        String strSuites = arRoom[4];

                        if (strSuites == null) {
                            continue;
                        }

                        if (strSuites.isEmpty()) {
                            continue;
                        }

                        int len = strSuites.length();
                        char[] arSuites = strSuites.toCharArray();

                        // each '1' marks a suite door, numbered from 1
                        for (int index = 0; index < len; ++index) {
                            if (arSuites[index] == '1') {
                                LV_PhoneKey suiteKey = new LV_PhoneKey();

                                suiteKey.setDoorName(doorDetail.optString("name"));
                                suiteKey.setHotelName(record.hotelName);
                                suiteKey.setHotelCode(record.hotelCode);
                                suiteKey.setKeyStartTime(record.keyStartTime);
                                suiteKey.setKeyEndTime(record.keyEndTime);
                                suiteKey.setKeyContent(record.keyContent);
                                suiteKey.setAuthCode(record.authCode);
                                suiteKey.setKid(record.kid);
                                suiteKey.setDoorType(6);
                                suiteKey.setAreaId(Integer.valueOf(arRoom[0]));
                                suiteKey.setBuildingId(Integer.valueOf(arRoom[1]));
                                suiteKey.setFloorId(Integer.valueOf(arRoom[2]));
                                suiteKey.setRoomId(Integer.valueOf(arRoom[3]));
                                // Suite numbers follow character positions: "01010000" adds suites
                                // 2 and 4, so that room yields three keys in all.
                                suiteKey.setSuiteId(index + 1);
                                suiteKey.setPublicDoorId(0);

                                if (record.doorDetailInfo == null) {
                                    suiteKey.setDoorDetailInfo("");
                                } else {
                                    suiteKey.setDoorDetailInfo(record.doorDetailInfo);
                                }

                                suiteKey.setHandsFreeState(record.handsFreeState);
                                suiteKey.setSemiHandsFreeState(record.semiHandsFreeState);
                                suiteKey.setDoubleLockState(record.doubleLockState);
                                suiteKey.setLockStayOpenState(record.lockStayOpenState);

                                if (record.lastOpenTime != null) {
                                    suiteKey.setLastOpenTime(record.lastOpenTime);
                                } else {
                                    suiteKey.setLastOpenTime("");
                                }

                                if (record.lastOpenDoorName != null) {
                                    suiteKey.setLastOpenDoorName(record.lastOpenDoorName);
                                } else {
                                    suiteKey.setLastOpenDoorName("");
                                }

                                keysInfo.add(suiteKey);
                                count++;
                            }
                        }
                    }
                }
            }

            if ((access != null)) {
                for (int i = 0; i < access.length(); ++i) {
                    LV_PhoneKey accessKey = new LV_PhoneKey();
                    JSONObject doorDetail = access.getJSONObject(i);

                    accessKey.setDoorName(doorDetail.optString("name"));
                    accessKey.setHotelName(record.hotelName);
                    accessKey.setHotelCode(record.hotelCode);
                    accessKey.setKeyStartTime(record.keyStartTime);
                    accessKey.setKeyEndTime(record.keyEndTime);
                    accessKey.setKeyContent(record.keyContent);
                    accessKey.setAuthCode(record.authCode);
                    // Access-control doors get type 1 with every location id set to zero. Their
                    // own number comes from "id".
                    accessKey.setDoorType(1);
                    accessKey.setAreaId(0);
                    accessKey.setBuildingId(0);
                    accessKey.setFloorId(0);
                    accessKey.setRoomId(0);
                    accessKey.setSuiteId(0);
                    // optString returns an empty string for a missing id, which Integer.valueOf
                    // rejects, sending control to the catch below.
                    accessKey.setPublicDoorId(Integer.valueOf(doorDetail.optString("id")));
                    accessKey.setKid(record.kid);

                    if (record.doorDetailInfo == null) {
                        accessKey.setDoorDetailInfo("");
                    } else {
                        accessKey.setDoorDetailInfo(record.doorDetailInfo);
                    }

                    accessKey.setHandsFreeState(record.handsFreeState);
                    accessKey.setSemiHandsFreeState(record.semiHandsFreeState);
                    accessKey.setDoubleLockState(record.doubleLockState);
                    accessKey.setLockStayOpenState(record.lockStayOpenState);

                    if (record.lastOpenTime != null) {
                        accessKey.setLastOpenTime(record.lastOpenTime);
                    } else {
                        accessKey.setLastOpenTime("");
                    }

                    if (record.lastOpenDoorName != null) {
                        accessKey.setLastOpenDoorName(record.lastOpenDoorName);
                    } else {
                        accessKey.setLastOpenDoorName("");
                    }

                    keysInfo.add(accessKey);
                    count++;
                }
            }

            // Reached only when every room and access entry parsed. count always equals
            // keysInfo.size(), because each add is paired with an increment.
            resultInfo.put("result", Integer.valueOf(0));
            resultInfo.put("keys", keysInfo);
            resultInfo.put("count", count);

            return resultInfo;
        } catch (Exception ex) {
            // A failure keeps the keys built before it, so a caller reading "keys" when result is
            // 2000 may get a partial list.
            resultInfo.put("result", Integer.valueOf(2000));
            resultInfo.put("keys", keysInfo);
            resultInfo.put("count", count);
            return resultInfo;
        }
    }
}
