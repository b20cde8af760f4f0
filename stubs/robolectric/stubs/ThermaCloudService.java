// Stands in for the ThermaLib cloud service: the SOAP web service at
// https://service.example/externalapp.asmx that CloudSoap calls (served through LoopbackHttps).
// It issues connections (the app keys) and checks each call's SHA-512 signature against the key
// token it issued; it holds the WiFi loggers (serial, name, sensors, write key, last readings,
// settings) and the packets of their broadcasts, handed to each connection that may write to them.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Node;

public final class ThermaCloudService implements HttpHandler {
    /** Per connection id: its key token and, per logger it may write, the next packet to hand out. */
    private final Map<UUID, UUID> tokens = new HashMap<>();
    private final Map<UUID, Map<String, Integer>> access = new HashMap<>();
    private final Map<String, Logger> loggers = new HashMap<>();

    public final class Logger {
        final String serial, name, writeKey;
        final String[] sensorTypes;
        final String product = "ThermaQ WiFi", manufacturer = "ThermoWorks ThermaQ";
        public int battery = 200;
        final byte[] firmware = {1, 0, 4, 2};
        final Map<String, String> settings = new HashMap<>(
                Map.of("RecordingIntervalInSeconds", "60", "TransmissionIntervalInSeconds", "60"));
        final byte[][] last = new byte[2][];
        final List<byte[]> packets = new ArrayList<>();
        long broadcastAt, settingsAt;
        int readings;

        Logger(String serial, String name, String writeKey, String... sensorTypes) {
            this.serial = serial;
            this.name = name;
            this.writeKey = writeKey;
            this.sensorTypes = sensorTypes;
        }

        /** A transmission at the given time: one reading per sensor (8888 on the first: a checkpoint). */
        public void broadcast(long time, float... values) {
            synchronized (ThermaCloudService.this) {
                broadcastAt = time;
                ByteBuffer packet = ByteBuffer.allocate(60 + 7 * values.length).order(ByteOrder.LITTLE_ENDIAN)
                        .put(HexFormat.of().parseHex(serial)).put((byte) 3).putShort((short) values.length);
                packet.position(60);
                for (int i = 0; i < values.length; i++) {
                    packet.put(last[i] = record(i, values[i], broadcastAt));
                }
                packets.add(packet.array());
                readings += values.length;
            }
        }

        String info() {
            StringBuilder x = new StringBuilder();
            for (int i = 1; i <= 2; i++) {
                String s = "Sensor" + i;
                x.append(el("XmlSerializise" + s + "HighLimit", limit(settings.get(s + "HighLimitValue"))))
                        .append(el("XmlSerializise" + s + "LowLimit", limit(settings.get(s + "LowLimitValue"))))
                        .append(el("XmlSerializise" + s + "LastReading", last[i - 1] == null ? "" : b64(last[i - 1])))
                        .append(el(s + "Enabled", i == 1 || !Boolean.parseBoolean(settings.get("Sensor2Disabled"))))
                        .append(el(s + "Type", i <= sensorTypes.length ? sensorTypes[i - 1] : "NotPresent"))
                        .append(el(s + "Trim", "")).append(el(s + "TrimSetAt", ""));
                for (String k : new String[] {"HighAlarmEnabled", "LowAlarmEnabled", "Name", "AlarmDelayInSeconds"}) {
                    x.append(el(s + k, settings.getOrDefault(s + k, "")));
                }
            }
            return x.append(el("DisplayUnitsIsF", settings.getOrDefault("DisplayUnitsIsF", "")))
                    .append(el("AuditEnable", settings.getOrDefault("AuditEnable", "")))
                    .append(el("RecordIntervalInSeconds", settings.get("RecordingIntervalInSeconds")))
                    .append(el("TransmitIntervalInSeconds", settings.get("TransmissionIntervalInSeconds")))
                    .append(el("BatteryLevel", battery)).append(el("InstrumentManufacturer", manufacturer))
                    .append(el("FirmwareVersion", b64(firmware))).append(el("SignalStrength", ""))
                    .append(el("RecordingStartedAt", "")).append(el("TotalNumberOfReadingsStored", readings))
                    .append(el("UpdatedFromBroadcast", date(broadcastAt)))
                    .append(el("UpdatedFromSettings", date(settingsAt))).toString();
        }
    }

