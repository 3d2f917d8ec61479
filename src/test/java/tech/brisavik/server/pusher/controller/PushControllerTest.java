/*
 * Runs requests through the full AppConfig context with MockMvc. It checks the version route and
 * two error answers: the status of an unknown notification and a push request without a device id.
 */
package tech.brisavik.server.pusher.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import tech.brisavik.server.pusher.configuration.AppConfig;
import tech.brisavik.server.pusher.exception.PusherError;

@SpringJUnitWebConfig(AppConfig.class)
class PushControllerTest {

    private MockMvc mvc;

    @BeforeEach
    void setUp(WebApplicationContext context) {
        // Built from the test's web context, so requests pass through the real controller and
        // configuration.
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
    }

    /**
     * Every answer, error answers included, must carry the expected status and exactly
     * application/json as its content type before its body is parsed.
     */
    private JSONObject answer(RequestBuilder request, int httpStatus) throws Exception {
        MockHttpServletResponse response = mvc.perform(request).andReturn().getResponse();
        assertEquals(httpStatus, response.getStatus());
        assertEquals(MediaType.APPLICATION_JSON_VALUE, response.getContentType());
        return new JSONObject(response.getContentAsString());
    }

    @Test
    void versionReportsServiceAndApiVersion() throws Exception {
        JSONObject version = answer(get("/version"), 200);
        assertEquals("5.5.365-oracle", version.getString("service_version"));
        assertEquals(5, version.getInt("api_version"));
    }

    @Test
    void statusOfUnknownNotificationIsNoResult() throws Exception {
        // Error answers keep the envelope of PusherException, with the error under answer.result.
        // An id that was never issued must give NO_RESULT with HTTP 404.
        JSONObject result = answer(get("/push/{id}", 987654321), 404).getJSONObject("answer").getJSONObject("result");
        assertEquals(PusherError.NO_RESULT.getErrorCode(), result.getInt("error_code"));
    }

    @Test
    void pushWithoutDeviceIdIsBadRequest() throws Exception {
        JSONObject result = answer(post("/push").contentType(MediaType.APPLICATION_JSON)
                .content("{\"system_id\": \"s\", \"app_id\": \"demo\", \"device_type\": \"telegram\"}"), 400)
                .getJSONObject("answer").getJSONObject("result");
        // The message is org.json's own text for a missing key, which shows that its exception
        // message reaches the client unchanged.
        assertEquals("JSONObject[\"device_id\"] not found.", result.getString("error_message"));
    }
}
