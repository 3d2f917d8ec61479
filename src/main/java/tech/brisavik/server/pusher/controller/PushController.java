/*
 * Maps the pusher's three HTTP routes onto SenderService and the version constants. POST /push and
 * GET /push/{id} hand over to the service, which builds the whole response, status code included,
 * while /version answers from SystemProperties.
 */
package tech.brisavik.server.pusher.controller;

import org.json.JSONObject;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import tech.brisavik.server.pusher.service.SenderService;
import tech.brisavik.server.pusher.utils.SystemProperties;

@RestController
public class PushController {

    private final SenderService senderService;

    @PostMapping(value = "/push", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> push(@RequestBody String requestBody) {
        return senderService.processPushSend(requestBody);
    }

    /**
     * The id is bound as a Long, so Spring refuses a path segment that is not a number before
     * status runs.
     */
    @GetMapping(value = "/push/{notification_id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> status(@PathVariable("notification_id") Long notificationId) {
        return senderService.getPushNotificationStatus(notificationId);
    }

    @GetMapping(value = "/version", produces = MediaType.APPLICATION_JSON_VALUE)
    public String version() {
        return new JSONObject()
                .put("service_version", SystemProperties.ServiceVersion)
                .put("api_version", SystemProperties.ServiceAPIVersion)
                .toString();
    }

    /**
     * Spring injects the service through this sole constructor.
     */
    public PushController(SenderService senderService) {
        this.senderService = senderService;
    }
}
