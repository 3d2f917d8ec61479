/*
 * Builds the credentials and templates for an app and system from PropertiesLoader, and caches
 * them in "credentials" keyed by device type, app id and system id. On a cache miss, getProperties
 * builds the object and hands it to each converter, publishing every non-null event the converters
 * return. On a hit, nothing is built or published, because the converters argument is not part of
 * the key. getPropertiesNonCached calls getProperties on this instance instead of through the
 * Spring proxy, so under Spring's default proxy-based caching it rebuilds and republishes on every
 * call.
 */
package tech.brisavik.server.pusher.utils;

import java.util.List;

import lombok.SneakyThrows;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

import tech.brisavik.server.pusher.configuration.PropertiesLoader;
import tech.brisavik.server.pusher.type.CredentialsAndTemplates;
import tech.brisavik.server.pusher.type.DeviceType;

@SuppressWarnings("unused")
@Service
public class PropertiesCache {

    private final Logger logger = LoggerFactory.getLogger(PropertiesCache.class);

    private final PropertiesLoader propertiesLoader;

    private final ApplicationEventPublisher publisher;

    /**
     * Any checked exception thrown inside is rethrown without being declared.
     */
    @SneakyThrows
    @Cacheable(cacheManager = "settingsCacheManager", cacheNames = "credentials", key = "{#osType, #appId, #systemId}")
    public CredentialsAndTemplates getProperties(DeviceType osType, String appId, String systemId,
                                                 List<EventConverter<? extends ApplicationEvent>> converters){
        CredentialsAndTemplates credentialsAndTemplates;
        LogUtils.log(logger,"Creating non-cached credentials and templates");
        credentialsAndTemplates = new
                        CredentialsAndTemplates(
                        propertiesLoader.getAppCredentials(appId),
                        propertiesLoader.getTemplates(systemId));
        // A null or empty converter list just returns the freshly built object without publishing
        // any events.
        if (converters != null && !converters.isEmpty()) {
            converters.forEach(eventConverter -> {
                ApplicationEvent applicationEvent = eventConverter.convert(systemId,
                        appId,
                        credentialsAndTemplates,
                        osType);
                // A converter returns null when it has no event to publish for these values.
                if (null != applicationEvent) {
                    publisher.publishEvent(applicationEvent);
                }
            });
        }
        return credentialsAndTemplates;
    }


    public CredentialsAndTemplates getPropertiesNonCached(DeviceType osType, String appId, String systemId,
                                                 List<EventConverter<? extends ApplicationEvent>> converters) {
        // This self-call bypasses the cache proxy, so the @Cacheable rule on getProperties is not
        // applied here.
        return this.getProperties(osType, appId, systemId, converters);
    }

    public JSONObject getAppConfig(){
        return propertiesLoader.getAppConfig();
    }


    public PropertiesCache(PropertiesLoader propertiesLoader, ApplicationEventPublisher publisher) {
        this.propertiesLoader = propertiesLoader;
        this.publisher = publisher;
    }


    @SuppressWarnings("unused")
    @FunctionalInterface
    public
    interface EventConverter<R extends ApplicationEvent> { // result

        R convert(String systemId, String appId, CredentialsAndTemplates credentialsAndTemplates, DeviceType osType);

    }

}
