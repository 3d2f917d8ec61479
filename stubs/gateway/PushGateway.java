/*
 * STAND-IN, not part of the pusher: one local gateway in place of every outside service that the
 * pusher calls and that this offline machine cannot reach (Apple's APNS, Google's OAuth and FCM,
 * Huawei's OAuth and Push Kit, a telegram bot URL). The pusher reaches it through the "proxy"
 * setting of its config (stubs/config/pusher.conf.json). It is an HTTP proxy:
 * - CONNECT to an APNS host is piped to pushy's MockApnsServer, which rejects a device token that
 *   is not 64 hex digits and accepts the rest;
 * - CONNECT to any other host is piped to an in-process HTTPS server with Google's and Huawei's
 *   token endpoints and FCM's and Huawei's messages:send;
 * - a plain HTTP request is piped to the telegram bot stand-in.
 * Its certificate (stubs/gateway.p12) names those hosts; the pusher trusts it through
 * stubs/truststore.p12. Every request it serves is printed on one line and kept for tests.
 */
package gateway;

import com.eatthepath.pushy.apns.server.MockApnsServer;
import com.eatthepath.pushy.apns.server.MockApnsServerBuilder;
import com.eatthepath.pushy.apns.server.MockApnsServerListener;
import com.eatthepath.pushy.apns.server.RejectedNotificationException;
import com.eatthepath.pushy.apns.server.RejectionReason;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.netty.buffer.ByteBuf;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.handler.codec.http2.Http2Headers;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PushGateway {

    /** The proxy port that stubs/config/pusher.conf.json names. */
    public static final int PORT = 18128;
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Set<String> APNS_HOSTS = Set.of("api.push.apple.com", "api.sandbox.push.apple.com");
    private static final Pattern FCM_SEND = Pattern.compile("/v1/projects/([^/]+)/messages:send");
    private static final Pattern HUAWEI_SEND = Pattern.compile("/v1/([^/]+)/messages:send");

    /** One request that the gateway served: which service, for which device token, with what body. */
    public record Served(String service, String deviceToken, String body) {
    }

    private static PushGateway running;

    private final List<Served> served = new CopyOnWriteArrayList<>();
    private final Set<String> googleTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> huaweiTokens = ConcurrentHashMap.newKeySet();
    private final int httpsPort;
    private final int botPort;
    private final int apnsPort = PORT + 1;

    /** Starts the gateway once per process, with the keys in the stubs folder. */
    public static synchronized PushGateway start(Path stubs) throws Exception {
        if (running == null) {
            running = new PushGateway(stubs);
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        start(Path.of(args.length > 0 ? args[0] : "stubs"));
        System.out.println("gateway: proxy on 127.0.0.1:" + PORT);
    }

    /** What the gateway served for a service ("telegram", "fcm", "apns", "huawei", "google-token", "huawei-token"). */
    public List<Served> served(String service) {
        return served.stream().filter(s -> s.service().equals(service)).collect(Collectors.toList());
    }

    private PushGateway(Path stubs) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(stubs.resolve("gateway.p12"))) {
            keyStore.load(in, PASSWORD);
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();

        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/token", exchange -> answer(exchange, googleToken(exchange)));
        https.createContext("/oauth2/v3/token", exchange -> answer(exchange, huaweiToken(exchange)));
        https.createContext("/v1/", exchange -> answer(exchange, send(exchange)));
        https.start();
        httpsPort = https.getAddress().getPort();

        HttpServer bot = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        bot.createContext("/", exchange -> answer(exchange, telegram(exchange)));
        bot.start();
        botPort = bot.getAddress().getPort();

        X509Certificate certificate = (X509Certificate) keyStore.getCertificate("gateway");
        MockApnsServer apns = new MockApnsServerBuilder()
                .setServerCredentials(new X509Certificate[]{certificate}, (PrivateKey) keyStore.getKey("gateway", PASSWORD), null)
                .setTrustedClientCertificateChain(pem(certificate))
                .setEventLoopGroup(new NioEventLoopGroup(1))
                .setUseAlpn(true)
                .setHandlerFactory(session -> (headers, payload) -> {
                    // Real APNs also rejects tokens not registered for the topic. This server
                    // refuses only a token that is not 64 hex digits.
                    if (!deviceToken(headers).matches("[0-9a-fA-F]{64}")) {
                        throw new RejectedNotificationException(RejectionReason.BAD_DEVICE_TOKEN);
                    }
                })
                .setListener(new MockApnsServerListener() {
                    @Override
                    public void handlePushNotificationAccepted(Http2Headers headers, ByteBuf payload) {
                        record("apns", deviceToken(headers), payload.toString(StandardCharsets.UTF_8));
                    }

                    @Override
                    public void handlePushNotificationRejected(Http2Headers headers, ByteBuf payload, RejectionReason reason, Instant expiration) {
                        System.out.println("gateway apns rejected " + deviceToken(headers) + ": " + reason);
                    }
                })
                .build();
        apns.start(apnsPort).get();

        ServerSocket proxy = new ServerSocket(PORT, 50, loopback);
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket client = proxy.accept();
                    daemon(() -> tunnel(client));
                } catch (IOException e) {
                    return;
                }
            }
        }, "gateway-proxy");
        acceptor.start();
    }

    private static InputStream pem(X509Certificate certificate) throws Exception {
        String pem = "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder().encodeToString(certificate.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
        return new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII));
    }

    private static String deviceToken(Http2Headers headers) {
        String path = String.valueOf(headers.path());
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private void record(String service, String deviceToken, String body) {
        served.add(new Served(service, deviceToken, body));
        System.out.println("gateway " + service + " " + deviceToken + " " + body.replace('\n', ' '));
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    /** Reads one request head, then pipes the connection to the stand-in that serves it. */
    private void tunnel(Socket client) {
        try (client) {
            InputStream in = new BufferedInputStream(client.getInputStream());
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.write(b);
            }
            String[] requestLine = head.toString(StandardCharsets.ISO_8859_1).split(" ", 3);
            boolean connect = requestLine[0].equals("CONNECT");
            int port = !connect ? botPort : APNS_HOSTS.contains(requestLine[1].split(":")[0]) ? apnsPort : httpsPort;
            try (Socket upstream = new Socket(InetAddress.getLoopbackAddress(), port)) {
                if (connect) {
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                } else {
                    upstream.getOutputStream().write(head.toByteArray());
                }
                daemon(() -> {
                    try {
                        in.transferTo(upstream.getOutputStream());
                        upstream.shutdownOutput();
                    } catch (IOException ignored) {
                        // the other side closed
                    }
                });
                upstream.getInputStream().transferTo(client.getOutputStream());
            }
        } catch (IOException ignored) {
            // the client or the stand-in closed the connection
        }
    }

    private record Reply(int code, JSONObject body) {
    }

    private static void answer(HttpExchange exchange, Reply reply) throws IOException {
        byte[] body = reply.body().toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(reply.code(), body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] nameAndValue = pair.split("=", 2);
            form.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
                    nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    private static Reply token(Set<String> issued) {
        String token = UUID.randomUUID().toString();
        issued.add(token);
        // expires_in is always 3600, and tokens here never expire, unlike real ones.
        return new Reply(200, new JSONObject().put("access_token", token).put("expires_in", 3600).put("token_type", "Bearer"));
    }

    private static boolean bearerIn(HttpExchange exchange, Set<String> issued) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") && issued.contains(authorization.substring(7));
    }

    /** The bot answers 200 to a request that names a telegram_id and 400 to one that does not. */
    private Reply telegram(HttpExchange exchange) throws IOException {
        String body = body(exchange);
        String telegramId = new JSONObject(body).optString("telegram_id");
        if (telegramId.isEmpty()) {
            return new Reply(400, new JSONObject().put("ok", false).put("description", "Bad Request: telegram_id is empty"));
        }
        record("telegram", telegramId, body);
        return new Reply(200, new JSONObject().put("ok", true));
    }

    /** Google's OAuth token endpoint, for a service account's signed assertion. */
    private Reply googleToken(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(body(exchange));
        // Google's real token endpoint verifies the signed JWT assertion. This one accepts any
        // non-empty assertion.
        if (form.getOrDefault("assertion", "").isEmpty()) {
            return new Reply(400, new JSONObject().put("error", "invalid_request"));
        }
        record("google-token", "-", "grant_type=" + form.get("grant_type"));
        return token(googleTokens);
    }

    /** Huawei's OAuth token endpoint: client credentials with both id and secret. */
    private Reply huaweiToken(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(body(exchange));
        // Huawei's real endpoint checks the secret against the client id. Here any two non-empty
        // values get a token.
        if (form.getOrDefault("client_id", "").isEmpty() || form.getOrDefault("client_secret", "").isEmpty()) {
            return new Reply(400, new JSONObject().put("error", 1102).put("error_description", "missing required parameter"));
        }
        record("huawei-token", "-", "client_id=" + form.get("client_id"));
        return token(huaweiTokens);
    }

    /** FCM's and Huawei Push Kit's messages:send. */
    private Reply send(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = body(exchange);
        Matcher fcm = FCM_SEND.matcher(path);
        if (fcm.matches()) {
            if (!bearerIn(exchange, googleTokens)) {
                return new Reply(401, googleError(401, "Request had invalid authentication credentials.", "UNAUTHENTICATED"));
            }
            String token = new JSONObject(body).getJSONObject("message").optString("token");
            // Real FCM also refuses tokens it never registered. Here any non-empty token is
            // accepted and recorded.
            if (token.isEmpty()) {
                return new Reply(400, googleError(400, "Recipient of the message is not set.", "INVALID_ARGUMENT"));
            }
            record("fcm", token, body);
            return new Reply(200, new JSONObject().put("name", "projects/" + fcm.group(1) + "/messages/" + UUID.randomUUID()));
        }
        if (HUAWEI_SEND.matcher(path).matches()) {
            if (!bearerIn(exchange, huaweiTokens)) {
                return new Reply(401, new JSONObject().put("code", "80200003").put("msg", "OAuth token expired or invalid"));
            }
            JSONArray tokens = new JSONObject(body).getJSONObject("message").optJSONArray("token");
            // Push Kit validates each device token. Here any non-empty first token passes and gets
            // the success code.
            if (tokens == null || tokens.isEmpty() || tokens.optString(0).isEmpty()) {
                return new Reply(400, new JSONObject().put("code", "80100000").put("msg", "The message contains no device token"));
            }
            record("huawei", tokens.toList().stream().map(String::valueOf).collect(Collectors.joining(",")), body);
            return new Reply(200, new JSONObject().put("code", "80000000").put("msg", "Success").put("requestId", UUID.randomUUID().toString()));
        }
        return new Reply(404, new JSONObject().put("error", "no such endpoint: " + path));
    }

    private static JSONObject googleError(int code, String message, String status) {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message).put("status", status));
    }
}
