package tech.brisavik.server.pusher.type;

public enum NotificationStatus {

    /**
     * Set when the record exists but the push has not been sent yet.
     */
    CREATED,    //запись в бд уже создана, но push не отправлен
    SENT,
    ERROR

}
