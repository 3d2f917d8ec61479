/*
 * Pairs a credentials JSON object with a templates JSON object; Lombok generates accessors,
 * equality and toString.
 */
package tech.brisavik.server.pusher.type;

import lombok.Data;

import org.json.JSONObject;

@Data
public class CredentialsAndTemplates {

    private JSONObject credentials;
    private JSONObject templates;

    public CredentialsAndTemplates(JSONObject credentials, JSONObject templates) {
        this.credentials = credentials;
        this.templates = templates;
    }

}
