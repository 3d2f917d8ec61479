/*
 * Spring application event that carries an APNs client together with the system and app it belongs
 * to.
 */
package tech.brisavik.server.pusher.type;

import com.eatthepath.pushy.apns.ApnsClient;

import org.springframework.context.ApplicationEvent;

public class ApnsEvent extends ApplicationEvent {

    private final ApnsClient apnsClient;
    private final SystemAndApp systemAndApp;

    public ApnsEvent(ApnsClient apnsClient, SystemAndApp systemAndApp) {
        // The client also serves as the event source returned by getSource.
        super(apnsClient);
        this.apnsClient = apnsClient;
        this.systemAndApp = systemAndApp;
    }

    public ApnsClient getApnsClient() {
        return apnsClient;
    }

    public SystemAndApp getSystemAndApp() {
        return systemAndApp;
    }
}
