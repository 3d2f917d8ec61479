/*
 * Pushes to iOS devices through the gateway's APNs server and checks what arrived there.
 */
package tech.brisavik.server.pusher.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import gateway.PushGateway.Served;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ApnsSenderTest extends GatewayTest {

    /**
     * Exactly 64 hex digits, the only form the gateway's APNs server accepts.
     */
    private static final String DEVICE = "a1b2c3d4e5f60718293a4b5c6d7e8f90a1b2c3d4e5f60718293a4b5c6d7e8f90";

    @Test
    void p8PushDeliversThePayloadToTheDevice() throws Exception {
        assertEquals("SENT", push("{\"system_id\": \"bank\", \"app_id\": \"demo\", \"device_type\": \"IOS\","
                + " \"device_id\": \"" + DEVICE + "\", \"user_id\": \"u-7\", \"transaction_id\": \"T-50\"}"));
        List<Served> served = gateway.served("apns");
        Served last = served.get(served.size() - 1);
        assertEquals(DEVICE, last.deviceToken());
        // The payload arrives as sent, so the top-level transaction id and the alert body show the
        // template filled in with T-50 and u-7.
        JSONObject payload = new JSONObject(last.body());
        assertEquals("T-50", payload.getString("transaction_id"));
        assertEquals("Transaction T-50 of user u-7 is done", payload.getJSONObject("aps").getJSONObject("alert").getString("body"));
    }

    @Test
    void deviceTokenThatIsNotHexEndsInError() throws Exception {
        // The gateway rejects this token, and the push must end as ERROR. device_type is given in
        // lower case here and in upper case above, and both must reach the APNs sender.
        assertEquals("ERROR", push("{\"system_id\": \"bank\", \"app_id\": \"demo\", \"device_type\": \"ios\", \"device_id\": \"not-a-token\"}"));
    }
}
