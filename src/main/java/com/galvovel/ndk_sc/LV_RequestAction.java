/*
 * Wraps a lock cloud service's HTTPS form-POST endpoints as static calls, each returning a HashMap
 * whose "result" entry starts at 2000 and is replaced by the server's code when a 200 response is
 * parsed. Each method builds its payload, encrypts it with DoorKeyUtils.aesEncrypt, posts it as
 * URL-encoded form fields together with an encrypted fixed softVersion string, then reads the
 * whole body and parses it as JSON. authToken returns the "accessToken" that the other four
 * methods take as their first argument. The two key loaders decrypt the returned key data with
 * DoorKeyUtils.aesDecrypt into KeyRecord objects, and loadSDKDoorKeys also expands each record
 * through DoorKeyUtils.buildDoorKeys.
 */
package com.galvovel.ndk_sc;

import app.doorkey.DoorKeyUtils;
import app.doorkey.KeyRecord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so calls share no state beyond what DoorKeyUtils keeps;
 * each call opens its own connection.
 */
public class LV_RequestAction {

    /**
     * Serializes every field of the record into one JSON object and sends it encrypted as keyData
     * with the token. On a parsed 200 response the map holds the server's "result" and "id"; a
     * non-200 status gives result 2000 and id -1. If the request throws, only the initial "result"
     * 2000 is present and "id" is missing.
     */
    public static HashMap<String,Object> addKeyOpenRecord(String token, LV_KeyOpenRecord record) throws IOException {
        HashMap<String,Object> map = new HashMap<String,Object>();
        Integer result = 2000;
        long id = -1;
        map.put("result",result);

        JSONObject object = new JSONObject();
        String encKeyData;
        try {
            object.put("emailAddress",record.getEmailAddress());
            object.put("hotelName",record.getHotelName());
            object.put("hotelCode",record.getHotelCode());
            object.put("roomName",record.getRoomName());
            object.put("doorInstallInfo",record.getDoorInstallInfo());
            object.put("openTime",record.getOpenTime());
            object.put("cardType",record.getCardType());
            object.put("doorType",record.getDoorType());
            object.put("areaNum",record.getAreaNum());
            object.put("buildingNum",record.getBuildingNum());
            object.put("floorNum",record.getFloorNum());
            object.put("roomNum",record.getRoomNum());
            object.put("suiteNum",record.getSuiteNum());
            object.put("publicDoorNum",record.getPublicDoorNum());
            object.put("lowPower",record.getLowPower());
            object.put("kid",record.getKid());

            // The whole JSON text is encrypted as a single value; if any put throws JSONException,
            // the method returns 2058 before any connection is opened.
            encKeyData = DoorKeyUtils.aesEncrypt(object.toString());
        }catch (JSONException e){
            result = 2058;
            map.put("result",result);
            return map;
        }

        String url = "https://ble.lockcloud.example/BLEHotelLock/sdk/addKeyOpenRecordNewEnc";
        URL getUrl = new URL(url);
        // The cast holds because the URL uses the https scheme, so openConnection yields an HTTPS
        // connection.
        HttpsURLConnection connection = (HttpsURLConnection) getUrl.openConnection();
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        connection.setUseCaches(false);
        // Both connect and read are capped at 20000 ms; a timeout raises inside the try below and
        // is handled there.
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        StringBuilder builder = new StringBuilder();
        builder.append("accessToken=");
        builder.append(URLEncoder.encode(token,"UTF-8"));

        // Fields are joined with the literal "&&", so the body reads like
        // accessToken=...&&keyData=...&&softVersion=...; every value is URL-encoded so reserved
        // characters in the encrypted text survive form decoding.
        builder.append("&&keyData=");
        builder.append(URLEncoder.encode(encKeyData,"UTF-8"));

        builder.append("&&softVersion=");
        builder.append(URLEncoder.encode(DoorKeyUtils.aesEncrypt("4_1.0.0.24"),"UTF-8"));

        // getBytes uses the platform default charset, and Content-Length is taken from these same
        // bytes so the header matches what is written.
        byte[] data = builder.toString().getBytes();
        connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
        connection.setRequestProperty("Content-Length",""+ data.length);

        // Any exception from connect, write, read or JSON parsing lands in the empty catch,
        // skipping the two puts below, so the caller gets the preset 2000 and no "id".
        try {
            connection.connect();
            OutputStream st = connection.getOutputStream();
            st.write(data);
            // getResponseCode completes the request and blocks until the status line arrives or
            // the read timeout expires.
            int code = connection.getResponseCode();
            if(code==HttpURLConnection.HTTP_OK){
                //请求成功
                InputStream inStream = connection.getInputStream();
                ByteArrayOutputStream outStream = new  ByteArrayOutputStream();
                byte []buffer = new byte[1024];
                int len = 0;
                // Copies the body in chunks of up to 1024 bytes until read returns -1 at end of
                // stream.
                while( (len = inStream.read(buffer)) != -1 ){
                    outStream.write(buffer, 0, len);
                }
                String result1 = outStream.toString();
                outStream.close();
                inStream.close();

                //请求结果
                JSONObject ret = new JSONObject(result1);

                // optLong and optInt return 0 when the key is absent, so a reply without "id"
                // yields id 0 rather than -1.
                id = ret.optLong("id");
                result = ret.optInt("result");
            }else{
                // A non-200 status keeps the failure values: result 2000 and id -1.
                result = 2000;
                id = -1;
            }

            map.put("result",result);
            map.put("id",id);
        }catch (Exception e){

        }

        return  map;
    }

