/*
 * Sends pushes through FCM with one FirebaseApp per system and app, delivered by FirebaseEvent
 * into a concurrent map. sendPush writes the device id into each transaction message as its token,
 * turns the templates into Firebase Messages and sends them one by one, counting the ones FCM
 * took.
 */
package tech.brisavik.server.pusher.service;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingException;
import com.google.firebase.messaging.Message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import tech.brisavik.server.pusher.type.DeviceType;
import tech.brisavik.server.pusher.type.FirebaseEvent;
import tech.brisavik.server.pusher.type.PushTask;
import tech.brisavik.server.pusher.type.SystemAndApp;
import tech.brisavik.server.pusher.utils.LogUtils;
import tech.brisavik.server.pusher.utils.PusherUtils;

/**
 * Sends Android pushes, and iOS pushes of apps that use FCM, through Firebase Cloud Messaging with
 * the FirebaseApp that SenderService built for the task's system and app.
 */
@Component
public class FirebaseSender implements Sender<PushTask> {
    private final Logger logger = LoggerFactory.getLogger(FirebaseSender.class);
    private final Map<SystemAndApp, FirebaseApp> firebaseApps = new ConcurrentHashMap<>();

    @EventListener
    public void onFirebaseEvent(FirebaseEvent event) {
        // A later event for the same pair replaces the entry.
        firebaseApps.put(event.getSystemAndApp(), event.getFirebaseApp());
    }

    @Override
    public Integer sendPush(PushTask task) {
        LogUtils.log(logger, "Push settings: " + task.toString());
        // getInstance gives the messaging instance bound to that pair's FirebaseApp, so each app
        // sends with its own credentials.
        FirebaseMessaging messaging = FirebaseMessaging.getInstance(firebaseApps.get(new SystemAndApp(task.getSystemId(), task.getAppId())));
        JSONArray templates = PusherUtils.transactionMessages(task);
        // The token is set on the JSON before conversion, so every converted Message is addressed
        // to this device.
        templates.forEach(template -> ((JSONObject) template).getJSONObject("message").put("token", task.getDeviceId()));
        int accepted = 0;
        for (Message message : PusherUtils.convertTemplateToMessage(templates)) {
            try {
                LogUtils.log(logger, "FCM accepted message " + messaging.send(message));
                accepted++;
            } catch (FirebaseMessagingException e) {
                LogUtils.error(logger, "Error while sending push for device " + task.getDeviceId() + ": ", e);
            }
        }
        return accepted;
    }

    @Override
    public DeviceType deviceType() {
        return DeviceType.ANDROID;
    }
}
