/*
 * Takes a push request as JSON text, resolves the app's credentials and message templates, hands
 * the actual send to a thread pool, and answers at once with the notification record that the
 * worker updates later. Senders are picked by device type from a map built once after construction
 * from the injected sender list. iOS requests switch to the Android sender when the iOS
 * credentials set use_fcm. The two event factories, passed to the properties cache as converters,
 * build either an APNS client or a named Firebase app. Firebase apps are process-wide, so they are
 * looked up and created under one lock, and the last credentials for each app name are kept to
 * detect changes.
 */
package tech.brisavik.server.pusher.service;

import com.eatthepath.pushy.apns.ApnsClientBuilder;
import com.eatthepath.pushy.apns.auth.ApnsSigningKey;
import com.eatthepath.pushy.apns.proxy.HttpProxyHandlerFactory;
import com.google.api.client.http.apache.v2.ApacheHttpTransport;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.SneakyThrows;
import org.apache.http.impl.client.CloseableHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;
import org.springframework.core.task.TaskRejectedException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

import tech.brisavik.server.pusher.exception.PusherError;
import tech.brisavik.server.pusher.exception.PusherException;
import tech.brisavik.server.pusher.task.TaskPerformanceMeasuringCache;
import tech.brisavik.server.pusher.task.ThreadPoolExecutor;
import tech.brisavik.server.pusher.type.ApnsEvent;
import tech.brisavik.server.pusher.type.CredentialsAndTemplates;
import tech.brisavik.server.pusher.type.DeviceType;
import tech.brisavik.server.pusher.type.FirebaseEvent;
import tech.brisavik.server.pusher.type.NotificationInfo;
import tech.brisavik.server.pusher.type.NotificationStatus;
import tech.brisavik.server.pusher.type.PushTask;
import tech.brisavik.server.pusher.type.SystemAndApp;
import tech.brisavik.server.pusher.utils.LogUtils;
import tech.brisavik.server.pusher.utils.NotificationsCache;
import tech.brisavik.server.pusher.utils.PropertiesCache;

@Service
public class SenderService {

    private static final Logger logger = LoggerFactory.getLogger(SenderService.class);

    public static final String NOTIFICATION_INFO = "notification_info";
    public static final String APNS_P_8 = "apns_p8";
    public static final String APNS_P_12 = "apns_p12";
    public static final String EXCEPTION_FIRED = "Exception fired: ";
    public static final String PROXY = "proxy";

    private final PropertiesCache propertiesCache;
    private final NotificationsCache notificationsCache;
    /**
     * Source of push ids: each request increments it first, so the first request gets id 1, the
     * third gets 3.
     */
    private final AtomicLong counter = new AtomicLong(0);
    private final ThreadPoolExecutor taskExecutor;
    private final CloseableHttpClient httpClient;
    /**
     * Firebase app name mapped to the credential bytes last used for it; compared on each call to
     * decide whether an existing app must be re-created.
     */
    private final Map<String, byte[]> firebaseCredentials = new ConcurrentHashMap<>();

    private final List<Sender<? super PushTask>> senders;


    /**
     * Null until initialize runs; after that it holds one sender per device type.
     */
    private ConcurrentMap<DeviceType, Sender<? super PushTask>> sendersMap;

    @PostConstruct
    public void initialize() {
        // toConcurrentMap throws IllegalStateException if two senders report the same device type,
        // so startup fails rather than one sender silently replacing another.
        sendersMap = senders.stream().collect(Collectors.toConcurrentMap(Sender::deviceType, Function.identity()));
    }

