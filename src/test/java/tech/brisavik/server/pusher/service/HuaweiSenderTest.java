/*
 * Pushes through Huawei Push Kit via the gateway, checking the sent body, reuse of the access
 * token and a refused token request.
 */
package tech.brisavik.server.pusher.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import gateway.PushGateway.Served;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class HuaweiSenderTest extends GatewayTest {

    private static String request(String appId, String deviceId) {
        return "{\"system_id\": \"bank\", \"app_id\": \"" + appId + "\", \"device_type\": \"huawei\","
                + " \"device_id\": \"" + deviceId + "\", \"transaction_id\": \"T-60\"}";
    }

    @Test
    void pushesSendTheTemplateAndReuseTheToken() throws Exception {
        assertEquals("SENT", push(request("demo", "hms-token-1")));
        List<Served> served = gateway.served("huawei");
        Served last = served.get(served.size() - 1);
        assertEquals("hms-token-1", last.deviceToken());
        JSONObject body = new JSONObject(last.body());
        assertEquals(false, body.getBoolean("validate_only"));
        assertEquals("Transaction T-60", body.getJSONObject("message").getJSONObject("notification").getString("title"));

        assertEquals("SENT", push(request("demo", "hms-token-2")));
        // After two pushes for the same app, only one token request with that client id may exist.
        // The count covers the whole process, so no other test may obtain a token for that client
        // id first.
        assertEquals(1, gateway.served("huawei-token").stream().filter(s -> s.body().equals("client_id=104000001")).count());
    }

    @Test
    void appWithoutSecretEndsInError() throws Exception {
        // The gateway refuses a token request without a secret, and the push must end as ERROR.
        assertEquals("ERROR", push(request("huawei_no_secret", "hms-token-3")));
    }
}
