/*
 * Pairs a notification id with its push status; Lombok generates a getter for the final id and
 * both accessors for the status.
 */
package tech.brisavik.server.pusher.type;

import lombok.Data;

@Data
public class NotificationInfo {

    private final Long notification_id;
    private NotificationStatus push_status;

    public NotificationInfo(Long notification_id, NotificationStatus push_status) {
        this.notification_id = notification_id;
        this.push_status = push_status;
    }
}
