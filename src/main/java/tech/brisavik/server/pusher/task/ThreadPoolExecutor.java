package tech.brisavik.server.pusher.task;

import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

import tech.brisavik.server.pusher.configuration.PropertiesLoader;

/*
* is a wrapper for ThreadPoolTaskExecutor
* facilitates logging of pusher performance
* */
public class ThreadPoolExecutor extends ThreadPoolTaskExecutor {
    private final AtomicBoolean isPerformanceMeasureDaemonStarted = new AtomicBoolean(false);
    /**
     * One daemon instance is reused, so its running totals carry over across restarts.
     */
    private final PerformanceMeasureDaemon daemon = new PerformanceMeasureDaemon(this);

    @Override
    public void execute(Runnable task) {
        super.execute(task);

        // The flag is set atomically, so concurrent execute calls start one daemon thread.
        if (PropertiesLoader.performanceLog && isPerformanceMeasureDaemonStarted.compareAndSet(false, true)) {
            Thread daemon = new Thread(this.daemon);
            daemon.start();
        }
    }

    public void setPerformanceMeasureDaemonStarted(boolean performanceMeasureDaemonStarted) {
        isPerformanceMeasureDaemonStarted.set(performanceMeasureDaemonStarted);
    }
}