    /**
     * Exchanges hotel and company credentials for an access token. The map always carries "result"
     * and "accessToken"; the token stays "" unless a 200 response is parsed, where optString also
     * yields "" if the server omits it.
     */
    public static HashMap<String,Object> authToken(String companyCode, String companyLicenseCode, String hotelCode, String hotelName, String hotelKeyCode) throws IOException {
        HashMap<String,Object> map = new HashMap<String,Object>();
        Integer result = 2000;
        String token = "";
        map.put("result",result);
        map.put("accessToken",token);

        JSONObject object = new JSONObject();
        String encKeyData;
        try {
            object.put("hotelCode",hotelCode);
            object.put("hotelName",hotelName);
            object.put("hotelKeyCode",hotelKeyCode);
            object.put("companyCode",companyCode);
            object.put("companyLicenseCode",companyLicenseCode);

            // The five credential fields travel as one encrypted JSON value; a JSONException while
            // building it returns 2058 with an empty token.
            encKeyData = DoorKeyUtils.aesEncrypt(object.toString());
        }catch (JSONException e){
            result = 2058;
            map.put("result",result);
            return map;
        }

        String url = "https://ble.lockcloud.example/BLEHotelLock/sdk/authTokenNewEnc";
        URL getUrl = new URL(url);
        HttpsURLConnection connection = (HttpsURLConnection) getUrl.openConnection();
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        connection.setUseCaches(false);
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        StringBuilder builder = new StringBuilder();
        // Unlike the other endpoints, this body carries no accessToken, since it is the call that
        // obtains one.
        builder.append("keyData=");
        builder.append(URLEncoder.encode(encKeyData,"UTF-8"));
        builder.append("&&softVersion=");
        builder.append(URLEncoder.encode(DoorKeyUtils.aesEncrypt("4_1.0.0.24"),"UTF-8"));
        byte[] data = builder.toString().getBytes();
        connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
        connection.setRequestProperty("Content-Length",""+ data.length);

        try {
            connection.connect();
            OutputStream st = connection.getOutputStream();
            st.write(data);
            int code = connection.getResponseCode();
            // On a non-200 status nothing is parsed, and the puts below store the preset 2000 and
            // the empty token.
            if(code==HttpURLConnection.HTTP_OK){
                //请求成功
                InputStream inStream = connection.getInputStream();
                ByteArrayOutputStream outStream = new  ByteArrayOutputStream();
                byte []buffer = new byte[1024];
                int len = 0;
                while( (len = inStream.read(buffer)) != -1 ){
                    outStream.write(buffer, 0, len);
                }
                String result1 = outStream.toString();
                outStream.close();
                inStream.close();

                //请求结果
                JSONObject ret = new JSONObject(result1);
                result = ret.optInt("result");
                token = ret.optString("accessToken");
            }
            map.put("result",result);
            map.put("accessToken",token);
        }catch (Exception e){

        }
        return map;
    }

