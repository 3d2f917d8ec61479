/*
 * Stores notification statuses in the Spring "notifications" cache, keyed only by id.
 * getCachedNotification creates and caches an entry on a miss, and getNotification only reads that
 * entry. Both methods use the same cache manager, cache name and key, so getNotification returns
 * whatever getCachedNotification stored and throws when nothing is stored.
 */
package tech.brisavik.server.pusher.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

import tech.brisavik.server.pusher.exception.PusherError;
import tech.brisavik.server.pusher.exception.PusherException;
import tech.brisavik.server.pusher.type.NotificationInfo;
import tech.brisavik.server.pusher.type.NotificationStatus;

@Service
public class NotificationsCache {

    private final Logger logger = LoggerFactory.getLogger(NotificationsCache.class);

    /**
     * The status is not part of the key, so a second call with the same id and a new status
     * returns the old entry, and the log line does not run.
     */
    @Cacheable(cacheManager = "notificationsCacheManager", cacheNames = "notifications", key = "#id")
    public NotificationInfo getCachedNotification(Long id, NotificationStatus status) {
        LogUtils.log(logger,"Notification with id " + id + " has been put in cache");
        return new NotificationInfo(id, status);
    }

    @Cacheable(cacheManager = "notificationsCacheManager", cacheNames = "notifications", key = "#id")
    public NotificationInfo getNotification(Long id) throws PusherException {
        // Runs only on a cache miss, so finding no entry for this id is reported as NO_RESULT.
        throw new PusherException(PusherError.NO_RESULT,"There is no notification with id " + id);
    }

}
