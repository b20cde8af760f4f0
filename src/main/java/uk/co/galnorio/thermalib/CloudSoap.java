/*
 * Talks to a SOAP cloud service for logging instruments: each protocol method builds a request
 * with createRequest, adds named parameters plus a Base64 SHA-512 authentication value, runs it
 * through executeRequest and reads the reply with the abstract readFlag, readString, countItems,
 * readStringList and parseDevices, which a subclass supplies along with the wire format. Every
 * signature hashes the static shared keys (keyId then keyToken, each byte-reordered by
 * PacketUtils) followed by a method-specific payload, so both ids must be set before any signed
 * call. Incoming data arrives as Base64 byte blocks: packets from getPackets are routed by their
 * first four bytes to a CloudDevice, and cached instrument info is parsed field by field through
 * the Setting readers into a DeviceSettingsImpl, with all field errors gathered into one
 * ParseException.
 */
package uk.co.galnorio.thermalib;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Subclasses supply the transport and reply parsing through the abstract methods at the end; the
 * protocol methods here only assemble parameters, signatures and decoding.
 */
abstract class CloudSoap {

    static final SyncMode syncMode = SyncMode.NONE;
    @SuppressWarnings("SpellCheckingInspection")
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    boolean enabled = true;
    /**
     * One key is shared by every instance, so requestNewKey rewrites it for all of them.
     */
    static CloudKey keys = new CloudKey();
    /**
     * Created by the first sendSettings call and then reused for every later settings request from
     * this instance; the same UUID is sent as RequestID and appended to the signed settings
     * payload.
     */
    private UUID requestId;

    /*
    * Protocol methods
    */

    boolean requestNewKey() {
        // Obtains a fresh key pair: a random keyId is chosen locally and the token is nulled
        // before the request, then the reply's CreateNewConnectionResult text is parsed as the
        // keyToken. Returns true only when a non-null reply yields a token; a null reply, a
        // CloudException or an unparsable token clears both ids, so isKeyReady reports false
        // afterwards for every instance.
        Log.d("CloudSoap", "generateKey()");

        boolean success = false;
        Object response;

        keys.keyId = UUID.randomUUID();
        keys.keyToken = null;

        try {
            SoapRequest request = createRequest("CreateNewConnection",
                "CreateNewConnectionResponse");

            response = executeRequest(request);

            if (response != null) {
                keys.keyToken = UUID.fromString(readString(response,
                    "CreateNewConnectionResult"));
                success = true;
            }
        } catch (CloudException ce) {
            logException("generateKey()", ce);
        } catch (IllegalArgumentException iae) {
            // a reply without one CreateNewConnectionResult, or one that is no UUID
            Log.e("CloudSoap", "generateKey(): no token in the reply", iae);
        }

        if (!success) {
            keys.clearIds();
        }

        return success;
    }

    /**
     * Requests write access to the logger with this serial number; the signed payload is the ASCII
     * identifier bytes directly followed by the ASCII write key bytes, hashed by computeKeyDigest
     * with the shared key. Returns the RequestWriteAccessToLoggerResult flag, or false when the
     * request throws CloudException.
     */
    boolean registerDevice(String identifier, String key) {
        // the write key itself is not logged
        Log.d("CloudSoap",
            String.format("registerDevice(%s,(key),%s)",
                identifier, CloudSoap.keys.toString()));

        boolean success = false;
        final String encoding = "ASCII";
        final byte[] ID = identifier.getBytes(Charset.forName(encoding));
        final byte[] KEY = key.getBytes(Charset.forName(encoding));

        SoapRequest request = createRequest("RequestWriteAccessToLogger",
            "RequestWriteAccessToLoggerResponse")
            .addParameter("serialNumber", identifier)
            .addParameter("writeKey", key);

        // The buffer is allocated at exactly ID.length + KEY.length, so array() is the plain
        // concatenation with no spare bytes; an 8-character serial and a 4-character key give a
        // 12-byte payload.
        ByteBuffer bb = ByteBuffer.allocate(ID.length + KEY.length)
            .put(ID)
            .put(KEY);

        String auth = Base64.encodeToString(
            computeKeyDigest(CloudSoap.keys, bb.array()),
            Base64.NO_WRAP);
        request.addParameter("authenticate", auth);

        try {
            Object response = executeRequest(request);
            success = readFlag(response,
                "RequestWriteAccessToLoggerResult");
        } catch (CloudException ce) {
            logException("registerDevice()", ce);
        }

        return success;
    }

    /**
     * Revokes access for the logger with this serial number, signing its ASCII bytes through
     * stringAuthentication; returns the RemoveAccessToLoggerResult flag, and a CloudException
     * yields false.
     */
    boolean removeDevice(String identifier) {
        Log.d("CloudSoap",
            String.format("removeDevice(%s,%s)",
                identifier, CloudSoap.keys.toString()));

        boolean success = false;

        SoapRequest request = createRequest("RemoveAccessToLogger",
            "RemoveAccessToLoggerResponse")
            .addParameter("serialNumber", identifier)
            .addParameter("authenticate", stringAuthentication(CloudSoap.keys,
            identifier));

        try {
            Object response = executeRequest(request);
            success = readFlag(response,
                "RemoveAccessToLoggerResult");
        } catch (CloudException ce) {
            logException("removeDevice()", ce);
        }

        return success;
    }

    /**
     * Unlike the flag-returning protocol methods, a CloudException here propagates to the caller
     * instead of being logged and mapped to false; the list itself comes from the subclass's
     * parseDevices.
     */
    List<ConnectionInfo> discoverDevices() throws CloudException {
        Log.d("CloudSoap", "discoverDevices()");

        Object response;

        // emptyAuthentication signs zero payload bytes, so the value depends only on the shared
        // keyId and keyToken.
        SoapRequest request = createRequest("GetMyConnectionsEx2",
            "GetMyConnectionsEx2Response")
            .addParameter("authentication", emptyAuthentication(CloudSoap.keys));

        response = executeRequest(request);

        List<ConnectionInfo> deviceList = parseDevices(response);

        Log.d("CloudSoap",
            "discoverDevices() Device List : " + deviceList);

        return deviceList;
    }