    /**
     * Encrypts the phone argument and sends it under the form field emailAddress to the
     * cancel-user endpoint; only the server's "result" code is returned.
     */
    public static HashMap<String,Object> cancelUserInfo(String accessToken, String phone) throws IOException {
        HashMap<String,Object> map = new HashMap<String,Object>();
        // Encryption runs before the try, so anything it throws reaches the caller instead of
        // being turned into a result code.
        String encPhone = DoorKeyUtils.aesEncrypt(phone);
        Integer result = 2000;
        map.put("result",result);

        String  url = "https://ble.lockcloud.example/BLEHotelLock/sdk/cancelUserNewEnc";
        URL getUrl = new URL(url);
        HttpsURLConnection connection = (HttpsURLConnection) getUrl.openConnection();
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        connection.setUseCaches(false);
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        StringBuilder builder = new StringBuilder();
        builder.append("accessToken=");
        builder.append(URLEncoder.encode(accessToken,"UTF-8"));
        builder.append("&&emailAddress=");
        builder.append(URLEncoder.encode(encPhone,"UTF-8"));
        builder.append("&&softVersion=");
        builder.append(URLEncoder.encode(DoorKeyUtils.aesEncrypt("4_1.0.0.24"),"UTF-8"));

        byte[] data = builder.toString().getBytes();
        connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
        connection.setRequestProperty("Content-Length",""+ data.length);

        try {
            connection.connect();
            OutputStream st = connection.getOutputStream();
            st.write(data);
            int code = connection.getResponseCode();
            if(code==HttpURLConnection.HTTP_OK){
                //请求成功
                InputStream inStream = connection.getInputStream();
                ByteArrayOutputStream outStream = new  ByteArrayOutputStream();
                byte []buffer = new byte[1024];
                int len = 0;
                while( (len = inStream.read(buffer)) != -1 ){
                    outStream.write(buffer, 0, len);
                }
                String result1 = outStream.toString();
                outStream.close();
                inStream.close();

                //请求结果
                JSONObject ret = new JSONObject(result1);
                // optInt gives 0 if the reply has no "result", the same value as a server-reported
                // 0.
                result = ret.optInt("result");
            }
            map.put("result",result);

        }catch (Exception e){

        }
        return map;
    }

