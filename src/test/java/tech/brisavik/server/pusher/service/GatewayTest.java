package tech.brisavik.server.pusher.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import gateway.PushGateway;

import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import tech.brisavik.server.pusher.configuration.AppConfig;

/**
 * Runs pushes through the pusher's own context (pcp_config=stubs/config, set in the pom) against the
 * stand-in gateway.
 */
@SpringJUnitWebConfig(AppConfig.class)
abstract class GatewayTest {

    /**
     * Static and started once per process, so every subclass shares one gateway and its served
     * list.
     */
    static PushGateway gateway;
    private MockMvc mvc;

    @BeforeAll
    static void startGateway() throws Exception {
        gateway = PushGateway.start(Path.of("stubs"));
    }

    @BeforeEach
    void setUp(WebApplicationContext context) {
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
    }

    /**
     * Posts a push, which must be answered 201, and waits for its final status. The answer's own status
     * is not checked: a send that fails at once may already have set it.
     */
    String push(String request) throws Exception {
        MockHttpServletResponse created = mvc.perform(post("/push").contentType(MediaType.APPLICATION_JSON).content(request))
                .andReturn().getResponse();
        assertEquals(201, created.getStatus());
        JSONObject notification = new JSONObject(created.getContentAsString()).getJSONObject("answer").getJSONObject("notification_info");
        // Polls up to 200 times every 100 ms, about 20 seconds, before giving up.
        for (int i = 0; i < 200; i++) {
            String body = mvc.perform(get("/push/{id}", notification.getLong("notification_id"))).andReturn().getResponse().getContentAsString();
            String status = new JSONObject(body).getJSONObject("answer").getJSONObject("notification_info").getString("push_status");
            // Any status other than CREATED is final here, e.g. SENT or ERROR.
            if (!status.equals("CREATED")) {
                return status;
            }
            Thread.sleep(100);
        }
        // Returned so the caller's assertEquals fails showing the status that never changed.
        return "CREATED";
    }
}
