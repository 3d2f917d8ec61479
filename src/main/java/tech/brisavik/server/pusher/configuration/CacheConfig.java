/*
 * Sets up Caffeine-backed Spring caching with two cache managers. The @Primary one serves the
 * credentials and notifications caches with a 60-second write expiry and at most 20 entries each.
 * The second one serves a notifications cache that is bounded only by a configurable size.
 */
package tech.brisavik.server.pusher.configuration;

import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.caffeine.CaffeineCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
@EnableCaching
public class CacheConfig {

    private static final String CREDENTIALS_CACHE = "credentials";
    private static final String NOTIFICATIONS_CACHE = "notifications";
    private static final int EXPIRES_IN_SECONDS = 60;

    @Value("${notification-cache.size:1000}")
    Long notificationMaxSize;

    @Bean
    @Primary
    CacheManager settingsCacheManager(@Qualifier("credentialsCaffeine") Caffeine<Object, Object> caffeine) {
        CaffeineCacheManager caffeineCacheManager = new CaffeineCacheManager(CREDENTIALS_CACHE, NOTIFICATIONS_CACHE);
        caffeineCacheManager.setCaffeine(caffeine);
        return caffeineCacheManager;
    }

    @Bean
    public Caffeine<Object, Object> credentialsCaffeine() {
        return Caffeine.newBuilder()
                .expireAfterWrite(EXPIRES_IN_SECONDS, TimeUnit.SECONDS)
                .maximumSize(20);
    }

    @Bean
    CacheManager notificationsCacheManager(@Qualifier("notificationsCaffeine") Caffeine<Object, Object> caffeine) {
        CaffeineCacheManager caffeineCacheManager = new CaffeineCacheManager(NOTIFICATIONS_CACHE);
        caffeineCacheManager.setCaffeine(caffeine);
        return caffeineCacheManager;
    }

    /**
     * There is no expiry here: entries leave only through size eviction, with the limit taken from
     * notification-cache.size, or 1000 when that is unset.
     */
    @Bean
    public Caffeine<Object, Object> notificationsCaffeine() {
        return Caffeine.newBuilder()
                .maximumSize(notificationMaxSize);
    }
}
