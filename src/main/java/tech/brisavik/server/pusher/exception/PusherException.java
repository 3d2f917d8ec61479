package tech.brisavik.server.pusher.exception;

import org.json.JSONObject;

public class PusherException extends Exception {

    private final PusherError error;

    public PusherException(PusherError error, String message) {
        super(message);
        this.error = error;
    }

    public PusherError getError() {
        return error;
    }

    /**
     * The answer envelope of a successful reply, with the error code and message in its result and
     * no notification_info.
     */
    public String toAnswerJSON() {
        // A null message leaves error_message out, as JSONObject.put drops a key whose value is
        // null.
        JSONObject result = new JSONObject();
        result.put("error_code", error.getErrorCode());
        result.put("error_message", getMessage());
        JSONObject answer = new JSONObject();
        answer.put("answer_type", "notification_info");
        // Fixed at 3 whatever api_version /version reports.
        answer.put("answer_version", 3);
        answer.put("answer", new JSONObject().put("result", result));
        return answer.toString();
    }
}