    /**
     * Loads keys for a phone where the reply's dataList is an array of strings, each an encrypted
     * JSON object for one record. Each decrypted record becomes a KeyRecord, which
     * DoorKeyUtils.buildDoorKeys expands into door keys. The map gets "keys", a flat list of all
     * built keys, and "count", their summed count.
     */
    public static HashMap<String, Object> loadSDKDoorKeys(String accessToken, String phone) throws IOException{
        HashMap<String, Object> map = new HashMap<String, Object>();

        Integer result = 2000;
        map.put("result",result);

        String encPhone = DoorKeyUtils.aesEncrypt(phone);
        ArrayList<Object> newKeys = new ArrayList<>();
        // count is the sum of the per-record counts from buildDoorKeys, not a server total.
        long count = 0;

        String url = "https://ble.lockcloud.example/BLEHotelLock/sdk/loadSDKKeysNewEnc";
        URL getUrl = new URL(url);
        HttpsURLConnection connection = (HttpsURLConnection) getUrl.openConnection();
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        connection.setUseCaches(false);
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        StringBuilder builder = new StringBuilder();
        builder.append("accessToken=");
        builder.append(URLEncoder.encode(accessToken,"UTF-8"));
        builder.append("&&emailAddress=");
        builder.append(URLEncoder.encode(encPhone,"UTF-8"));
        builder.append("&&softVersion=");
        builder.append(URLEncoder.encode(DoorKeyUtils.aesEncrypt("4_1.0.0.24"),"UTF-8"));
        byte[] data = builder.toString().getBytes();
        connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
        connection.setRequestProperty("Content-Length",""+ data.length);

        try {
            connection.connect();
            OutputStream st = connection.getOutputStream();
            st.write(data);
            int code = connection.getResponseCode();
            if(code==HttpURLConnection.HTTP_OK){
                //请求成功
                InputStream inStream = connection.getInputStream();
                ByteArrayOutputStream outStream = new  ByteArrayOutputStream();
                byte []buffer = new byte[1024];
                int len = 0;
                while( (len = inStream.read(buffer)) != -1 ){
                    outStream.write(buffer, 0, len);
                }
                String result1 = outStream.toString();
                outStream.close();
                inStream.close();

                //请求结果
                try {
                    JSONObject jsonObject = new JSONObject(result1);
                    result = jsonObject.optInt("result");
                    // A non-zero server result returns at once with an empty key list and count 0.
                    if (result != 0) {
                        map.put("result",result);
                        map.put("keys", newKeys);
                        map.put("count", count);
                        return map;
                    }

                    map.put("result",result);

                    // optJSONArray returns null when dataList is absent or not an array; the null
                    // check then leaves an empty list with count 0 and the server's result.
                    JSONArray tempList = jsonObject.optJSONArray("dataList");

                    if(tempList!=null){
                        for (int i = 0; i < tempList.length(); i++) {
                            KeyRecord record = new KeyRecord();
                            String cipher = tempList.optString(i);
                            // Each array entry is decrypted separately, then parsed as its own
                            // JSON object.
                            String plain = DoorKeyUtils.aesDecrypt(cipher);
                            JSONObject data1 = new JSONObject(plain);

                            // The record's keyName comes from roomName and keyRemark from
                            // roomInstallInfo; optString and optInt fill "" and 0 for any missing
                            // field.
                            record.keyName = data1.optString("roomName");
                            record.hotelName = data1.optString("hotelName");
                            record.hotelCode = data1.optString("hotelCode");
                            record.keyStartTime = data1.optString("keyStartTime");
                            record.keyEndTime = data1.optString("keyEndTime");
                            record.keyContent = data1.optString("keyContent");
                            record.authCode = data1.optString("authCode");
                            record.keyRemark = data1.optString("roomInstallInfo");
                            record.handsFreeState = data1.optInt("handsFreeState");
                            record.semiHandsFreeState = data1.optInt("semiHandsFreeState");
                            record.doubleLockState = data1.optInt("doubleLockState");
                            record.lockStayOpenState = data1.optInt("lockStayOpenState");

                            try {
                                record.doorDetailInfo = data1.optString("doorDetailInfo");
                            }catch (Exception e){

                            }

                            // If this block throws, both last-open fields are reset to "" so the
                            // record never keeps only one of them.
                            try {
                                record.lastOpenTime = data1.optString("lastOpenTime");
                                record.lastOpenDoorName = data1.optString("lastOpenDoorName");
                            }catch (Exception e){
                                record.lastOpenTime = "";
                                record.lastOpenDoorName = "";
                            }

                            record.kid = data1.optLong("kid");

                            HashMap<String, Object> result_keys = DoorKeyUtils.buildDoorKeys(record);
                            // Only records whose build result is 0 and whose count is positive
                            // contribute; for three records whose builds report counts 2, 0 and 1,
                            // count ends at 3 and the key lists of the first and third are
                            // appended.
                            if ((Integer) result_keys.get("result") == 0) {
                                long keyCount =  (Long)result_keys.get("count");
                                if(keyCount>0){
                                    List<Object> temp_key = (List<Object>)result_keys.get("keys");
                                    newKeys.addAll(temp_key);
                                    count = count + keyCount;
                                }
                            }
                        }
                    }

                    map.put("keys", newKeys);
                    map.put("count", count);

                } catch (Exception e) {
                    result = 2028;
                    map.put("result",result);
                    map.put("keys", newKeys);
                    map.put("count", count);
                }
            }
        }catch (Exception e){

        }
        return map;
    }

