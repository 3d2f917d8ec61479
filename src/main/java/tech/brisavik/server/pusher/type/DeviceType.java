/*
 * Lists the supported device types and maps a string to one of them.
 */
package tech.brisavik.server.pusher.type;

import java.util.Arrays;
import java.util.stream.Collectors;

import tech.brisavik.server.pusher.exception.PusherError;
import tech.brisavik.server.pusher.exception.PusherException;

public enum DeviceType {

    IOS, ANDROID, HUAWEI, TELEGRAM, EDNA;

    public static DeviceType toDeviceType(String device) throws PusherException {
        // Matching ignores case, so "ios" gives IOS; a null or unknown string throws
        // INCORRECT_DEVICE_TYPE with every name joined by ";".
        return Arrays.stream(values()).filter(deviceType -> deviceType.name().equalsIgnoreCase(device))
                .findFirst()
                .orElseThrow(() -> new PusherException(PusherError.INCORRECT_DEVICE_TYPE,
                        "incorrect device type. Must be one of [" + Arrays.stream(values())
                                .map(Enum::name).collect(Collectors.joining(";")) + "]"));
    }
}
