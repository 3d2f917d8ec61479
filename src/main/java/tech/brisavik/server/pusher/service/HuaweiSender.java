/*
 * Sends Huawei pushes through Push Kit. It reads the app's huawei credentials from the task and
 * gets one access token from HuaweiAuthToken for the whole task. It then posts each transaction
 * message to messages:send for the client id and counts the answers whose code is the success
 * code.
 */
package tech.brisavik.server.pusher.service;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import tech.brisavik.server.pusher.exception.PusherException;
import tech.brisavik.server.pusher.type.DeviceType;
import tech.brisavik.server.pusher.type.HuaweiAuthToken;
import tech.brisavik.server.pusher.type.PushTask;
import tech.brisavik.server.pusher.utils.LogUtils;
import tech.brisavik.server.pusher.utils.PusherUtils;

/**
 * Sends Huawei pushes through Push Kit's messages:send for the app's client id, with an access
 * token from HuaweiAuthToken.
 */
@Component
public class HuaweiSender implements Sender<PushTask> {
    /**
     * Push Kit's success code. It is matched against the code field of the answer body, not
     * against the HTTP status.
     */
    private static final String SUCCESS_CODE = "80000000";
    private final Logger logger = LoggerFactory.getLogger(HuaweiSender.class);
    private final CloseableHttpClient httpClient;
    private final HuaweiAuthToken huaweiAuthToken;

    @Override
    public Integer sendPush(PushTask task) throws PusherException {
        LogUtils.log(logger, "Push settings: " + task.toString());
        JSONObject credentials = task.getCredentialsAndTemplates().getCredentials().getJSONObject("huawei");
        // optString gives an empty string when client_id is missing, and that value then ends up
        // in the send URL.
        String clientId = credentials.optString("client_id");
        int accepted = 0;
        try {
            String accessToken = huaweiAuthToken.getAccessToken(credentials.optString("client_secret"), clientId, task.getAppId());
            for (Object template : PusherUtils.transactionMessages(task)) {
                // Push Kit takes the recipients as an array, so the device id goes in as a
                // one-element token array. The message is edited in place inside the template
                // JSON.
                JSONObject message = ((JSONObject) template).getJSONObject("message").put("token", new JSONArray().put(task.getDeviceId()));
                HttpPost request = new HttpPost("https://push-api.cloud.huawei.com/v1/" + clientId + "/messages:send");
                request.addHeader("Authorization", "Bearer " + accessToken);
                // validate_only false asks Push Kit to deliver the message rather than only check
                // it.
                request.setEntity(new StringEntity(new JSONObject().put("validate_only", false).put("message", message).toString(), ContentType.APPLICATION_JSON));
                // try-with-resources closes each response, so its connection is released before
                // the next message is sent.
                try (CloseableHttpResponse response = httpClient.execute(request)) {
                    String result = EntityUtils.toString(response.getEntity());
                    if (SUCCESS_CODE.equals(new JSONObject(result).optString("code"))) {
                        accepted++;
                    } else {
                        LogUtils.error(logger, String.format("Error while send data to Huawei Push Kit, http code [%s], response [%s]",
                                response.getStatusLine().getStatusCode(), result), null);
                    }
                }
            }
        } catch (IOException | JSONException e) {
            LogUtils.error(logger, "Error while sending push for device " + task.getDeviceId() + ": ", e);
            // A transport error, or an answer body that is not JSON, makes the whole task null
            // even when earlier messages were accepted.
            return null;
        }
        return accepted;
    }

    @Override
    public DeviceType deviceType() {
        return DeviceType.HUAWEI;
    }

    public HuaweiSender(CloseableHttpClient httpClient, HuaweiAuthToken huaweiAuthToken) {
        this.httpClient = httpClient;
        this.huaweiAuthToken = huaweiAuthToken;
    }
}
