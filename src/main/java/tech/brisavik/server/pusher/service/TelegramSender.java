/*
 * Sends Telegram pushes by POSTing {"user_id":...,"telegram_id":...} to the bot_url found in the
 * task's telegram credentials, through the injected HTTP client. sendPush returns 1 when the bot
 * accepts the request and 0 when it rejects it. It returns null when the request fails, and throws
 * when no URL is configured. The sender is registered under TELEGRAM, which is the key
 * SenderService uses to find it.
 */
package tech.brisavik.server.pusher.service;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import tech.brisavik.server.pusher.exception.PusherError;
import tech.brisavik.server.pusher.exception.PusherException;
import tech.brisavik.server.pusher.type.DeviceType;
import tech.brisavik.server.pusher.type.PushTask;
import tech.brisavik.server.pusher.utils.LogUtils;

@Component
public class TelegramSender implements Sender<PushTask> {
    private final Logger logger = LoggerFactory.getLogger(TelegramSender.class);
    private final CloseableHttpClient httpClient;

    /**
     * Returns 1 only for HTTP 200 with a non-empty body; for example, 200 with an empty body
     * returns 0. Errors while reading the body also return 0. An IOException from execute happens
     * before the try block and propagates to sendPush.
     */
    private int makeTelegramRequest(CloseableHttpClient client, String botUrl, String deviceId, String content) throws IOException {

        HttpPost request = new HttpPost(botUrl);

        request.addHeader("Content-Type", "application/json");

        StringEntity input = new StringEntity(content, "UTF-8");
        input.setContentType("application/json");

        request.setEntity(input);

        HttpResponse response = client.execute(request);
        HttpEntity entity = response.getEntity();
        String resultResponse = null;
        try {
            int code = response.getStatusLine().getStatusCode();
            resultResponse = EntityUtils.toString(entity);

            if (code == HttpStatus.SC_OK && resultResponse != null && !resultResponse.isEmpty()) {
                return 1;
            }

            if (null != resultResponse && !resultResponse.isEmpty()) {
                LogUtils.error(logger, String.format("Error while send data to telegram_bot, http code [%s], error [%s]", code, resultResponse), null);
            } else {
                LogUtils.error(logger, String.format("Error while send data to telegram_bot, http code [%s], response body is empty", code), null);
            }
            return 0;
        } catch (Exception e) {
            LogUtils.error(logger, "Error while sending push for device " + deviceId + ": ", e);
            LogUtils.error(logger, "Can not parse response from telegram bot. Response is " + resultResponse, null);
            return 0;
        } finally {
            // Consumes the entity on every path, including the early returns, so the pooled
            // connection is released and can be reused.
            EntityUtils.consume(entity);
        }
    }

    @Override
    public Integer sendPush(PushTask task) throws PusherException {
        LogUtils.log(logger, "Push settings: " + task.toString());

        // No "telegram" block reads as an empty one, so its bot_url is empty.
        final var botUrl = task.getCredentialsAndTemplates().getCredentials()
                .optJSONObject("telegram", new JSONObject()).optString("bot_url");

        // An empty or blank bot_url throws PusherException and request failures return null;
        // both mark the notification ERROR.
        if (botUrl == null || botUrl.trim().isEmpty()) {
            throw new PusherException(PusherError.API_KEY_IS_EMPTY, "telegram bot_url doesn't set. Can't send push.");
        }
        try {
            // userId is an empty string when the request had no user_id, so the bot receives
            // "user_id":"" in that case.
            JSONObject payload = new JSONObject().put("user_id", task.getUserId()).put("telegram_id", task.getDeviceId());
            return makeTelegramRequest(httpClient, botUrl, task.getDeviceId(), payload.toString());
        } catch (Exception e) {
            LogUtils.error(logger, "Error while sending push for device " + task.getDeviceId() + ": ", e);
            // Null, unlike the 0 for a rejected response, marks a failed request; SenderService
            // treats both as ERROR.
            return null;
        }
    }

    @Override
    public DeviceType deviceType() {
        // SenderService uses this value as the key in its sender map.
        return DeviceType.TELEGRAM;
    }

    public TelegramSender(CloseableHttpClient httpClient) {
        this.httpClient = httpClient;
    }
}
