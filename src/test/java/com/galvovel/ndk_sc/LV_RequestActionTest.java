/*
 * Drives LV_RequestAction's static calls over HTTPS against a LockCloud served on loopback for the
 * whole class, then checks the reply maps they return. Each call takes a token and most take a
 * phone number. The cloud answers only tokens registered with it and holds keys issued per phone,
 * so each test registers its own token and uses its own phone numbers to keep apart from the
 * shared cloud state. Replies carry an integer "result" that is 0 on success. The list calls also
 * carry "keys" and a long "count", which the tests check on refusal and on an unreadable body too.
 */
package com.galvovel.ndk_sc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.doorkey.KeyRecord;
import com.sun.net.httpserver.HttpsServer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import stubs.LockCloud;
import stubs.LoopbackHttps;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEncFactory.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LV_RequestActionTest {
    /**
     * One cloud for all tests: tokens, issued keys and open records pile up across tests, which is
     * why every test uses distinct tokens and phone numbers.
     */
    private static LockCloud cloud;
    /**
     * Not final because unparseableReplyGivesParseError stops it and stores a new server started
     * on the same cloud.
     */
    private static HttpsServer server;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = new LockCloud();
        server = LoopbackHttps.start(cloud);
    }

    @AfterClass
    public static void stopCloud() {
        server.stop(0);
    }

    /**
     * Builds an issued key whose only varying parts are kid and the room id placed in
     * doorDetailInfo; every other field is the same fixed text, so tests can compare against a
     * freshly built record.
     */
    private static KeyRecord keyRecord(long kid, String rooms) {
        KeyRecord record = new KeyRecord();
        record.kid = kid;
        record.keyName = "Room 304";
        record.hotelCode = "H01";
        record.hotelName = "Harbour";
        record.keyContent = "0102030405060708090A";
        record.authCode = "1a2b3c4d";
        // A JSON object with one room entry whose "id" is the given rooms string, such as
        // "1-2-3-4-01000000".
        record.doorDetailInfo = "{\"room\":[{\"id\":\"" + rooms + "\",\"name\":\"Room 304\"}]}";
        return record;
    }

    @Test
    public void authTokenIsAlwaysRefused() throws Exception {
        // No token or registration is set up first: the call is expected to come back refused with
        // an empty, non-null accessToken.
        HashMap<String, Object> reply = LV_RequestAction.authToken("C01", "LICENCE-1", "H01", "Harbour", "K1");
        assertEquals(LockCloud.LICENCE_REFUSED, reply.get("result"));
        assertEquals("", reply.get("accessToken"));
    }

    @Test
    public void loadSDKDoorKeysExpandsThePhonesRecords() throws Exception {
        cloud.register("token-door");
        cloud.issueKey("13800000001", keyRecord(11L, "1-2-3-4-01000000"));
        cloud.issueKey("13800000002", keyRecord(12L, "1-2-3-5-00000000"));
        // Only the records issued to this phone come back; the record issued to 13800000002 must
        // not appear.
        HashMap<String, Object> reply = LV_RequestAction.loadSDKDoorKeys("token-door", "13800000001");
        assertEquals(0, reply.get("result"));
        // One issued record with kid 11 expands into two door keys, so "count" is 2 and not the
        // number of records.
        assertEquals(2L, reply.get("count"));
        List<String> doors = new ArrayList<>();
        for (Object key : (List<?>) reply.get("keys")) {
            LV_PhoneKey phoneKey = (LV_PhoneKey) key;
            doors.add(phoneKey.getKid() + " " + phoneKey.getHotelName() + " " + phoneKey.getKeyContent() + " "
                    + phoneKey.getDoorType() + " " + phoneKey.getRoomId() + " " + phoneKey.getSuiteId());
        }
        // Both entries share kid, hotel, key content and room id 4, the fourth dash field of the
        // room string, and differ only in door type (5, 6) and suite id (0, 2).
        assertEquals(List.of("11 Harbour 0102030405060708090A 5 4 0", "11 Harbour 0102030405060708090A 6 4 2"), doors);
    }

    @Test
    public void loadSDKKeysListsTheRecords() throws Exception {
        cloud.register("token-list");
        cloud.issueKey("13800000003", keyRecord(1300L, "1-2-3-6-00000000"));
        HashMap<String, Object> reply = LV_RequestAction.loadSDKKeys("token-list", "13800000003");
        assertEquals(0, reply.get("result"));
        assertEquals(1L, reply.get("count"));
        // The raw List cast is unchecked; it holds only if "keys" carries KeyRecord objects for
        // this call, unlike loadSDKDoorKeys, which gives LV_PhoneKey.
        KeyRecord key = ((List<KeyRecord>) reply.get("keys")).get(0);
        assertEquals(1300L, (long) key.kid);
        // the same record downloaded again is equal to it
        assertEquals(key, ((List<KeyRecord>) LV_RequestAction.loadSDKKeys("token-list", "13800000003").get("keys")).get(0));
        assertEquals("Room 304", key.keyName);
        // The auth code was issued as "1a2b3c4d" and comes back upper-cased.
        assertEquals("1A2B3C4D", key.authCode);
        // A record with another kid is built only for its doorDetailInfo text, which depends on
        // the rooms string alone and must come back unchanged.
        assertEquals(keyRecord(13L, "1-2-3-6-00000000").doorDetailInfo, key.doorDetailInfo);
    }

    @Test
    public void addKeyOpenRecordStoresTheRecord() throws Exception {
        cloud.register("token-open");
        LV_KeyOpenRecord record = new LV_KeyOpenRecord();
        record.setEmailAddress("guest@example.com");
        record.setKid(14L);
        record.setRoomNum(4);
        record.setOpenTime("20261212213500");
        HashMap<String, Object> reply = LV_RequestAction.addKeyOpenRecord("token-open", record);
        assertEquals(0, reply.get("result"));
        // The id is a Long; the cloud keeps open records in a list, so id 1 is index 0, hence the
        // minus one.
        long id = (Long) reply.get("id");
        String stored = cloud.openRecords.get((int) id - 1).toString();
        // The stored record is checked through its JSON text, passed as the failure message so a
        // mismatch shows the whole record.
        assertTrue(stored, stored.contains("\"emailAddress\":\"guest@example.com\"") && stored.contains("\"kid\":14")
                && stored.contains("\"openTime\":\"20261212213500\""));
    }

    @Test
    public void cancelUserInfoRemovesThePhonesKeys() throws Exception {
        cloud.register("token-cancel");
        cloud.issueKey("13800000004", keyRecord(15L, "1-2-3-7-00000000"));
        assertEquals(1L, LV_RequestAction.loadSDKDoorKeys("token-cancel", "13800000004").get("count"));
        // Cancelling answers with result 0 on success and must remove every key held for the
        // phone, not just hide it from one call.
        assertEquals(0, LV_RequestAction.cancelUserInfo("token-cancel", "13800000004").get("result"));
        HashMap<String, Object> reply = LV_RequestAction.loadSDKDoorKeys("token-cancel", "13800000004");
        assertEquals(0, reply.get("result"));
        // A phone with no keys is still a success: result 0 and count 0.
        assertEquals(0L, reply.get("count"));
    }

    @Test
    public void unknownTokenIsRefused() throws Exception {
        // The key exists, so the refusal can come only from the unregistered token.
        cloud.issueKey("13800000005", keyRecord(16L, "1-2-3-8-00000000"));
        HashMap<String, Object> reply = LV_RequestAction.loadSDKDoorKeys("not-registered", "13800000005");
        assertEquals(LockCloud.TOKEN_REFUSED, reply.get("result"));
        // Even when refused, "keys" is an empty list, not null, so callers can iterate it without
        // a check.
        assertTrue(((List<?>) reply.get("keys")).isEmpty());
        reply = LV_RequestAction.loadSDKKeys("not-registered", "13800000005");
        assertEquals(LockCloud.TOKEN_REFUSED, reply.get("result"));
        assertTrue(((List<?>) reply.get("keys")).isEmpty());
        assertEquals(0L, reply.get("count"));
    }

    @Test
    public void unparseableReplyGivesParseError() throws Exception {
        // The shared server is stopped so the new one receives the calls instead.
        server.stop(0);
        HttpsServer outage = LoopbackHttps.start(exchange -> {
            byte[] page = "<html>Service unavailable</html>".getBytes(StandardCharsets.UTF_8);
            // Status 200 with an HTML body: the failure must come from parsing the body, not from
            // the HTTP status.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        try {
            HashMap<String, Object> reply = LV_RequestAction.loadSDKDoorKeys("token-outage", "13800000006");
            // 2028 is the result asserted for a body that cannot be parsed; the count still
            // defaults to 0.
            assertEquals(2028, reply.get("result"));
            assertEquals(0L, reply.get("count"));
            // Only a non-zero result is required for the second call, not the same code.
            assertFalse(LV_RequestAction.addKeyOpenRecord("token-outage", new LV_KeyOpenRecord()).get("result").equals(0));
        } finally {
            outage.stop(0);
            // Done in finally so tests that run afterwards get a working server, with the cloud's
            // earlier state kept.
            server = LoopbackHttps.start(cloud);
        }
    }
}
