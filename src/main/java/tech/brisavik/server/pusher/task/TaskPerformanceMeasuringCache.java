/*
 * Holds a static map from thread name to a long array, which puts fill and the daemon counts and
 * clears each period. A thread that puts twice before a clear counts once.
 */
package tech.brisavik.server.pusher.task;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class TaskPerformanceMeasuringCache {
    private static final ConcurrentMap<String, long[]> CACHE = new ConcurrentHashMap<>();

    public static void putInCache(String threadName, long[] data) {
        CACHE.put(threadName, data);
    }

    public static void clearCache() {
        CACHE.clear();
    }

    public static int sizeOf() {
        return CACHE.size();
    }

    private TaskPerformanceMeasuringCache() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