    /**
     * Validation errors surface as JSONException and give 400; a full executor gives 500 with
     * TASKS_QUEUE_IS_FULL; anything else gives 500. Failures inside the worker never reach these
     * handlers and show only in the notification status.
     */
    public ResponseEntity<String> processPushSend(String requestBody) {
        LogUtils.log(logger, "Request: " + requestBody);
        try {
            final JSONObject request = new JSONObject(requestBody);

            final String systemId = request.getString("system_id");
            String appId;
            // The app id may come as "appId" or "app_id"; "appId" wins when both are present, and
            // a JSON null counts as absent.
            if (request.optString("appId", null) == null) {
                appId = request.getString("app_id");
            } else {
                appId = request.getString("appId");
            }

            final String deviceType = request.getString("device_type");
            final DeviceType type = DeviceType.toDeviceType(deviceType);
            final String deviceId = request.getString("device_id");

            // Both fields are optional and default to an empty string, which is what the worker's
            // PushTask then carries.
            final String userId = request.optString("user_id", "");
            final String transactionId = request.optString("transaction_id", "");

            final long pushId = counter.incrementAndGet();
            // The notification fetched for this id, with CREATED passed in, is the object the
            // response serializes and the worker later changes.
            final NotificationInfo notification = notificationsCache.getCachedNotification(pushId, NotificationStatus.CREATED);
            final JSONObject content = request.optJSONObject("content");

            List<PropertiesCache.EventConverter<? extends ApplicationEvent>> converters;

            // iOS gets both factories because each returns null when it does not apply, depending
            // on use_fcm; Android gets only Firebase; any other type, such as TELEGRAM, gets a
            // null list.
            switch (type) {
                case IOS -> converters = List.of(this::makeApnsEvent, this::makeFirebaseEvent);
                case ANDROID -> converters = List.of(this::makeFirebaseEvent);
                default -> converters = null;
            }

            CredentialsAndTemplates credentialsAndTemplates;

            // With a content object, properties are read through the non-cached path. If
            // content.messages is present, the templates are replaced by the lowercased device
            // type mapped to templates.transaction. For example, device_type "IOS" with messages
            // [m] gives {"ios":{"templates":{"transaction":[m]}}}.
            if (content != null) {
                credentialsAndTemplates = propertiesCache.getPropertiesNonCached(type, appId, systemId, converters);
                JSONArray customMessages = content.optJSONArray("messages");
                if (null != customMessages) {
                    credentialsAndTemplates.setTemplates(
                            new JSONObject().put(deviceType.toLowerCase(), new JSONObject().put("templates", new JSONObject().put("transaction", customMessages)))
                    );
                }
            } else {
                credentialsAndTemplates = propertiesCache.getProperties(type, appId, systemId, converters);
            }

            taskExecutor.execute(() -> {
                long startTime = System.currentTimeMillis();
                PushTask pushTask = new PushTask(systemId, appId, deviceId, transactionId, userId, type, credentialsAndTemplates);
                try {
                    // A type with no registered sender yields null here, and the send below then
                    // throws; the catch block turns that into ERROR.
                    var pushTaskSender = sendersMap.get(type);
                    // iOS devices may be configured to receive pushes through FCM instead of APNS
                    if (DeviceType.IOS == type) {
                        // getJSONObject("ios") throws JSONException inside the worker thread when
                        // the iOS credentials block is absent; it is caught below like any other
                        // exception.
                        final var useFCM = credentialsAndTemplates.getCredentials()
                                .getJSONObject("ios").optBoolean("use_fcm", false);
                        if (useFCM) {
                            pushTaskSender = sendersMap.get(DeviceType.ANDROID);
                        }
                    }
                    // A null result or no accepted message marks the notification ERROR; any other
                    // value marks it SENT. When sendPush throws it is ERROR too.
                    Integer result = pushTaskSender.sendPush(pushTask);
                    if (null == result || result == 0) {
                        notification.setPush_status(NotificationStatus.ERROR);
                    } else {
                        notification.setPush_status(NotificationStatus.SENT);
                    }
                    long endTime = System.currentTimeMillis();
                    // Timing is recorded only on the normal path, keyed by worker thread name plus
                    // notification id, with value {startMillis, endMillis}.
                    TaskPerformanceMeasuringCache.putInCache(Thread.currentThread().getName() + " - " + notification.getNotification_id(), new long[]{startTime, endTime});
                } catch (Exception e) {
                    notification.setPush_status(NotificationStatus.ERROR);
                    LogUtils.error(logger, "Exception occurred while sending push", e);
                }
            });

            // The body shows the notification as it stands at this moment, normally still CREATED,
            // because the worker may not have run yet.
            return ResponseEntity.status(HttpStatus.CREATED).body(buildSuccessAnswer(notification));
        } catch (JSONException er) {
            LogUtils.error(logger, EXCEPTION_FIRED, er);
            PusherException pusherException = new PusherException(PusherError.JAVA_INTERNAL, er.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(pusherException.toAnswerJSON());
        } catch (TaskRejectedException e) {
            PusherException pusherException = new PusherException(PusherError.TASKS_QUEUE_IS_FULL, e.getMessage());
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(pusherException.toAnswerJSON());
        } catch (Exception e) {
            LogUtils.error(logger, EXCEPTION_FIRED, e);
            PusherException pusherRestException = new PusherException(PusherError.JAVA_INTERNAL, e.getMessage());
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(pusherRestException.toAnswerJSON());
        }
    }

    /**
     * A PusherException from the cache, such as an unknown id, becomes a response with the HTTP
     * code carried by its error.
     */
    public ResponseEntity<String> getPushNotificationStatus(Long notificationId) {
        try {
            NotificationInfo notification = notificationsCache.getNotification(notificationId);
            return ResponseEntity.status(HttpStatus.OK).body(buildSuccessAnswer(notification));
        } catch (PusherException pusherException) {
            LogUtils.error(logger, EXCEPTION_FIRED, pusherException);
            return ResponseEntity.status(HttpStatus.valueOf(pusherException.getError().getHttpCode())).body(pusherException.toAnswerJSON());
        }
    }

    /**
     * Builds
     * {"answer_type":"notification_info","answer_version":3,"answer":{"result":{"error_code":0,"error_message":"Success"},"notification_info":...}}.
     * An ArrayList becomes a JSON array, any other object is turned into JSON from its bean
     * getters, and null leaves out notification_info.
     */
    private String buildSuccessAnswer(Object requestResult) {
        JSONObject result = new JSONObject();
        result.put("error_code", 0);
        result.put("error_message", "Success");
        JSONObject answerContent = new JSONObject();
        answerContent.put("result", result);
        if (null != requestResult) {
            if (requestResult instanceof ArrayList<?>) {
                answerContent.put(NOTIFICATION_INFO, new JSONArray((ArrayList<?>) requestResult));
            } else {
                answerContent.put(NOTIFICATION_INFO, new JSONObject(requestResult));
            }
        }
        JSONObject answer = new JSONObject();
        answer.put("answer_type", "notification_info");
        answer.put("answer_version", 3);
        answer.put("answer", answerContent);
        return answer.toString();
    }

    @SneakyThrows
    private ApnsEvent makeApnsEvent(String systemId, String appId, CredentialsAndTemplates credentialsAndTemplates, DeviceType osType) {

        final var useFCM = isUseFCM(credentialsAndTemplates);

        if (useFCM) {
            return null;
        }

        SystemAndApp systemAndApp = new SystemAndApp(systemId, appId);
        String apnsP12File = "";
        String apnsP12Pass = "";
        String apnsKey = "";
        String apnsTeamId = "";
        String apnsKeyId = "";
        boolean useP12File = false;
        boolean sendToDev = false;

        JSONObject credentialsJson = credentialsAndTemplates.getCredentials().getJSONObject("ios");

        JSONObject appConfig = propertiesCache.getAppConfig();
        // An absent "proxy" section reads as an empty one, so no proxy is used.
        JSONObject proxySettings = appConfig.optJSONObject(PROXY, new JSONObject());
        String proxyHost = proxySettings.optString("host", "");
        // optLong gives 0 when the port is missing, and a zero port disables the proxy below.
        long proxyPort = proxySettings.optLong("port");
        String proxyUserName = proxySettings.optString("username", "");
        String proxyUserPassword = proxySettings.optString("password", "");

        // P8 is checked first, so when both blocks exist the P12 block is ignored.
        if (credentialsJson.optJSONObject(APNS_P_8) != null) {
            apnsKey = credentialsJson.getJSONObject(APNS_P_8).optString("apns_key");
            apnsTeamId = credentialsJson.getJSONObject(APNS_P_8).optString("apns_team_id");
            apnsKeyId = credentialsJson.getJSONObject(APNS_P_8).optString("apns_key_id");
            // Only P8 credentials can choose the development gateway; a P12 setup always uses
            // production.
            sendToDev = credentialsJson.getJSONObject(APNS_P_8).optBoolean("use_dev_gate", false);
        } else if (credentialsJson.optJSONObject(APNS_P_12) != null) {
            // getString throws JSONException when p12_file or p12_pass is missing.
            apnsP12File = credentialsJson.getJSONObject(APNS_P_12).getString("p12_file");
            apnsP12Pass = credentialsJson.getJSONObject(APNS_P_12).getString("p12_pass");
            useP12File = true;
        } else {
            throw new PusherException(PusherError.CANT_GET_DEFAULT_CREDENTIALS, "Can not find P8 or P12 config for APNS");
        }
        // The password and key are masked as ****** when set; an empty value logs as empty.
        LogUtils.log(logger, "APNS credentialsAndTemplates for system: " + "\nsystemId + appId " + " " + systemId + " + " + appId + ": " +
                "\r\napnsP12File: " + apnsP12File +
                "\r\napnsP12Pass: " + (apnsP12Pass.isEmpty() ? "" : "******") +
                "\r\napnsKey: " + (apnsKey.isEmpty() ? "" : "******") +
                "\r\napnsTeamId: " + apnsTeamId +
                "\r\napnsKeyId: " + apnsKeyId +
                "\r\napnsAppId: " + appId +
                "\r\nuse dev gate: " + sendToDev);

        final var apnsClientBuilder = new ApnsClientBuilder();

        if (!sendToDev) {
            apnsClientBuilder.setApnsServer(ApnsClientBuilder.PRODUCTION_APNS_HOST);
        } else {
            LogUtils.log(logger, "Using APN DEVELOPMENT GATE");
            apnsClientBuilder.setApnsServer(ApnsClientBuilder.DEVELOPMENT_APNS_HOST);
        }

        if (useP12File) {
            apnsClientBuilder.setClientCredentials(new File(apnsP12File), apnsP12Pass);
        } else {
            // apns_key holds the key text itself, not a file path, and is read from its UTF-8
            // bytes.
            apnsClientBuilder.setSigningKey(ApnsSigningKey.loadFromInputStream(new ByteArrayInputStream(apnsKey.getBytes(StandardCharsets.UTF_8)), apnsTeamId, apnsKeyId));
        }

        // A proxy is set only when both host and port are given; the long port is cast to int for
        // the socket address.
        if (!proxyHost.isEmpty() && proxyPort != 0) {
            LogUtils.log(logger, "Creating proxy for APNS: " + proxyHost + ":" + proxyPort);
            // Proxy authentication is used only when both username and password are non-empty;
            // otherwise the proxy is unauthenticated.
            if (!proxyUserName.isEmpty() && !proxyUserPassword.isEmpty()) {
                apnsClientBuilder.setProxyHandlerFactory(new HttpProxyHandlerFactory(new InetSocketAddress(proxyHost, (int) proxyPort), proxyUserName, proxyUserPassword));
            } else {
                apnsClientBuilder.setProxyHandlerFactory(new HttpProxyHandlerFactory(new InetSocketAddress(proxyHost, (int) proxyPort), null, null));
            }
        }

        final var apnsClient = apnsClientBuilder.build();

        LogUtils.log(logger, "APNSClient created for sending Apple Pushes");
        return new ApnsEvent(apnsClient, systemAndApp);
    }

    /**
     * False when the "ios" block is missing or has no use_fcm; optBoolean without a default
     * returns false.
     */
    private static boolean isUseFCM(CredentialsAndTemplates credentialsAndTemplates) {
        return Optional.ofNullable(credentialsAndTemplates.getCredentials().optJSONObject("ios"))
                .map(it -> it.optBoolean("use_fcm"))
                .orElse(false);
    }

    /**
     * Returns null for iOS without use_fcm, and for any type whose credentials lack an "android"
     * block. For iOS with use_fcm, the Android credentials are used.
     */
    @SneakyThrows
    public FirebaseEvent makeFirebaseEvent(String systemId, String appId, CredentialsAndTemplates credentialsAndTemplates, DeviceType osType) {

        final var useFCM = isUseFCM(credentialsAndTemplates);
        if (!useFCM && osType == DeviceType.IOS) {
            return null;
        }

        final var androidJsonCredentials = credentialsAndTemplates.getCredentials().optJSONObject("android");
        if (androidJsonCredentials == null) {
            return null;
        }

        // The same bytes feed GoogleCredentials and serve as the fingerprint stored in
        // firebaseCredentials.
        final byte[] credentialsBytes = androidJsonCredentials.toString().getBytes(StandardCharsets.UTF_8);
        final var googleCredentials =
                GoogleCredentials.fromStream(new ByteArrayInputStream(credentialsBytes), () -> new ApacheHttpTransport(this.httpClient))
                        .createScoped("https://www.googleapis.com/auth/cloud-platform");
        // Fetches a token now if needed, so bad credentials fail here, before any app is created
        // or replaced.
        googleCredentials.refreshIfExpired();

        // Apps are named by the JSON array of systemId and appId, so pairs such as "ab"+"c" and
        // "a"+"bc" get apps of their own. The lookup, creation and re-creation run under one lock,
        // so two requests cannot create the same app at once.
        final String firebaseAppName = new JSONArray().put(systemId).put(appId).toString();
        synchronized (FirebaseApp.class) {
            FirebaseApp firebaseApp = null;
            try {
                // getInstance throws when no app has that name, which is taken to mean it must be
                // created.
                firebaseApp = FirebaseApp.getInstance(firebaseAppName);
            } catch (Exception e) {
                LogUtils.log(logger, "app doesn't exist, creating..");
            }
            // The new bytes are stored before the comparison. previousCredentials is null the
            // first time a name is seen, and Arrays.equals(null, bytes) is false, so an app
            // created elsewhere under this name is re-created.
            final byte[] previousCredentials = firebaseCredentials.put(firebaseAppName, credentialsBytes);
            if (firebaseApp == null) {
                FirebaseOptions options = FirebaseOptions.builder()
                        .setCredentials(googleCredentials)
                        .setHttpTransport(new ApacheHttpTransport(this.httpClient))
                        .build();
                FirebaseApp.initializeApp(options, firebaseAppName);
            } else if (!Arrays.equals(previousCredentials, credentialsBytes)) {
                // An existing app is deleted and re-created when its credentials changed, so each
                // event picks up the latest credentials; with the same credentials it is kept, as
                // other sends may be using it.
                firebaseApp.delete();
                FirebaseOptions options = FirebaseOptions.builder()
                        .setCredentials(googleCredentials)
                        .setHttpTransport(new ApacheHttpTransport(this.httpClient))
                        .build();
                FirebaseApp.initializeApp(options, firebaseAppName);
            }
            // The app is fetched by name again because the branches above may have replaced it.
            return new FirebaseEvent(FirebaseApp.getInstance(firebaseAppName), new SystemAndApp(systemId, appId));
        }
    }

    /**
     * Dependencies are only stored here; sendersMap is built later by initialize.
     */
    public SenderService(PropertiesCache propertiesCache, NotificationsCache notificationsCache, ThreadPoolExecutor taskExecutor, CloseableHttpClient httpClient, List<Sender<? super PushTask>> senders) {
        this.propertiesCache = propertiesCache;
        this.notificationsCache = notificationsCache;
        this.taskExecutor = taskExecutor;
        this.httpClient = httpClient;
        this.senders = senders;
    }
}
