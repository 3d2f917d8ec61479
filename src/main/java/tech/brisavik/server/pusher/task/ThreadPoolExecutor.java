package tech.brisavik.server.pusher.task;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

import tech.brisavik.server.pusher.configuration.PropertiesLoader;

/*
* is a wrapper for ThreadPoolTaskExecutor
* facilitates logging of pusher performance
* */
public class ThreadPoolExecutor extends ThreadPoolTaskExecutor {
    private boolean isPerformanceMeasureDaemonStarted = false;
    /**
     * One daemon instance is reused, so its running totals carry over across restarts.
     */
    private final PerformanceMeasureDaemon daemon = new PerformanceMeasureDaemon(this);

    @Override
    public void execute(Runnable task) {
        super.execute(task);

        // The flag is a plain field read and written without locking, so concurrent execute calls
        // may start more than one daemon thread.
        if (!isPerformanceMeasureDaemonStarted && PropertiesLoader.performanceLog) {
            isPerformanceMeasureDaemonStarted = true;
            Thread daemon = new Thread(this.daemon);
            daemon.start();
        }
    }

    public void setPerformanceMeasureDaemonStarted(boolean performanceMeasureDaemonStarted) {
        isPerformanceMeasureDaemonStarted = performanceMeasureDaemonStarted;
    }
}
