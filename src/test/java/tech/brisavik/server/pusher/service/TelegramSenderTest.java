/*
 * Pushes through the telegram bot URL via the gateway, and calls TelegramSender directly to test
 * missing credentials.
 */
package tech.brisavik.server.pusher.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import gateway.PushGateway.Served;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import tech.brisavik.server.pusher.exception.PusherError;
import tech.brisavik.server.pusher.exception.PusherException;
import tech.brisavik.server.pusher.type.CredentialsAndTemplates;
import tech.brisavik.server.pusher.type.DeviceType;
import tech.brisavik.server.pusher.type.PushTask;

class TelegramSenderTest extends GatewayTest {

    @Test
    void pushReachesTheBotAndIsSent() throws Exception {
        // device_type Telegram is written with a capital here and in lower case below, and both
        // must reach the telegram sender.
        assertEquals("SENT", push("{\"system_id\": \"bank\", \"app_id\": \"demo\", \"device_type\": \"Telegram\","
                + " \"device_id\": \"4711\", \"user_id\": \"u-1\"}"));
        List<Served> served = gateway.served("telegram");
        JSONObject body = new JSONObject(served.get(served.size() - 1).body());
        assertEquals("4711", body.getString("telegram_id"));
        assertEquals("u-1", body.getString("user_id"));
    }

    @Test
    void pushThatTheBotRefusesEndsInError() throws Exception {
        // An empty device id makes the gateway's bot answer 400, which must end the push as ERROR.
        assertEquals("ERROR", push("{\"system_id\": \"bank\", \"app_id\": \"demo\", \"device_type\": \"telegram\", \"device_id\": \"\"}"));
    }

    @Test
    void credentialsWithoutTelegramBlockThrowApiKeyIsEmpty() {
        PushTask task = new PushTask("bank", "demo", "4711", "", "u-1", DeviceType.TELEGRAM,
                new CredentialsAndTemplates(new JSONObject(), new JSONObject()));
        // The sender is built with null, so finding no telegram block in the empty credentials has
        // to happen before that argument is used.
        PusherException e = assertThrows(PusherException.class, () -> new TelegramSender(null).sendPush(task));
        assertEquals(PusherError.API_KEY_IS_EMPTY, e.getError());
    }
}
