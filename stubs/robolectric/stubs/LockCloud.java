// Stand-in for the lock cloud's SDK service (https://ble.lockcloud.example/BLEHotelLock/sdk/),
// served over HTTPS on loopback by LoopbackHttps. authTokenNewEnc is the SDK's licence check and
// is always refused. The other calls need an access token that register() added; their encrypted
// form fields are decrypted, and the reply fields encrypted, with DoorKeyUtils. Key records (per
// phone) and open records are kept in memory.
package stubs;

import app.doorkey.DoorKeyUtils;
import app.doorkey.KeyRecord;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class LockCloud implements HttpHandler {
    public static final int LICENCE_REFUSED = 1001;
    public static final int TOKEN_REFUSED = 1002;
    private static final String[] FIELDS = {"roomName", "hotelName", "hotelCode", "keyStartTime", "keyEndTime",
            "keyContent", "authCode", "roomInstallInfo", "doorDetailInfo"};

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, List<KeyRecord>> keys = new ConcurrentHashMap<>();
    public final List<JSONObject> openRecords = new ArrayList<>();

    public void register(String token) {
        tokens.add(token);
    }

    public void issueKey(String phone, KeyRecord record) {
        keys.computeIfAbsent(phone, p -> new ArrayList<>()).add(record);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String call = exchange.getRequestURI().getPath().replace("/BLEHotelLock/sdk/", "");
        String reply;
        try {
            reply = answer(call, form).toString();
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String call, Map<String, String> form) throws Exception {
        JSONObject reply = new JSONObject().put("result", 0);
        if (call.equals("authTokenNewEnc")) {
            new JSONObject(DoorKeyUtils.aesDecrypt(form.get("keyData"))).getString("companyLicenseCode");
            return reply.put("result", LICENCE_REFUSED).put("accessToken", "");
        }
        if (!tokens.contains(form.get("accessToken"))) {
            reply.put("result", TOKEN_REFUSED);
            return call.equals("loadSDKKeys") ? reply.put("totalCount", 0) : reply;
        }
        if (call.equals("addKeyOpenRecordNewEnc")) {
            synchronized (openRecords) {
                openRecords.add(new JSONObject(DoorKeyUtils.aesDecrypt(form.get("keyData"))));
                return reply.put("id", openRecords.size());
            }
        }
        String phone = DoorKeyUtils.aesDecrypt(form.get("emailAddress"));
        if (call.equals("cancelUserNewEnc")) {
            keys.remove(phone);
            return reply;
        }
        JSONArray list = new JSONArray();
        for (KeyRecord record : keys.getOrDefault(phone, new ArrayList<>())) {
            String[] values = {record.keyName, record.hotelName, record.hotelCode, record.keyStartTime,
                    record.keyEndTime, record.keyContent, record.authCode, record.keyRemark, record.doorDetailInfo};
            JSONObject key = new JSONObject().put("kid", record.kid);
            for (int i = 0; i < FIELDS.length; i++) {
                key.put(FIELDS[i], call.equals("loadSDKKeys") ? DoorKeyUtils.aesEncrypt(values[i]) : values[i]);
            }
            list.put(call.equals("loadSDKKeys") ? key : DoorKeyUtils.aesEncrypt(key.toString()));
        }
        if (call.equals("loadSDKKeys")) {
            return reply.put("totalCount", list.length()).put("phoneKeylist", list);
        }
        if (call.equals("loadSDKKeysNewEnc")) {
            return reply.put("dataList", list);
        }
        throw new IllegalArgumentException(call);
    }
}