    public synchronized Logger addLogger(String serial, String name, String writeKey, String... sensorTypes) {
        Logger logger = new Logger(serial, name, writeKey, sensorTypes);
        loggers.put(serial, logger);
        return logger;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String reply;
        int status = 200;
        try {
            Node call = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody())
                    .getElementsByTagName("soap:Body").item(0).getFirstChild();
            Map<String, String> args = new LinkedHashMap<>();
            for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
                args.put(n.getNodeName(), n.getTextContent());
            }
            reply = answer(call.getNodeName(), args);
        } catch (Exception e) {
            status = 500;
            reply = el("soap:Fault", el("faultcode", "soap:Client") + el("faultstring", e.getMessage()));
        }
        byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope"
                + " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" + el("soap:Body", reply)
                + "</soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private synchronized String answer(String method, Map<String, String> args) throws Exception {
        UUID id = UUID.fromString(args.get("connectionID"));
        long now = System.currentTimeMillis();
        if (method.equals("CreateNewConnection") && !tokens.containsKey(id)) {
            tokens.put(id, UUID.randomUUID());
            access.put(id, new LinkedHashMap<>());
            return result(method, tokens.get(id));
        }
        boolean signed = tokens.containsKey(id) && signature(id, args).equals(
                args.getOrDefault("authenticate", args.get("authentication")));
        if (method.equals("CheckClientAuthentication")) {
            return result(method, signed);
        } else if (!signed) {
            throw new IllegalArgumentException("authentication failed");
        }
        Map<String, Integer> mine = access.get(id);
        StringBuilder list = new StringBuilder();
        switch (method) {
            case "GetMyConnectionsEx2":
                for (String serial : mine.keySet()) {
                    Logger l = loggers.get(serial);
                    list.append(el("ConnectionsAvailableEx2", el("SerialNumber", serial) + el("FriendlyName", l.name)
                            + el("ProductName", l.product)));
                }
                return result(method, list);
            case "RequestWriteAccessToLogger":
                Logger l = loggers.get(args.get("serialNumber"));
                boolean granted = l != null && l.writeKey.equals(args.get("writeKey"));
                if (granted) mine.putIfAbsent(l.serial, l.packets.size());
                return result(method, granted);
            case "RemoveAccessToLogger":
                return result(method, mine.remove(args.get("serialNumber")) != null);
            case "GetCachedInstrumentInfo":
                return result(method, logger(mine, args.get("serialNumber")).info());
            case "SetInstrumentSettings2":
                l = logger(mine, args.get("instrumentSerialNumber"));
                l.settings.putAll(args);
                l.settingsAt = now;
                return response(method, el(method + "Result", true) + el("DateTimeNow", date(now)));
            case "GetPackets":
                int max = Integer.parseInt(args.get("maxConnection"));
                for (Map.Entry<String, Integer> a : mine.entrySet()) {
                    List<byte[]> packets = loggers.get(a.getKey()).packets;
                    for (int i = a.getValue(); i < packets.size() && max-- > 0; a.setValue(++i)) {
                        list.append(el("base64Binary", b64(packets.get(i))));
                    }
                }
                return result(method, list);
            default:
                throw new IllegalArgumentException("unknown call " + method);
        }
    }

    /** A logger that the connection may write to, named by its serial with or without the "D" prefix. */
    private Logger logger(Map<String, Integer> mine, String serial) {
        String key = serial.startsWith("D") ? serial.substring(1) : serial;
        if (!mine.containsKey(key)) throw new IllegalArgumentException("no access to " + serial);
        return loggers.get(key);
    }

    /**
     * SHA-512 over the connection id and token in .NET Guid byte order, then each argument after the
     * connection id: flags as one byte, seconds and counts as 4-byte and limits as float
     * little-endian, text in ASCII; a request id comes last, as a Guid.
     */
    private String signature(UUID id, Map<String, String> args) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(guid(id));
        data.write(guid(tokens.get(id)));
        for (Map.Entry<String, String> a : args.entrySet()) {
            String name = a.getKey(), value = a.getValue();
            ByteBuffer le = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
            if (name.equals("connectionID") || name.startsWith("authenticat") || name.equals("RequestID")) continue;
            data.write(name.matches(".*(Enabled?|Disabled|IsF|Automatically)")
                    ? new byte[] {(byte) (Boolean.parseBoolean(value) ? 1 : 0)}
                    : name.matches(".*(Seconds|maxConnection)") ? le.putInt(Integer.parseInt(value)).array()
                    : name.endsWith("Value") ? le.putFloat(Float.parseFloat(value)).array()
                    : value.getBytes(StandardCharsets.US_ASCII));
        }
        if (args.containsKey("RequestID")) data.write(guid(UUID.fromString(args.get("RequestID"))));
        return b64(MessageDigest.getInstance("SHA-512").digest(data.toByteArray()));
    }

    private static byte[] guid(UUID u) {
        long high = u.getMostSignificantBits();
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt((int) (high >>> 32))
                .putShort((short) (high >>> 16)).putShort((short) high)
                .order(ByteOrder.BIG_ENDIAN).putLong(u.getLeastSignificantBits()).array();
    }

    /**
     * A 7-byte reading: (value + 400) * 300 in 20 bits (0xFFFFE for 8888), bit 7 of byte 2 for the
     * second sensor, then day, month, year - 2015, second, minute and hour (UTC) packed from bit 0.
     */
    private static byte[] record(int sensor, float value, long time) {
        int index = value == 8888f ? 0xFFFFE : Math.round((value + 400) * 300);
        Calendar t = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        t.setTimeInMillis(time);
        int packed = t.get(Calendar.DAY_OF_MONTH) | (t.get(Calendar.MONTH) + 1) << 5
                | (t.get(Calendar.YEAR) - 2015) << 9 | t.get(Calendar.SECOND) << 15 | t.get(Calendar.MINUTE) << 21
                | t.get(Calendar.HOUR_OF_DAY) << 27;
        return ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN).put((byte) index).put((byte) (index >> 8))
                .put((byte) (index >> 16 | sensor << 7)).putInt(packed).array();
    }

    private static String limit(String value) {
        return value == null ? "" : b64(Arrays.copyOf(record(0, Float.parseFloat(value), 0), 3));
    }

    private static String date(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(time);
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static String el(String name, Object value) {
        return "<" + name + ">" + value + "</" + name + ">";
    }

    private static String result(String method, Object value) {
        return response(method, el(method + "Result", value));
    }

    private static String response(String method, String content) {
        return "<" + method + "Response xmlns=\"http://www.vendor.example/Protocols/ProtocolTestSupport/V1\">" + content
                + "</" + method + "Response>";
    }
}
