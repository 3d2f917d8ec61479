package tech.brisavik.server.pusher.service;

import tech.brisavik.server.pusher.exception.PusherException;
import tech.brisavik.server.pusher.type.DeviceType;

public interface Sender<T> {

    /**
     * Returns how many messages the push service accepted, or null when the send failed.
     */
    Integer sendPush(T task) throws PusherException;

    DeviceType deviceType();
}