    /**
     * Loads keys from an endpoint whose phoneKeylist holds plain JSON objects whose individual
     * fields are each encrypted. Strict getters are used, so a missing required field aborts
     * parsing with 2028. "count" is the server's totalCount, which need not equal the size of
     * "keys". This is the only method that can return null, so callers must check for it.
     */
    public static HashMap<String,Object> loadSDKKeys(String accessToken, String phone) throws IOException{
        HashMap<String,Object> map = new HashMap<String,Object>();

        Integer result = 2000;
        map.put("result",result);

        String encPhone = DoorKeyUtils.aesEncrypt(phone);
        ArrayList<KeyRecord> newKeys = new ArrayList<KeyRecord>();

        long count = 0;

        String url = "https://ble.lockcloud.example/BLEHotelLock/sdk/loadSDKKeys";
        URL getUrl = new URL(url);
        HttpsURLConnection connection = (HttpsURLConnection) getUrl.openConnection();
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        connection.setUseCaches(false);
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        StringBuilder builder = new StringBuilder();
        builder.append("accessToken=");
        builder.append(URLEncoder.encode(accessToken,"UTF-8"));
        builder.append("&&emailAddress=");
        builder.append(URLEncoder.encode(encPhone,"UTF-8"));
        builder.append("&&softVersion=");
        builder.append(URLEncoder.encode(DoorKeyUtils.aesEncrypt("4_1.0.0.24"),"UTF-8"));
        byte[] data = builder.toString().getBytes();
        connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
        connection.setRequestProperty("Content-Length",""+ data.length);

        try {
            connection.connect();
            OutputStream st = connection.getOutputStream();
            st.write(data);
            int code = connection.getResponseCode();
            if(code==HttpURLConnection.HTTP_OK){
                //请求成功
                InputStream inStream = connection.getInputStream();
                ByteArrayOutputStream outStream = new  ByteArrayOutputStream();
                byte []buffer = new byte[1024];
                int len = 0;
                while( (len = inStream.read(buffer)) != -1 ){
                    outStream.write(buffer, 0, len);
                }
                String result1 = outStream.toString();
                outStream.close();
                inStream.close();

                //请求结果
                try {
                    JSONObject jsonObject = new JSONObject(result1);
                    // getInt and getLong throw when the key is missing, so a reply lacking result
                    // or totalCount yields 2028 with count 0 and no keys.
                    result = jsonObject.getInt("result");
                    count = jsonObject.getLong("totalCount");

                    // A non-zero result still reports the server's totalCount, with an empty key
                    // list.
                    if(result==0){
                        map.put("result",result);
                        JSONArray keylist = jsonObject.getJSONArray("phoneKeylist"); //钥匙数组
                        for (int i = 0; i < keylist.length(); i++) {
                            KeyRecord myKey = new KeyRecord();
                            JSONObject k = keylist.getJSONObject(i);

                            String names = k.getString("roomName");
                            String nameStr = DoorKeyUtils.aesDecrypt(names);
                            myKey.keyName = nameStr;

                            String hotelName = k.getString("hotelName");
                            hotelName = DoorKeyUtils.aesDecrypt(hotelName);
                            myKey.hotelName = hotelName;

                            String hotelCode = k.getString("hotelCode");
                            hotelCode = DoorKeyUtils.aesDecrypt(hotelCode);
                            myKey.hotelCode = hotelCode;

                            String start = k.getString("keyStartTime");
                            String startStr = DoorKeyUtils.aesDecrypt(start);
                            myKey.keyStartTime = startStr;

                            String end = k.getString("keyEndTime");
                            String endStr = DoorKeyUtils.aesDecrypt(end);
                            myKey.keyEndTime = endStr;

                            String value = k.getString("keyContent");
                            String valueStr = DoorKeyUtils.aesDecrypt(value);
                            myKey.keyContent = valueStr;

                            String authCode = k.getString("authCode");
                            authCode = DoorKeyUtils.aesDecrypt(authCode);
                            myKey.authCode = authCode;

                            try{
                                // The decrypted auth code is upper-cased; if that throws, the
                                // un-upper-cased value stored just above stays in place.
                                myKey.authCode = authCode.toUpperCase();
                            }catch (Exception e){

                            }

                            String remark = k.getString("roomInstallInfo");
                            remark = DoorKeyUtils.aesDecrypt(remark);
                            myKey.keyRemark = remark;

                            // doorDetailInfo is optional: getString throws when it is absent, and
                            // the catch leaves the record's default value so the key is still
                            // added.
                            try {
                                String doorDetailInfo = k.getString("doorDetailInfo");
                                doorDetailInfo = DoorKeyUtils.aesDecrypt(doorDetailInfo);
                                myKey.doorDetailInfo = doorDetailInfo;
                            }catch (Exception e){

                            }

                            // kid is required; without it the whole load fails with 2028 and only
                            // keys parsed before this entry are returned.
                            long kid = k.getLong("kid");
                            myKey.kid = kid;
                            newKeys.add(myKey);
                        }

                        map.put("keys",newKeys);
                        map.put("count",count);
                    }else{
                        map.put("result",result);
                        map.put("keys",newKeys);
                        map.put("count",count);
                    }

                } catch (Exception e) {
                    result = 2028;
                    map.put("result",result);
                    map.put("keys",newKeys);
                    map.put("count",count);
                }

            }
        }catch (Exception e){
            e.printStackTrace();
            map = null;
        }
        return map;
    }
}
