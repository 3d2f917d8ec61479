/*
 * Sends application log output at INFO level, filtered by the debug setting in PropertiesLoader.
 * While PropertiesLoader.debugMode is null, every non-null message is logged in full. Once
 * debugMode is set, its value is copied into doLogging on the next call. From then on, messages
 * are logged only if that copied flag is true, cut to MAX_LENGTH, and for the
 * PerformanceMeasureDaemon logger only if PropertiesLoader.performanceLog is also set.
 */
package tech.brisavik.server.pusher.utils;

import org.slf4j.Logger;

import tech.brisavik.server.pusher.configuration.PropertiesLoader;
import tech.brisavik.server.pusher.task.PerformanceMeasureDaemon;

public class LogUtils {

    /**
     * Null means debugMode has not been read yet; after the first read, later changes to
     * PropertiesLoader.debugMode have no effect here.
     */
    private static Boolean doLogging = null;

    private static final int MAX_LENGTH = 2048;

    public static void log(Logger logger, String msg) {
        if(msg == null) { return; }
        if(null == PropertiesLoader.debugMode) {
            logger.info(msg);
        }
        else {
            if(null == doLogging) {
                doLogging = PropertiesLoader.debugMode;
                if(doLogging) {
                    logger.info("DEBUG OUTPUT is ON. Using INFO level to output debug information");
                }
                else
                {
                    logger.info("DEBUG OUTPUT is OFF");
                }
            }
            if(doLogging) {
                // A 3000-character message becomes its first 2048 characters followed by "...".
                String message = msg.length() > MAX_LENGTH ? msg.substring(0, MAX_LENGTH) + "..." : msg;
                if(logger.getName().equals(PerformanceMeasureDaemon.class.getName())) {
                    if(PropertiesLoader.performanceLog) {
                        logger.info(message);
                    }
                }
                else {
                    logger.info(message);
                }
            }

        }

    }

    public static void error(Logger logger,String msg, Throwable e) {
        if(null == e) {
            logger.error(msg);
        }
        else {
            // The throwable's message is appended straight after msg, and the throwable itself is
            // passed on so its stack trace is logged too.
            logger.error(msg + e.getMessage(), e);
        }
    }

}
