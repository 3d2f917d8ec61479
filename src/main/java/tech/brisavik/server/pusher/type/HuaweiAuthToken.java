/*
 * Fetches Huawei OAuth access tokens with the client-credentials grant and caches one per app id.
 * A cached token is returned without locking while it is fresh; otherwise the caller takes a
 * single lock, removes the stale entry, posts the id and secret as form data, and stores the
 * parsed token with its fetch time. A non-200 status or an empty body is logged and raised as
 * TOKEN_OBTAINING_ERROR. The response entity is consumed before the lock is released.
 */
package tech.brisavik.server.pusher.type;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import lombok.Builder;
import lombok.Data;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import tech.brisavik.server.pusher.exception.PusherError;
import tech.brisavik.server.pusher.exception.PusherException;

@Component
public class HuaweiAuthToken {

    private static final Logger log = LoggerFactory.getLogger(HuaweiAuthToken.class);
    private final CloseableHttpClient httpClient;

    private final ReentrantLock lock = new ReentrantLock();
    /**
     * A concurrent map, so the lock-free reads can overlap with writes made under the lock.
     */
    private final Map<String, Token> tokens;

    @Data
    @Builder
    public static class Token{
        private long ttl;
        private long tokenTime;
        private String tokenValue;
    }


    public String getAccessToken(String clientSecret, String clientId, String appId)
            throws IOException, PusherException {

        Token token = tokens.get(appId);
        // A token is reused only until 50 seconds before expiry: expires_in 3600 gives a ttl of
        // 3,600,000 ms, so it is reused while its age is under 3,550,000 ms.
        if (token!= null && System.currentTimeMillis() - token.getTokenTime() < token.getTtl() - 50000){
            return token.getTokenValue();
        }
        // One lock serves every app id, so refreshes for different apps run one at a time.
        lock.lock();
        tokens.remove(appId);
        HttpEntity entity = null;
        try {
            String tokenUrl = "https://oauth-login.cloud.huawei.com/oauth2/v3/token";
            HttpPost request = new HttpPost(tokenUrl);
            request.addHeader("Content-Type", "application/x-www-form-urlencoded");

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("client_id", clientId));
            nameValuePairs.add(new BasicNameValuePair("client_secret", clientSecret));
            nameValuePairs.add(new BasicNameValuePair("grant_type", "client_credentials"));

            request.setEntity(new UrlEncodedFormEntity(nameValuePairs, StandardCharsets.UTF_8));

            HttpResponse response = httpClient.execute(request);
            entity = response.getEntity();

            String resultResponse = EntityUtils.toString(entity);
            int code = response.getStatusLine().getStatusCode();
            // An empty body is an error even with status 200, since nothing can be parsed from it.
            if (code != HttpStatus.SC_OK || resultResponse == null || resultResponse.isEmpty()) {
                
                if (resultResponse != null && !resultResponse.isEmpty()){
                    log.error(String.format(
                            "Error while trying to get access token from HuaweiCloud, http code [%s], response body is [%s]",
                            code, resultResponse));
                }
                else{
                    log.error(String.format(
                            "Error while trying to get access token from HuaweiCloud, http code [%s], response body is null",
                            code));
                }
                // The id is logged separately so the failing client can be found; the secret is
                // not logged.
                log.error(String.format("Client_id is %s", clientId));
                throw new PusherException(PusherError.TOKEN_OBTAINING_ERROR, "Token obtaining error");
            }

            JSONObject requestResult = new JSONObject(resultResponse);
            // A missing access_token gives null, which is cached and returned as it is.
            String accessToken = requestResult.optString("access_token", null);
            // A missing expires_in gives a ttl of 0, so the next call fetches a new token.
            long tokenTTL = requestResult.optLong("expires_in", 0);
            // expires_in is in seconds and is multiplied by 1000 to match the millisecond clock.
            Token newToken = Token.builder().tokenValue(accessToken).ttl(tokenTTL*1000).tokenTime(System.currentTimeMillis()).build();
            tokens.put(appId, newToken);
            return accessToken;
        } finally {
            // Consuming the entity releases the connection back to the client; it runs before
            // unlock on both paths, and unlock runs even when it throws.
            try {
                EntityUtils.consume(entity);
            } finally {
                lock.unlock();
            }
        }
    }

    public HuaweiAuthToken(CloseableHttpClient httpClient) {
        this.httpClient = httpClient;
        // The initial capacity of 10 only sizes the map; it does not limit how many apps can be
        // cached.
        this.tokens = new ConcurrentHashMap<>(10);
    }
}
