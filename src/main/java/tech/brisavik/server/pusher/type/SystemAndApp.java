package tech.brisavik.server.pusher.type;

import lombok.Data;

/**
 * The system and app a client was built for; senders keep their clients under it.
 */
@Data
public class SystemAndApp {

    private final String systemId;
    private final String appId;

    public SystemAndApp(String systemId, String appId) {
        this.systemId = systemId;
        this.appId = appId;
    }
}
