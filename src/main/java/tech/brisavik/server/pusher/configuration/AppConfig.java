/*
 * Builds the Spring beans for outgoing push work: a task executor and a pooled Apache HttpClient,
 * both sized from static values that PropertiesLoader sets while it initializes. The constructor
 * receives the loader, and Spring finishes the loader's @PostConstruct before injecting it, so
 * those static sizes are filled by the time these bean methods run. httpClient reads the proxy
 * section of the merged config and combines the shared connection manager and keep-alive strategy
 * into one client. It adds a proxy route and proxy credentials only when the settings allow.
 */
package tech.brisavik.server.pusher.configuration;

import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

import tech.brisavik.server.pusher.exception.PusherException;
import tech.brisavik.server.pusher.task.ThreadPoolExecutor;
import tech.brisavik.server.pusher.utils.LogUtils;

@EnableWebMvc
@Configuration
@ComponentScan(basePackages = "tech.brisavik.server.pusher")
public class AppConfig {

    private static final Logger log = LoggerFactory.getLogger(AppConfig.class);

    /**
     * Used only by httpClient to fetch the merged JSON config; the pool sizes are read through the
     * loader's static fields instead.
     */
    private final PropertiesLoader loader;
    public static final String PROXY = "proxy";


    @Bean
    public ThreadPoolExecutor threadPoolExecutor() {
        ThreadPoolExecutor executor = new ThreadPoolExecutor();
        // Core, queue and maximum sizes come from the push_tasks_pool object of the config, and
        // all three are set before initialize() is called.
        executor.setCorePoolSize(PropertiesLoader.coreSize);
        executor.setQueueCapacity(PropertiesLoader.queueSize);
        executor.setMaxPoolSize(PropertiesLoader.maxCoreSize);
        executor.setThreadNamePrefix("pusher_task_executor_thread-");
        executor.initialize();

        return executor;
    }

    @Bean
    public PoolingHttpClientConnectionManager connectionManager() {
        final PoolingHttpClientConnectionManager clientConnectionManager = new PoolingHttpClientConnectionManager();
        // Total connections and the per-route default both equal max_core_size, the executor's
        // maximum thread count, so each task thread up to that limit can hold its own connection.
        clientConnectionManager.setMaxTotal(PropertiesLoader.maxCoreSize);
        clientConnectionManager.setDefaultMaxPerRoute(PropertiesLoader.maxCoreSize);
        HttpHost fcmURL = new HttpHost("https://fcm.googleapis.com", 443);
        HttpHost huaweiCloud = new HttpHost("https://push-api.cloud.huawei.com", 443);
        HttpHost huaweiCloudToken = new HttpHost("https://oauth-login.cloud.huawei.com/oauth2/v3/token", 443);
        clientConnectionManager.setMaxPerRoute(new HttpRoute(fcmURL), PropertiesLoader.maxCoreSize);
        clientConnectionManager.setMaxPerRoute(new HttpRoute(huaweiCloud), PropertiesLoader.maxCoreSize);
        clientConnectionManager.setMaxPerRoute(new HttpRoute(huaweiCloudToken), PropertiesLoader.maxCoreSize);
        return clientConnectionManager;
    }

    @Bean
    public ConnectionKeepAliveStrategy strategy() {
        // Keep-alive time is in milliseconds. A response carrying Keep-Alive: timeout=5 keeps its
        // connection for 5000 ms, while one with no timeout parameter falls back to 15000 ms.
        return (response, context) -> {
            HeaderElementIterator it = new BasicHeaderElementIterator(response.headerIterator(HTTP.CONN_KEEP_ALIVE));
            while (it.hasNext()) {
                HeaderElement he = it.nextElement();
                String param = he.getName();
                String value = he.getValue();
                if (value != null && param.equalsIgnoreCase("timeout")) {
                    // A non-numeric timeout value makes Long.parseLong throw NumberFormatException
                    // out of the strategy.
                    return Long.parseLong(value) * 1000;
                }
            }
            return 15 * 1000L;
        };
    }

    @Bean
    public CloseableHttpClient httpClient() throws PusherException {

        var appConfig = loader.getConfig();

        // An absent "proxy" object in the merged config reads as an empty one, so the client
        // connects directly.
        final var proxySettings = appConfig.optJSONObject(PROXY, new JSONObject());
        final var proxyHost = proxySettings.optString("host", null);
        // A missing port reads as 0, which turns the proxy off in the same way a missing host
        // does.
        final var proxyPort = proxySettings.optLong("port", 0);

        final var proxyUserName = proxySettings.optString("username", null);
        final var proxyUserPassword = proxySettings.optString("password", null);

        CloseableHttpClient client;

        // Both a host and a non-zero port are needed; for example, a host with no port gives a
        // direct connection.
        if (proxyHost != null && proxyPort != 0) {
            LogUtils.log(log, "Making request using proxy settings: " + proxyHost + ":" + proxyPort);
            HttpHost proxy = new HttpHost(proxyHost, (int) proxyPort);
            DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);

            // Credentials are added only when both username and password are present; otherwise
            // the proxy is used without authentication.
            if (proxyUserName != null && proxyUserPassword != null) {
                LogUtils.log(log, "Creating credentials for proxy...");
                Credentials proxyCredentials = new UsernamePasswordCredentials(proxyUserName, proxyUserPassword);
                AuthScope authScope = new AuthScope(proxyHost, (int) proxyPort);
                CredentialsProvider credsProvider = new BasicCredentialsProvider();
                credsProvider.setCredentials(authScope, proxyCredentials);

                // Because the class is a full @Configuration, these calls to connectionManager()
                // and strategy() go through the Spring proxy and return the shared singleton beans
                // rather than new instances.
                client = HttpClients.custom().setRoutePlanner(routePlanner)
                        .setDefaultCredentialsProvider(credsProvider)
                        .setConnectionManager(connectionManager())
                        .setKeepAliveStrategy(strategy())
                        .build();
            } else {
                client = HttpClients.custom().setRoutePlanner(routePlanner)
                        .setConnectionManager(connectionManager())
                        .setKeepAliveStrategy(strategy())
                        .build();
            }
        } else {
            client = HttpClients.custom()
                    .setConnectionManager(connectionManager())
                    .setKeepAliveStrategy(strategy())
                    .build();
        }

        return client;
    }

    public AppConfig(PropertiesLoader loader) {
        this.loader = loader;
    }
}
