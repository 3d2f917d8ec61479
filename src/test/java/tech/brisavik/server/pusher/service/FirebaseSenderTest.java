/*
 * Pushes through FCM via the gateway and reads the last message recorded for FCM. It checks token,
 * template filling, inline content, the keying of Firebase apps and a push with no Android
 * credentials.
 */
package tech.brisavik.server.pusher.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import gateway.PushGateway.Served;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class FirebaseSenderTest extends GatewayTest {

    /**
     * Reads the latest FCM request of the whole process, so it must be called right after the push
     * it checks. The token it names must be the device id.
     */
    private static JSONObject lastMessage(String deviceToken) {
        List<Served> served = gateway.served("fcm");
        Served last = served.get(served.size() - 1);
        assertEquals(deviceToken, last.deviceToken());
        return new JSONObject(last.body()).getJSONObject("message");
    }

    @Test
    void androidPushSendsTheTemplateWithTheTransaction() throws Exception {
        assertEquals("SENT", push("{\"system_id\": \"bank\", \"app_id\": \"demo\", \"device_type\": \"android\","
                + " \"device_id\": \"fcm-token-1\", \"user_id\": \"u-1\", \"transaction_id\": \"T-42\"}"));
        JSONObject message = lastMessage("fcm-token-1");
        assertEquals("Transaction T-42 of user u-1 is done", message.getJSONObject("notification").getString("body"));
        assertEquals("T-42", message.getJSONObject("data").getString("transaction_id"));
    }

    @Test
    void iosPushOfAnFcmAppGoesThroughFcm() throws Exception {
        assertEquals("SENT", push("{\"system_id\": \"bank\", \"appId\": \"demo_fcm\", \"device_type\": \"ios\","
                + " \"device_id\": \"fcm-ios-token\", \"transaction_id\": \"T-43\"}"));
        // The iOS alert travels inside the FCM message's apns.payload rather than over APNs.
        JSONObject aps = lastMessage("fcm-ios-token").getJSONObject("apns").getJSONObject("payload").getJSONObject("aps");
        assertEquals("Transaction T-43", aps.getJSONObject("alert").getString("title"));
    }

    @Test
    void inlineContentReplacesTheTemplate() throws Exception {
        // content.messages replaces the stored template. Its ${transaction_id} placeholder is
        // filled with T-44, and no notification block from the template may appear.
        assertEquals("SENT", push("{\"system_id\": \"bank\", \"app_id\": \"demo\", \"device_type\": \"android\","
                + " \"device_id\": \"fcm-token-2\", \"transaction_id\": \"T-44\", \"content\": {\"messages\":"
                + " [{\"message\": {\"data\": {\"text\": \"inline ${transaction_id}\"}}}]}}"));
        JSONObject message = lastMessage("fcm-token-2");
        assertEquals("inline T-44", message.getJSONObject("data").getString("text"));
        assertEquals(false, message.has("notification"));
    }

    @Test
    void appsOfSystemAndAppPairsWithTheSameConcatenationStayApart() throws Exception {
        // bank plus demo_fcm and bankdemo_ plus fcm both join to bankdemo_fcm. All three pushes
        // must succeed, so the two pairs get separate Firebase apps, and the first pair still
        // finds its own app after the second was set up.
        String first = "{\"system_id\": \"bank\", \"app_id\": \"demo_fcm\", \"device_type\": \"android\", \"device_id\": \"fcm-token-3\"}";
        assertEquals("SENT", push(first));
        assertEquals("SENT", push("{\"system_id\": \"bankdemo_\", \"app_id\": \"fcm\", \"device_type\": \"android\", \"device_id\": \"fcm-token-4\"}"));
        assertEquals("SENT", push(first));
    }

    @Test
    void androidPushOfAnAppWithoutAndroidCredentialsEndsInError() throws Exception {
        // The push must settle as ERROR. push gives back CREATED after 200 polls 100 ms apart, so
        // a send that never settles fails here too.
        assertEquals("ERROR", push("{\"system_id\": \"bank\", \"app_id\": \"huawei_no_secret\", \"device_type\": \"android\", \"device_id\": \"fcm-token-6\"}"));
    }
}