    /**
     * Pushes one device's settings: the parameters are added in the same order and with the same
     * values that settingsAuthentication serialises into the signed payload, so adding, removing
     * or reordering a parameter here needs the same change there. On success the reply's
     * DateTimeNow is converted to UTC milliseconds and passed to the device's requestSettings; a
     * signing, request or DateTimeNow failure returns false.
     */
    boolean sendSettings(Device device, DeviceSettingsImpl deviceSettings) {
        Log.d("CloudSoap",
            String.format("updateSettings(%s,(settings))",
                device.getSerialNumber()));

        boolean success = false;
        if (requestId == null)
            requestId = UUID.randomUUID();

        SoapRequest request = createRequest("SetInstrumentSettings2",
            "SetInstrumentSettings2Response");

        request.addParameter("instrumentSerialNumber", device.getIdentifier());
        request.addParameter("RequestID", requestId.toString());
        // The service takes a disabled flag, so sensor index 1 (the second sensor) is sent
        // negated; settingsAuthentication writes the same negated byte.
        request.addParameter("Sensor2Disabled",
            !deviceSettings.isSensorEnabled(1));

        request.addParameter("DisplayUnitsIsF",
            deviceSettings.getTemperatureDisplayUnit() == Device.Unit.FAHRENHEIT);

        request.addParameter("Sensor1HighAlarmEnabled",
            deviceSettings.isSensorHighAlarmEnabled(0));
        request.addParameter("Sensor1LowAlarmEnabled",
            deviceSettings.isSensorLowAlarmEnabled(0));
        request.addParameter("Sensor2HighAlarmEnabled",
            deviceSettings.isSensorHighAlarmEnabled(1));
        request.addParameter("Sensor2LowAlarmEnabled",
            deviceSettings.isSensorLowAlarmEnabled(1));
        request.addParameter("AuditEnable",
            deviceSettings.isAuditEnabled());

        request.addParameter("RecordingIntervalInSeconds",
            deviceSettings.getMeasurementInterval());
        request.addParameter("TransmissionIntervalInSeconds",
            deviceSettings.getTransmissionInterval());

        // All four limit type parameters repeat the display unit name, e.g. FAHRENHEIT sends
        // DegreesF, and the limit values are widened from float to double.
        request.addParameter("Sensor1HighLimitType",
                unitName(deviceSettings.getTemperatureDisplayUnit()));
        request.addParameter("Sensor1HighLimitValue",
            (double) deviceSettings.getSensorHighLimit(0));
        request.addParameter("Sensor1LowLimitType",
                unitName(deviceSettings.getTemperatureDisplayUnit()));
        request.addParameter("Sensor1LowLimitValue",
            (double) deviceSettings.getSensorLowLimit(0));
        request.addParameter("Sensor1Name",
            deviceSettings.getSensorName(0));
        request.addParameter("Sensor1AlarmDelayInSeconds",
            deviceSettings.getSensorAlarmDelay(0));

        request.addParameter("Sensor2HighLimitType",
            unitName(deviceSettings.getTemperatureDisplayUnit()));
        request.addParameter("Sensor2HighLimitValue",
            (double) deviceSettings.getSensorHighLimit(1));
        request.addParameter("Sensor2LowLimitType",
            unitName(deviceSettings.getTemperatureDisplayUnit()));
        request.addParameter("Sensor2LowLimitValue",
            (double) deviceSettings.getSensorLowLimit(1));
        request.addParameter("Sensor2Name",
            deviceSettings.getSensorName(1));
        request.addParameter("Sensor2AlarmDelayInSeconds",
            deviceSettings.getSensorAlarmDelay(1));

        // Sent unconditionally; its counterpart in the signed payload is the booleanToByte(true)
        // byte in settingsAuthentication.
        request.addParameter("startAutomatically", Boolean.TRUE);

        // Building the signature can only fail through the ByteArrayOutputStream writes declared
        // to throw IOException; the request is then dropped without being sent.
        try {
            request.addParameter("authenticate",
                settingsAuthentication(CloudSoap.keys, requestId, deviceSettings,
                device));
            success = true;
        } catch (IOException ioe) {
            Log.e("CloudSoap",
                "Could not generate authentication param for updateSettings");
            request = null;
            success = false;
        }

        if (success) {
            try {
                Object response = executeRequest(request);
                // returns DateTimeNow as ISO8601...
                String dateTimeNow = readString(response,
                    "DateTimeNow");

                // Keeps the first 19 characters and reads them as UTC; the broad catch also covers
                // a null or short DateTimeNow and a device that is not a CloudDevice, each turning
                // the result into false.
                try {
                    long dateNow = parseTimestamp(dateTimeNow).getTime();
                    ((CloudDevice) device).requestSettings(dateNow);
                } catch (Exception e) {
                    Log.e("CloudSoap",
                        "METHOD_SETSETTINGS: ERROR PARSING DateTimeNow: " +
                            dateTimeNow);
                    success = false;
                }
            } catch (CloudException ce) {
                logException("updateSettings", ce);
                success = false;
            }
        }
        return success;
    }

    /**
     * Builds one error log line with the tag and the exception's code, attaching the cause's stack
     * trace only when there is a cause.
     */
    private static void logException(String prefix, CloudException ce) {
        StringBuilder b = new StringBuilder();
        b.append("CloudException: tag=").append(prefix)
            .append(", status=").append(ce.getCode());
        Throwable cause = ce.getCause();
        if (cause != null) Log.e("CloudSoap", b.toString(), cause);
        else Log.e("CloudSoap", b.toString());
    }

    /**
     * Fetches the service's cached copy of one instrument's settings, signed over the ASCII serial
     * number. Returns null without any request when the shared key is incomplete, throws
     * CloudException when the reply has zero items, and throws ParseException when any field fails
     * to decode in applySettings.
     */
    DeviceSettingsImpl getCachedInstrument(CloudDevice device)
        throws CloudException, ParseException {
        Log.d("CloudSoap",
            String.format("getCachedInstrument(%s)",
                device.getSerialNumber()));

        if (!CloudSoap.keys.isComplete()) {
            Log.d("CloudSoap", "getCachedInstrument, Cloud Key Not Initialised");
            return null;
        }

        Object response;
        String SN = device.getSerialNumber();

        SoapRequest request = createRequest("GetCachedInstrumentInfo",
            "GetCachedInstrumentInfoResult")
            .addParameter("serialNumber", SN)
            .addParameter("authenticate", stringAuthentication(
                CloudSoap.keys, SN));

        response = executeRequest(request);

        if (countItems(response) == 0)
            throw new CloudException(0, "No items in service status response");

        DeviceSettingsImpl settings = new DeviceSettingsImpl();
        applySettings(settings, response);

        // Runs after applySettings has set the max sensor count to 1 or 2 from Sensor2Type.
        settings.resizeSensors();
        return settings;
    }

