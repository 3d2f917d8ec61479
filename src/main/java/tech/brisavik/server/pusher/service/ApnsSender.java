/*
 * Sends iOS pushes over APNs with one ApnsClient per system and app, which arrives through
 * ApnsEvent and is kept in a concurrent map so the listener can swap clients while sends read
 * them. sendPush looks up the client, sends each transaction message's APNs payload to the device
 * one at a time, and counts how many messages APNs accepted.
 */
package tech.brisavik.server.pusher.service;

import com.eatthepath.pushy.apns.ApnsClient;
import com.eatthepath.pushy.apns.PushNotificationResponse;
import com.eatthepath.pushy.apns.util.SimpleApnsPushNotification;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import tech.brisavik.server.pusher.type.ApnsEvent;
import tech.brisavik.server.pusher.type.DeviceType;
import tech.brisavik.server.pusher.type.PushTask;
import tech.brisavik.server.pusher.type.SystemAndApp;
import tech.brisavik.server.pusher.utils.LogUtils;
import tech.brisavik.server.pusher.utils.PusherUtils;

/**
 * Sends iOS pushes through Apple's push service with the ApnsClient that SenderService built for the
 * task's system and app; the app id is the topic.
 */
@Component
public class ApnsSender implements Sender<PushTask> {
    private final Logger logger = LoggerFactory.getLogger(ApnsSender.class);
    /**
     * Keyed by SystemAndApp, whose equals compares both ids, so two pairs never share a client
     * even when their ids joined together would match.
     */
    private final Map<SystemAndApp, ApnsClient> apnsClients = new ConcurrentHashMap<>();

    @EventListener
    public void onApnsEvent(ApnsEvent event) {
        // A client built again for the same app replaces the old one, which is closed.
        ApnsClient replaced = apnsClients.put(event.getSystemAndApp(), event.getApnsClient());
        if (replaced != null) {
            replaced.close();
        }
    }

    @Override
    public Integer sendPush(PushTask task) {
        LogUtils.log(logger, "Push settings: " + task.toString());
        ApnsClient client = apnsClients.get(new SystemAndApp(task.getSystemId(), task.getAppId()));
        int accepted = 0;
        try {
            for (Object template : PusherUtils.transactionMessages(task)) {
                // Each template must hold message.apns.payload. Only that payload object goes to
                // APNs, and the rest of the template is dropped.
                String payload = ((JSONObject) template).getJSONObject("message").getJSONObject("apns").getJSONObject("payload").toString();
                PushNotificationResponse<SimpleApnsPushNotification> response =
                        client.sendNotification(new SimpleApnsPushNotification(task.getDeviceId(), task.getAppId(), payload)).get();
                // A rejected message is logged with APNs's reason and left out of the count, so a
                // task can return 0 without any exception.
                if (response.isAccepted()) {
                    accepted++;
                } else {
                    LogUtils.error(logger, "APNS rejected push for device " + task.getDeviceId() + ": " + response.getRejectionReason().orElse(""), null);
                }
            }
        } catch (InterruptedException | ExecutionException e) {
            LogUtils.error(logger, "Error while sending push for device " + task.getDeviceId() + ": ", e);
            // One transport failure makes the whole task null even after earlier messages were
            // accepted. With three templates, the first accepted and the second failing, the
            // result is null, not 1.
            return null;
        }
        return accepted;
    }

    @Override
    public DeviceType deviceType() {
        return DeviceType.IOS;
    }
}
