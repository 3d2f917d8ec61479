/*
 * Immutable description of one push: the target system, app, device, transaction and user, the
 * device type, and the credentials and templates to send with. Because every field is final,
 * Lombok's @Data generates getters, equals, hashCode and toString but no setters.
 */
package tech.brisavik.server.pusher.type;

import lombok.Data;

@Data
public class PushTask {

    private final String systemId;
    private final String appId;
    private final String deviceId;
    private final String transactionId;
    private final String userId;
    private final DeviceType type;
    private final CredentialsAndTemplates credentialsAndTemplates;

    public PushTask(String systemId, String appId, String deviceId, String transactionId, String userId,
                    DeviceType type, CredentialsAndTemplates credentialsAndTemplates) {
        this.systemId = systemId;
        this.appId = appId;
        this.deviceId = deviceId;
        this.transactionId = transactionId;
        this.userId = userId;
        this.type = type;
        this.credentialsAndTemplates = credentialsAndTemplates;
    }
}