    /**
     * Sends maxConnection 30, signed as its 4 little-endian bytes, and dispatches each returned
     * packet to its device. Packets are Base64 strings under base64Binary; bytes 0 to 3 give the
     * device identifier as eight lowercase hex characters and byte 4 the packet id. Packets whose
     * identifier matches no known device are skipped, and an incomplete key returns before any
     * request.
     */
    void getPackets(CloudAdapter cloudAdapter, List<Long> ids) throws Exception {
        if (!CloudSoap.keys.isComplete()) {
            Log.d("CloudSoap", "GetPackets, Cloud Key Not Initialised");
            return;
        }

        List<String> packets;
        int connection = 30;

        SoapRequest request = createRequest("GetPackets",
            "GetPacketsResponse")
            .addParameter("maxConnection", connection)
            .addParameter("authenticate", intAuthentication(
                CloudSoap.keys, connection));

        // send() runs this instance's executeRequest, so its exceptions pass straight out of
        // getPackets.
        packets = readStringList(request.send(),
            "base64Binary");

        Log.d("CloudSoap", "We have " + packets.size() + " new packets.");

        for (int i = 0; i < packets.size(); i++) {
            String packetHex = packets.get(i);
            byte[] packetBytes = decodeBase64(packetHex);

            // For example bytes 0x01 0xAB 0x00 0xFF become the identifier 01ab00ff.
            String deviceId = formatHeader(packetBytes);
            CloudDevice device = findDevice(deviceId, cloudAdapter);

            if (device != null) {
                // Masked to 0 to 255 for the log line only; handlePacket reads the same byte
                // again.
                final int packetId = packetBytes[4] & 0xFF;
                Log.d("CloudSoap", "packet id : " + packetId);
                handlePacket(packetBytes, device);
            }
        }
    }

    /* ################ Cloud System ################ */

    boolean checkKey() {
        // Asks the service whether the shared key is accepted, signing an empty payload; a
        // CloudException is logged and reported as false.
        Log.d("CloudSoap", String.format("checkKey(%s)", CloudSoap.keys.toString()));

        boolean success = false;

        SoapRequest request = createRequest("CheckClientAuthentication",
            "CheckClientAuthenticationResponse")
            .addParameter("authentication", emptyAuthentication(CloudSoap.keys));

        try {
            Object response = executeRequest(request);
            success = readFlag(response,
                "CheckClientAuthenticationResult");
        } catch (CloudException ce) {
            logException("checkKey", ce);
        }

        return success;
    }

    // ################ Helpers ################

