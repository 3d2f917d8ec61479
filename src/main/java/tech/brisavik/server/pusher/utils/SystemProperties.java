/*
 * Holds the service version string and API version as mutable static fields.
 */
package tech.brisavik.server.pusher.utils;

public final class SystemProperties {

    public static String ServiceVersion = "5.5.365-oracle";

    public static Integer ServiceAPIVersion = 5;

}
