package tech.brisavik.server.pusher.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import gateway.PushGateway.Served;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TelegramSenderTest extends GatewayTest {

    @Test
    void pushReachesTheBotAndIsSent() throws Exception {
        assertEquals("SENT", push("{\"system_id\": \"bank\", \"app_id\": \"demo\", \"device_type\": \"Telegram\","
                + " \"device_id\": \"4711\", \"user_id\": \"u-1\"}"));
        List<Served> served = gateway.served("telegram");
        JSONObject body = new JSONObject(served.get(served.size() - 1).body());
        assertEquals("4711", body.getString("telegram_id"));
        assertEquals("u-1", body.getString("user_id"));
    }

    @Test
    void pushThatTheBotRefusesEndsInError() throws Exception {
        assertEquals("ERROR", push("{\"system_id\": \"bank\", \"app_id\": \"demo\", \"device_type\": \"telegram\", \"device_id\": \"\"}"));
    }
}