    private byte[] generateAuthenticationKey(CloudKey key, byte[] data) {
        // Builds the signature bytes: the 16-byte big-endian keyId and keyToken, each passed
        // through PacketUtils.reorderBytes, followed by data, digested with SHA-512 into 64 bytes.
        // Both ids must be set, since a null one throws NullPointerException at
        // getMostSignificantBits; null is returned only when SHA-512 is unavailable.
        Log.d("CloudSoap",
            String.format("generateAuthenticationKey(%s, (data))",
                key.toString()));

        final byte[] id = ByteBuffer.allocate(16)
            .putLong(key.keyId.getMostSignificantBits())
            .putLong(key.keyId.getLeastSignificantBits())
            .array();

        final byte[] token = ByteBuffer.allocate(16)
            .putLong(key.keyToken.getMostSignificantBits())
            .putLong(key.keyToken.getLeastSignificantBits())
            .array();

        PacketUtils.reorderBytes(id);
        PacketUtils.reorderBytes(token);
        byte[] hash;
        int index = 0;
        // Layout is id (16 bytes) + token (16 bytes) + data, so a 4-byte payload gives a 36-byte
        // digest input.
        byte[] keyData = new byte[id.length + token.length + data.length];
        System.arraycopy(id, 0, keyData, index, id.length);
        index += id.length;
        System.arraycopy(token, 0, keyData, index, token.length);
        index += token.length;
        System.arraycopy(data, 0, keyData, index, data.length);
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            md.reset();
            hash = md.digest(keyData);
        } catch (NoSuchAlgorithmException e) {
            Log.e("CloudSoap",
                "NoSuchAlgorithmException in getCachedInstrument",
                e);
            return null;
        }
        return hash;
    }

    /**
     * Signature over no payload; a 64-byte digest encodes to 88 Base64 characters, and NO_WRAP
     * keeps them on one line.
     */
    private String emptyAuthentication(CloudKey key) {
        byte[] data = generateAuthenticationKey(key, new byte[0]);
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * The payload is the argument's ASCII bytes, such as a serial number.
     */
    private String stringAuthentication(CloudKey key, String arg) {
        byte[] data = generateAuthenticationKey(key, stringBytes(arg));
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Serialises the settings in exactly the parameter order of sendSettings: booleans as one byte
     * (1 or 0), ints and floats as 4 little-endian bytes, unit and sensor names as raw ASCII with
     * no length or separator, then the request UUID as 16 reordered bytes. The two intervals
     * together add 8 bytes, for example.
     */
    private String settingsAuthentication(CloudKey key, UUID id,
                                         DeviceSettingsImpl settings,
                                          Device device)
        throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(asciiBytes(device.getIdentifier()));
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so each flag is exactly one
        // byte.
        bytes.write(booleanToByte(!settings.isSensorEnabled(1)));
        bytes.write(booleanToByte(settings.getTemperatureDisplayUnit()
            == Device.Unit.FAHRENHEIT));
        bytes.write(booleanToByte(settings.isSensorHighAlarmEnabled(0)));
        bytes.write(booleanToByte(settings.isSensorLowAlarmEnabled(0)));
        bytes.write(booleanToByte(settings.isSensorHighAlarmEnabled(1)));
        bytes.write(booleanToByte(settings.isSensorLowAlarmEnabled(1)));
        bytes.write(booleanToByte(settings.isAuditEnabled()));
        bytes.write(intToBytes(settings.getMeasurementInterval()));
        bytes.write(intToBytes(settings.getTransmissionInterval()));
        bytes.write(unitBytes(settings));
        bytes.write(floatToBytes(settings.getSensorHighLimit(0)));
        bytes.write(unitBytes(settings));
        bytes.write(floatToBytes(settings.getSensorLowLimit(0)));
        bytes.write(asciiBytes(settings.getSensorName(0)));
        // Alarm delays are truncated to int so each takes exactly 4 bytes.
        bytes.write(intToBytes((int) settings.getSensorAlarmDelay(0)));
        bytes.write(unitBytes(settings));
        bytes.write(floatToBytes(settings.getSensorHighLimit(1)));
        bytes.write(unitBytes(settings));
        bytes.write(floatToBytes(settings.getSensorLowLimit(1)));
        bytes.write(asciiBytes(settings.getSensorName(1)));
        bytes.write(intToBytes((int) settings.getSensorAlarmDelay(1)));
        // Matches the startAutomatically parameter, which sendSettings always sends as true.
        bytes.write(booleanToByte(true));
        bytes.write(uuidToBytes(id));
        byte[] data = generateAuthenticationKey(key, bytes.toByteArray());
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * The payload is the integer as 4 little-endian bytes; for 30 that is 1E 00 00 00.
     */
    private String intAuthentication(CloudKey key, int arg) {
        byte[] data = generateAuthenticationKey(key,
            ByteBuffer.allocate(4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(arg)
                .array());
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    private byte[] stringBytes(String arg) {
        final String encoding = "ASCII";
        return arg.getBytes(Charset.forName(encoding));
    }

    /**
     * The unit name as ASCII, e.g. DegreesC contributes 8 bytes.
     */
    private byte[] unitBytes(DeviceSettingsImpl settings) {
        String unit = unitName(settings.getTemperatureDisplayUnit());
        return asciiBytes(unit);
    }

    private static byte booleanToByte(boolean state) {
        return state ? (byte) 1 : (byte) 0;
    }

    /**
     * Little-endian, so 60 becomes 3C 00 00 00.
     */
    private static byte[] intToBytes(int data) {
        ByteBuffer b = ByteBuffer.allocate(4);
        b = b.order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(data);
        return b.array();
    }

    /**
     * IEEE 754 bits in little-endian order, so 1.0F becomes 00 00 80 3F.
     */
    private static byte[] floatToBytes(float data) {
        return ByteBuffer.allocate(4)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putFloat(data)
            .array();
    }

    private static byte[] asciiBytes(String name) {
        return name.getBytes(Charset.forName("ASCII"));
    }

    /**
     * Writes the UUID most significant half first and then applies the same
     * PacketUtils.reorderBytes step used on the key ids, so every UUID in a signature passes
     * through one byte order.
     */
    private static byte[] uuidToBytes(UUID id) {
        ByteBuffer buffer = ByteBuffer.allocate(16);
        final long high = id.getMostSignificantBits();
        final long low = id.getLeastSignificantBits();
        buffer = buffer.putLong(high).putLong(low);
        byte[] bytes = buffer.array();
        PacketUtils.reorderBytes(bytes);
        return bytes;
    }

    /**
     * Keeps only the first 19 characters, the yyyy-MM-ddTHH:mm:ss part, dropping any fraction or
     * offset and reading the rest as UTC; shorter text throws StringIndexOutOfBoundsException and
     * null throws NullPointerException.
     */
    private Date parseTimestamp(String string) throws ParseException {
        final SimpleDateFormat format =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String subString = string.substring(0,19);
        return format.parse(subString);
    }

    /**
     * Same digest layout as generateAuthenticationKey, without the log line: SHA-512 of reordered
     * keyId, reordered keyToken, then data.
     */
    private byte[] computeKeyDigest(CloudKey key, byte[] data) {
        // registerDevice is the only caller in this class; both ids must be non-null here as well.
        final UUID id = key.keyId;
        final UUID secret = key.keyToken;
        final byte[] keyId = ByteBuffer.allocate(16)
            .putLong(id.getMostSignificantBits())
            .putLong(id.getLeastSignificantBits())
            .array();
        final byte[] keySecret = ByteBuffer.allocate(16)
            .putLong(secret.getMostSignificantBits())
            .putLong(secret.getLeastSignificantBits())
            .array();
        PacketUtils.reorderBytes(keyId);
        PacketUtils.reorderBytes(keySecret);
        int index = 0;
        byte[] keyData = new byte[keyId.length + keySecret.length
            + data.length];
        System.arraycopy(keyId, 0, keyData, index, keyId.length);
        index += keyId.length;
        System.arraycopy(keySecret, 0, keyData, index, keySecret.length);
        index += keySecret.length;
        System.arraycopy(data, 0, keyData, index, data.length);
        byte[] hash;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            md.reset();
            hash = md.digest(keyData);
        } catch (NoSuchAlgorithmException e) {
            Log.e("CloudSoap",
                "NoSuchAlgorithmException in getCachedInstrument",
                e);
            return null;
        }
        return hash;
    }

    /**
     * Reads the static shared key, so every instance gives the same answer.
     */
    boolean isKeyReady() {
        return CloudSoap.keys.isComplete();
    }

    boolean applyKeyString(String keyString) {
        return CloudSoap.keys.applyKeyString(keyString);
    }

    String getKeyString() {
        return CloudSoap.keys.toKeyString();
    }

    private static String formatAddress(byte[] rawAddress) {
        StringBuilder ipAddress = new StringBuilder();
        ipAddress.append(rawAddress[0] & 0xFF);
        ipAddress.append('.');
        ipAddress.append(rawAddress[1] & 0xFF);
        ipAddress.append('.');
        ipAddress.append(rawAddress[2] & 0xFF);
        ipAddress.append('.');
        ipAddress.append(rawAddress[3] & 0xFF);
        return ipAddress.toString();
    }

    /**
     * Maps the service's sensor type names to Sensor.Type; NotPresent gives null, which
     * applySettings takes to mean there is no second sensor, and any unrecognised name becomes
     * INPUT_TYPE_UNKNOWN.
     */
    static Sensor.Type sensorTypeFromName(String name) {
        Sensor.Type result;
        switch (name) {
            case "InternalThermistor":
                result = Sensor.Type.INPUT_TYPE_INTERNAL_THERMISTOR;
                break;
            case "ExternalThermistorFixed":
                result = Sensor.Type.INPUT_TYPE_EXTERNAL_THERMISTOR;
                break;
            case "ExternalThermistorConnector":
                result = Sensor.Type.INPUT_TYPE_EXTERNAL_THERMISTOR_CONNECTOR;
                break;
            case "ThermocoupleK":
                result = Sensor.Type.INPUT_TYPE_K_THERMOCOUPLE;
                break;
            case "ThermocoupleT":
                result = Sensor.Type.INPUT_TYPE_T_THERMOCOUPLE;
                break;
            case "NotPresent":
                result = null;
                break;
            case "HumidtyHumidity":
                result = Sensor.Type.INPUT_TYPE_HUMIDITY ;
                break ;
            case "HumidityTemperature" :
                result = Sensor.Type.INPUT_TYPE_HUMIDITY_TEMPERATURE ;
                break ;
            default:
                result = Sensor.Type.INPUT_TYPE_UNKNOWN;
                break;
        }
        return result;
    }

    /**
     * Count 0 and index 1 give START 0, so this decodes the first 7-byte block.
     */
    private static BaseSensor.Reading parseFirstReading(byte[] rawReading)
        throws ParseException {
        return parseReading(rawReading, 0, 1);
    }

    /**
     * Decodes a 12-bit value: bytes[0] supplies the low eight bits and the low nibble of bytes[1]
     * the upper four, then value / 300 - 6 gives degrees C. Example: 08 07 gives 0x708 = 1800, so
     * 0.0; the full range 0 to 4095 spans -6.0 to about 7.65. The masking writes back into the
     * caller's array, and fewer than two bytes throw.
     */
    private static float decodeShortReading(byte[] bytes) {
        bytes[1] = (byte) (bytes[1] & 0x0F);
        int low = (bytes[1] & 0xFF) * 256;
        int high = (bytes[0] & 0xFF);
        int combined = low | high;
        float degreesC = (float) ((combined / 300.0) - 6.0);
        return degreesC;
    }

    /**
     * Combines a 20-bit little-endian index from byte 0, byte 1 and the low nibble of byte 2 (bit
     * 7 of byte 2 is the sensor flag read by decodeFlag), then maps three reserved top values to
     * markers and everything else to index / 300 - 400. Example: C0 D4 01 gives 0x1D4C0 = 120000,
     * so 400 - 400 = 0.0; 0x0FFFFF gives -9999, 0x0FFFFE gives 8888 and 0x0FFFFD gives 11111.
     */
    private static float decodeExtendedReading(byte[] bytes) {
        final int INDEX_SHORT_TERMINATOR = 0x0FFFFE;
        final int INDEX_NOT_CONNECTED = 0x0FFFFF;
        final int TERMINATE_LOW_BYTE = 2;
        final int TERMINATE_MID_BYTE = 1;
        final int TERMINATE_HIGH_BYTE = 0;

        final float NOT_CONNECTED_VALUE = -9999.0F;
        final float TERMINATOR_VALUE = 8888.0F;
        final float USE_SHORT_VALUE = 11111.0F;

        int low = (bytes[TERMINATE_LOW_BYTE] & 0x0F) << 16;
        int mid = (bytes[TERMINATE_MID_BYTE] & 0xFF) << 8;
        int high = (bytes[TERMINATE_HIGH_BYTE] & 0xFF);
        int indexValue = low + mid + high;
        return indexValue == INDEX_NOT_CONNECTED ? NOT_CONNECTED_VALUE :
            (indexValue == INDEX_SHORT_TERMINATOR ? TERMINATOR_VALUE :
                (indexValue == (INDEX_SHORT_TERMINATOR - 1) ? USE_SHORT_VALUE :
                    ((indexValue / 300.0F) - 400.0F)));
    }

    /**
     * The range is inclusive at both ends and each byte becomes two lowercase hex digits;
     * Formatter prints a negative byte as its unsigned value, so -1 becomes ff.
     */
    private static String toHexString(byte[] bytes, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i <= to; i++) {
            sb.append(String.format("%02x", bytes[i]));
        }
        return sb.toString();
    }

    /**
     * Bytes 0 to 3 give eight hex characters, the identifier that findDevice looks up.
     */
    static String formatHeader(byte[] packetBytes) {
        return toHexString(packetBytes, 0, 3);
    }

    /**
     * Only packet id 3 is acted on, through BroadcastHandler; other ids are dropped. The signed
     * byte equals 3 exactly when the unsigned id does.
     */
    private static void handlePacket(final byte[] packetBytes,
                                     CloudDevice device) {
        final int packetId = packetBytes[4];
        if (packetId == 0x03) {
            BroadcastHandler.handleBroadcast(packetBytes, device);
        }
    }

    /**
     * Looks the identifier up in the ThermaLib instance for the adapter's context; the cast
     * requires any match to be a CloudDevice, and no match gives null.
     */
    private static CloudDevice findDevice(String deviceId, CloudAdapter cloudAdapter) {
        ThermaLib lib = ThermaLib.instance(cloudAdapter.getContext());
        return (CloudDevice) lib.getDeviceWithIdentifier(deviceId);
    }

    /**
     * Little-endian, so 34 12 gives 0x1234 = 4660.
     */
    static int readUnsignedShort(byte[] bytes, int index) {
        int low = (bytes[index] & 0xFF);
        int high = (bytes[index + 1] & 0xFF);
        return (high << 8) | low;
    }

    /**
     * Readings are packed in 7-byte blocks, 3 value bytes (see decodeExtendedReading) then 4 bytes
     * of packed timestamp. START = count * 7 + index - 1, so count 0 with index 1 selects bytes 0
     * to 6 and count 2 with index 1 selects bytes 14 to 20; the source must hold all seven bytes
     * or ByteBuffer.put throws.
     */
    static BaseSensor.Reading parseReading(byte[] rawReadings, int count, int index)
        throws ParseException {
        final int START = count * 7 + index - 1;
        final int SOURCE_LEN = 7;
        final int DATA_LEN = 3;
        byte[] block = ByteBuffer.allocate(SOURCE_LEN)
            .put(rawReadings, START, SOURCE_LEN)
            .array();
        byte[] valueBytes = ByteBuffer.allocate(DATA_LEN)
            .put(block, 0, DATA_LEN)
            .array();
        float value = decodeExtendedReading(valueBytes);
        // No reading is made for the 11111 marker value
        BaseSensor.Reading reading = null;
        if (value != 11111)
        {
            reading = new BaseSensor.Reading(value,
                decodeTimestamp(block));
            // decodeFlag turns bit 7 of the third value byte into sensor index 0 or 1.
            reading.setSensorIndex(decodeFlag(valueBytes[2]));
        }
        return reading;
    }

    /**
     * b & 0xF0 reaches 0x80 exactly when bit 7 is set, so 0x92 gives 1 and 0x12 gives 0.
     */
    private static int decodeFlag(byte b) {
        int state = 0;
        if ((b & 0xF0) >= 0x80)
            state = 1;
        return state;
    }

    /**
     * Reads block bytes 3 to 6 as a little-endian word and unpacks day (bits 0 to 4), month (bits
     * 5 to 8, 1-based, hence the - 1 for Calendar), year (bits 9 to 14, an offset from 2015),
     * second (bits 15 to 20), minute (bits 21 to 26) and hour (bits 27 to 31). The fields go into
     * a cleared UTC Calendar, so milliseconds are zero and out-of-range values roll over under
     * Calendar's default leniency instead of being rejected.
     */
    private static long decodeTimestamp(byte[] bytes)
        throws ParseException {
        int index = 3;
        final int PACKED = readUnsignedInt(bytes, index);

        final int YEAR_BIAS = 2015;

        final int YEAR_MASK = 0x7E00;
        final int YEAR_SHIFT = 9;

        final int MONTH_MASK = 0x1E0;
        final int MONTH_SHIFT = 5;

        final int DAY_MASK = 0x1F;
        final int DAY_SHIFT = 0;

        final int HOUR_MASK = 0xF8000000;
        final int HOUR_SHIFT = 27;

        final int MINUTE_MASK = 0x7E00000;
        final int MINUTE_SHIFT = 21;

        final int SECOND_MASK = 0x1F8000;
        final int SECOND_SHIFT = 15;

        // A year field of 3 gives 2018; six bits allow offsets 0 to 63.
        int year = YEAR_BIAS + ((PACKED & YEAR_MASK) >> YEAR_SHIFT & 0xFF);
        int month = ((PACKED & MONTH_MASK) >> MONTH_SHIFT & 0xFF) - 1;
        int dayOfMonth = (PACKED & DAY_MASK) >> DAY_SHIFT & 0xFF;
        // The hour mask includes the sign bit, so the arithmetic shift sign-extends and & 0x1F
        // keeps just the five hour bits; top bits 10110 give hour 22.
        int hourOfDay = (PACKED & HOUR_MASK) >> HOUR_SHIFT & 0x1F;
        int minute = (PACKED & MINUTE_MASK) >> MINUTE_SHIFT & 0xFF;
        int second = (PACKED & SECOND_MASK) >> SECOND_SHIFT & 0xFF;

        Calendar timestamp = Calendar.getInstance();
        timestamp.setTimeZone(TimeZone.getTimeZone("UTC"));
        timestamp.clear();
        timestamp.set(year, month, dayOfMonth, hourOfDay, minute, second);

        return timestamp.getTime().getTime();
    }

    /**
     * Little-endian, so 01 00 00 80 gives 0x80000001, which is negative as an int; the timestamp
     * masks cope with that.
     */
    private static int readUnsignedInt(byte[] bytes, int index) {
        return (bytes[index] & 0xFF) | ((bytes[index + 1] & 0xFF) << 8) |
            ((bytes[index + 2] & 0xFF) << 16) |
            ((bytes[index + 3] & 0xFF) << 24);
    }

    /**
     * NO_WRAP matches the encoding used for outgoing values; malformed Base64 makes Base64.decode
     * throw IllegalArgumentException.
     */
    private static byte[] decodeBase64(String string) {
        return Base64.decode(string, Base64.NO_WRAP);
    }

    /**
     * Maps the unit to the service's name; UNKNOWN is sent as DegreesC, and the default branch
     * gives Unknown for any other constant.
     */
    private static String unitName(Device.Unit unit) {
        String unitName = null;
        switch (unit) {
            case CELSIUS: unitName = "DegreesC"; break;
            case FAHRENHEIT: unitName = "DegreesF"; break;
            case RELATIVEHUMIDITY: unitName = "RelativeHumidity"; break;
            case UNKNOWN: unitName = "DegreesC"; break;
            default: unitName = "Unknown";
        }
        return unitName;
    }

    /**
     * Keyed by field name, so repeated failures of one field count once; only the exception class
     * is kept, because Setting has already logged the details.
     */
    private static class ErrorTracker {
        private Map<String, Class> errorTypes = new HashMap<>();

        private void recordError(String path, Exception e) {
            errorTypes.put(path, e.getClass());
        }

        private int errorCount() {
            return errorTypes.size();
        }
    }

    /**
     * Reads every field of the cached instrument reply through one typed reader per value kind,
     * each keeping its default for an empty field and recording, not throwing, a parse failure.
     * After all fields are applied, any recorded failure throws one ParseException carrying the
     * count, so getCachedInstrument never returns partly decoded settings.
     */
    private void applySettings(DeviceSettingsImpl settings, Object source)
        throws ParseException {
        ErrorTracker errorTracker = new ErrorTracker();

        IntegerSetting intSetting = new IntegerSetting(errorTracker, source, 0);
        LongSetting longSetting = new LongSetting(errorTracker, source, 0);
        BooleanSetting boolSetting = new BooleanSetting(errorTracker, source, false);
        DateSetting dateSetting = new DateSetting(errorTracker, source, new Date(0));
        LimitSetting limitSetting = new LimitSetting(errorTracker, source, 0);
        ReadingSetting readingSetting = new ReadingSetting(errorTracker, source, null);
        SensorTypeSetting sensorSetting = new SensorTypeSetting(
            errorTracker, source,
            Sensor.Type.INPUT_TYPE_UNKNOWN);
        StringSetting stringSetting = new StringSetting(errorTracker, source, "");
        TrimSetting trimSetting = new TrimSetting(errorTracker, source, 0.0F);

        settings.setSensorHighLimit(0,
            limitSetting.readSettingOrDefault("XmlSerializiseSensor1HighLimit"));
        settings.setSensorHighLimit (1,
            limitSetting.readSettingOrDefault("XmlSerializiseSensor2HighLimit"));
        settings.setSensorLowLimit(0,
            limitSetting.readSettingOrDefault("XmlSerializiseSensor1LowLimit"));
        settings.setSensorLowLimit(1,
            limitSetting.readSettingOrDefault("XmlSerializiseSensor2LowLimit"));

        settings.setLastSample(0,
            readingSetting.readSettingOrDefault("XmlSerializiseSensor1LastReading"));
        settings.setLastSample(1,
            readingSetting.readSettingOrDefault("XmlSerializiseSensor2LastReading"));

        // An empty BatteryLevel defaults to 200 here, not the reader's 0.
        settings.setRawBatteryLevel(
            intSetting.readSetting("BatteryLevel", 200));

        settings.setTemperatureDisplayUnit(boolSetting.readSettingOrDefault("DisplayUnitsIsF")
            ? Device.Unit.FAHRENHEIT : Device.Unit.CELSIUS);

        settings.setManufacturerName(stringSetting.readSettingOrDefault("InstrumentManufacturer"));

        settings.setSensorEnabled(0, boolSetting.readSettingOrDefault("Sensor1Enabled"));
        settings.setSensorEnabled(1, boolSetting.readSettingOrDefault("Sensor2Enabled"));

        settings.setSensorHighAlarmEnabled(0, boolSetting.readSettingOrDefault(
            "Sensor1HighAlarmEnabled"));
        settings.setSensorHighAlarmEnabled(1, boolSetting.readSettingOrDefault(
            "Sensor2HighAlarmEnabled"));
        settings.setSensorLowAlarmEnabled(0,
            boolSetting.readSettingOrDefault("Sensor1LowAlarmEnabled"));
        settings.setSensorLowAlarmEnabled(1,
            boolSetting.readSettingOrDefault("Sensor2LowAlarmEnabled"));

        settings.setAuditEnabled(boolSetting.readSettingOrDefault("AuditEnable"));

        // Use defaults i.e. "Sensor 1" / "Sensor 2" if name isn't in XML
        settings.setSensorName(0,
            stringSetting.readSetting("Sensor1Name", "Sensor 1"));
        settings.setSensorName(1,
            stringSetting.readSetting("Sensor2Name", "Sensor 2"));

        settings.setSensorType(0, sensorSetting.readSettingOrDefault("Sensor1Type"));

        // Only NotPresent maps to null; an empty Sensor2Type keeps the INPUT_TYPE_UNKNOWN default
        // and so still yields two sensors.
        Sensor.Type sensorType = sensorSetting.readSettingOrDefault("Sensor2Type");

        if (sensorType == null) {
            settings.setMaxSensorCount(1);
        } else {
            settings.setMaxSensorCount(2);
            settings.setSensorType(1, sensorType);
        }

        settings.setSensorTrimValue(0, trimSetting.readSettingOrDefault("Sensor1Trim"));
        settings.setSensorTrimValue(1, trimSetting.readSettingOrDefault("Sensor2Trim"));

        settings.setSensorTrimDate(0,
            dateSetting.readSettingOrDefault("Sensor1TrimSetAt"));
        settings.setSensorTrimDate(1,
            dateSetting.readSettingOrDefault("Sensor2TrimSetAt"));

        settings.setStartDate(dateSetting.readSettingOrDefault("RecordingStartedAt"));
        settings.setSampleCount(longSetting.readSettingOrDefault("TotalNumberOfReadingsStored"));
        settings.setBroadcastUpdate(
            dateSetting.readSettingOrDefault("UpdatedFromBroadcast"));
        settings.setSettingsUpdate(
            dateSetting.readSettingOrDefault("UpdatedFromSettings"));

        settings.setTransmissionInterval(
            intSetting.readSettingOrDefault("TransmitIntervalInSeconds"));
        settings.setMeasurementInterval(
            intSetting.readSettingOrDefault("RecordIntervalInSeconds"));

        // Read outside the Setting readers, so malformed FirmwareVersion data (bad Base64 or fewer
        // than four bytes) throws straight out instead of being counted; four bytes 1, 2, 10, 255
        // are stored as 1.2.10.255.
        settings.setFirmwareVersion(
            formatAddress(decodeBase64(readString(source, "FirmwareVersion"))));
        // The stored value is offset by 100, so 35 becomes -65 and an empty field gives -100.
        settings.setSignalStrength(
            intSetting.readSettingOrDefault("SignalStrength")-100);

        settings.setSensorAlarmDelay(0, longSetting.readSettingOrDefault(
            "Sensor1AlarmDelayInSeconds"));
        settings.setSensorAlarmDelay(1, longSetting.readSettingOrDefault
            ("Sensor2AlarmDelayInSeconds"));

        // Checked once after every field, so a single call logs each bad field before failing.
        if (errorTracker.errorCount() > 0) {
            String message = String.format(
                "%d Errors decoding incoming settings XML",
                errorTracker.errorCount());
            Log.e("CloudSoap", message);
            throw new ParseException(message, 0);
        }
    }

    /**
     * Runs one built request; subclasses report failures as CloudException, and requestNewKey also
     * treats a null result as failure.
     */
    abstract Object executeRequest(SoapRequest request) throws CloudException;

    /**
     * Turns a GetMyConnectionsEx2 reply into the ConnectionInfo list returned by discoverDevices.
     */
    abstract List<ConnectionInfo> parseDevices(Object result);


    /**
     * Reads a named boolean result; the flag-returning protocol methods return its answer
     * unchanged.
     */
    abstract boolean readFlag(Object source, String name);

    /**
     * getCachedInstrument treats 0 as an empty reply and throws.
     */
    abstract int countItems(Object source);

    /**
     * The Setting readers catch anything thrown here and count it as a field error.
     */
    abstract String readString(Object source, String name);

    abstract SoapRequest createRequest(String methodName, String responseName);

    /**
     * getPackets reads its Base64 packet strings through this, under the element name
     * base64Binary.
     */
    abstract List<String> readStringList(Object source, String name);

    /**
     * The constructor takes the identifier before the name; getAddress returns the identifier and
     * getInfo the name.
     */
    static class ConnectionInfo implements CloudClient.ClientDevice {
        private String name, identifier;
        ConnectionInfo(String identifier, String name) {
            this.name = name;
            this.identifier = identifier;
        }
        public String getInfo() {
            return name;
        }
        public String getAddress() {
            return identifier;
        }
    }

    enum SyncMode {NONE, SELECTIVE, ALL}

    /**
     * An inner, not static, class, so send() reaches the enclosing instance's executeRequest;
     * addParameter returns a SoapRequest so calls can be chained.
     */
    abstract class SoapRequest {
        private final String methodName;
        private final String responseName;

        SoapRequest(String methodName, String responseName) {
            this.methodName = methodName;
            this.responseName = responseName;
        }

        final String getMethodName() {
            return methodName;
        }

        final String getResponseName() {
            return responseName;
        }

        Object send() throws Exception {
            return executeRequest(this);
        }

        abstract Object buildBody();

        abstract SoapRequest addParameter(String name, Object value);
    }

    /**
     * Base of the typed field readers in applySettings: one instance per value kind, reused for
     * many field names, all bound to the same reply object and ErrorTracker.
     */
    private abstract class Setting<T> {
        private final Object source;
        private final T defaultValue;
        private final ErrorTracker errors;

        Setting(ErrorTracker errorTracker, Object source, T defaultValue) {
            this.source = source;
            this.defaultValue = defaultValue;
            this.errors = errorTracker;
        }

        abstract T parseValue(String value) throws Exception;

        /**
         * Returns the given default when the field text fails DeviceLog.isNotEmpty or when reading
         * or parsing throws; only the throwing case is logged and recorded, so an absent field is
         * not an error.
         */
        final T readSetting(String name, T defaultValue) {
            T value = defaultValue;
            try {
                String string = readString(source, name);
                if (DeviceLog.isNotEmpty(string))
                    value = parseValue(string);
            } catch (Exception e) {
                Log.e("SETTINGS", String.format("Error reading settings from incoming XML: field %s", name), e);
                errors.recordError(name, e);
            }
            return value;
        }

        /**
         * Uses the default fixed at construction, such as 0 for IntegerSetting or Date(0) for
         * DateSetting.
         */
        final T readSettingOrDefault(String name) {
            return readSetting(name, this.defaultValue);
        }
    }

    private class IntegerSetting extends Setting<Integer> {
        private IntegerSetting(ErrorTracker errorTracker, Object source, int defaultValue) {
            super(errorTracker, source, defaultValue);
        }

        @Override
        Integer parseValue(String string) throws Exception {
            return parseInteger(string);
        }

        /**
         * Non-numeric text throws NumberFormatException, which readSetting records as an error.
         */
        Integer parseInteger(String string) {
            return Integer.parseInt(string);
        }
    }

    private class LongSetting extends Setting<Long> {
        private LongSetting(ErrorTracker errorTracker, Object source, long defaultValue) {
            super(errorTracker, source, defaultValue);
        }

        @Override
        Long parseValue(String string) throws Exception {
            return parseLong(string);
        }

        Long parseLong(String string) {
            return Long.parseLong(string);
        }
    }

    private class BooleanSetting extends Setting<Boolean> {
        private BooleanSetting(ErrorTracker errorTracker, Object source, boolean defaultValue) {
            super(errorTracker, source, defaultValue);
        }

        @Override
        Boolean parseValue(String string) throws Exception {
            return parseBoolean(string);
        }

        /**
         * Boolean.parseBoolean never throws: any text other than true, in any case, gives false,
         * so a boolean field is never counted as an error.
         */
        Boolean parseBoolean(String string) {
            return Boolean.parseBoolean(string);
        }
    }

    private class DateSetting extends Setting<Date> {
        /**
         * One formatter per DateSetting, switched to UTC by the constructor; applySettings builds
         * a fresh DateSetting on each call.
         */
        private SimpleDateFormat format =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        private DateSetting(ErrorTracker errorTracker, Object source, Date defaultValue) {
            super(errorTracker, source, defaultValue);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        Date parseValue(String string) throws Exception {
            return parseDate(string);
        }

        /**
         * Same first-19-characters rule as parseTimestamp; shorter text throws and readSetting
         * records it.
         */
        private Date parseDateTime(String string) throws ParseException {
            int toCut = 19;
            String subString = string.substring(0, toCut);
            return format.parse(subString);
        }

        Date parseDate(String string) throws ParseException {
            return parseDateTime(string);
        }
    }

    private class LimitSetting extends Setting<Float> {
        private LimitSetting(ErrorTracker errorTracker, Object source, float defaultValue) {
            super(errorTracker, source, defaultValue);
        }

        @Override
        Float parseValue(String string) throws Exception {
            return parseLimit(string);
        }

        /**
         * Limits use the 3-byte extended encoding, so marker values such as -9999 come back as
         * ordinary floats; decoded data shorter than three bytes throws and is recorded.
         */
        Float parseLimit(String string) throws Exception {
            byte[] bytes = decodeBase64(string);
            return decodeExtendedReading(bytes);
        }
    }

    private class ReadingSetting extends Setting<BaseSensor.Reading> {
        private ReadingSetting(ErrorTracker errorTracker, Object source, BaseSensor.Reading defaultValue) {
            super(errorTracker, source, defaultValue);
        }

        @Override
        BaseSensor.Reading parseValue(String string) throws Exception {
            return parseReading(string);
        }

        /**
         * Decodes the first 7-byte block; the 11111 marker gives null, the same as this reader's
         * default.
         */
        BaseSensor.Reading parseReading(String string) throws Exception {
            byte[] bytes = decodeBase64(string);
            return parseFirstReading(bytes);
        }
    }

    private class SensorTypeSetting extends Setting<Sensor.Type> {
        @Override
        Sensor.Type parseValue(String string) throws Exception {
            return parseSensorType(string);
        }

        SensorTypeSetting(ErrorTracker errorTracker, Object source, Sensor.Type defaultValue) {
            super(errorTracker, source, defaultValue);
        }

        /**
         * NotPresent gives null, which readSetting returns as a successful value rather than the
         * default.
         */
        Sensor.Type parseSensorType(String string) throws Exception {
            return sensorTypeFromName(string);
        }
    }

    private class StringSetting extends Setting<String> {
        @Override
        String parseValue(String string) throws Exception {
            return parseString(string);
        }

        StringSetting(ErrorTracker errorTracker, Object source, String defaultValue) {
            super(errorTracker, source, defaultValue);
        }

        /**
         * The text is taken unchanged, so any non-empty value is accepted.
         */
        String parseString(String string) throws Exception {
            return string;
        }
    }

    private class TrimSetting extends Setting<Float> {
        @Override
        Float parseValue(String string) throws Exception {
            return parseTrim(string);
        }

        TrimSetting(ErrorTracker errorTracker, Object source, Float defaultValue) {
            super(errorTracker, source, defaultValue);
        }

        /**
         * Uses the 12-bit short encoding, e.g. 08 07 gives 0.0; this reader's default is 0.0F.
         */
        Float parseTrim(String string) throws Exception {
            return decodeShortReading(decodeBase64(string));
        }
    }
}
