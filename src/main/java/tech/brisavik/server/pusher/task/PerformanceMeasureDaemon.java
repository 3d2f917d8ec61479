/*
 * Logs push throughput for the executor passed to the constructor while it has active tasks. Each
 * period it sleeps, reads how many entries the shared measuring cache holds, adds that count and
 * the period to running totals, logs the period and overall averages, then clears the cache. When
 * the active count is zero at the top of the loop, it exits and clears the executor's started
 * flag, so the next execute call can start a new thread.
 */
package tech.brisavik.server.pusher.task;

import java.io.Serializable;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.brisavik.server.pusher.configuration.PropertiesLoader;
import tech.brisavik.server.pusher.utils.LogUtils;

public class PerformanceMeasureDaemon implements Runnable, Serializable {
    private final Logger logger = LoggerFactory.getLogger(PerformanceMeasureDaemon.class);
    private final ThreadPoolExecutor taskExecutor;
    /**
     * Kept across runs because the executor reuses one daemon instance, so totals span every run.
     */
    private double sentTotal;
    private long sumProcessLasted;
    private static final long LOGGING_PERIOD = PropertiesLoader.performanceLogPeriod;

    @Override
    @SneakyThrows
    public void run() {
        // The check runs before the sleep, so the daemon ends only when the executor is idle at
        // the start of a period.
        while (taskExecutor.getActiveCount() > 0) {
            Thread.sleep(LOGGING_PERIOD);
            int sentInPeriod = TaskPerformanceMeasuringCache.sizeOf();
            double activeCount = taskExecutor.getActiveCount();
            sentTotal += sentInPeriod;
            sumProcessLasted += LOGGING_PERIOD;
            // With a 1000 ms period and 250 entries this gives 4.00 millis; a period with no
            // entries gives Infinity.
            double averageSendTimeInPeriod = (double) LOGGING_PERIOD / sentInPeriod;
            // After periods of 250 and 150 entries, 2000 / 400 gives 5.00 millis.
            double averageSendTimeTotal = sumProcessLasted / sentTotal;

            var formattedOutput = String.format("\nActive counts: %.0f " +
                            "\nTotal pushes sent: %.0f " +
                            "\nSent per %d millis: %d " +
                            "\nAverage sending time for one push for all time: %.2f millis" +
                            "\nAverage sending time for one push for %d millis: %.2f millis\n",
                    activeCount, sentTotal, PropertiesLoader.performanceLogPeriod,
                    sentInPeriod, averageSendTimeTotal, PropertiesLoader.performanceLogPeriod, averageSendTimeInPeriod);

            LogUtils.log(logger, formattedOutput);

            // Clearing after logging starts the next period's count from zero.
            TaskPerformanceMeasuringCache.clearCache();
        }
        taskExecutor.setPerformanceMeasureDaemonStarted(false);
    }

    public PerformanceMeasureDaemon(ThreadPoolExecutor taskExecutor) {
        this.taskExecutor = taskExecutor;
    }
}
