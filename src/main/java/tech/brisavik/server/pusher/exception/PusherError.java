package tech.brisavik.server.pusher.exception;

/**
 * Errors the pusher reports; each has its own error_code for the answer body and the HTTP code it
 * is answered with.
 */
public enum PusherError {

    /**
     * errorCode is what callers see in error_code and httpCode the response status, e.g. NO_RESULT
     * gives 2 with 404.
     */
    JAVA_INTERNAL(1, 500),
    NO_RESULT(2, 404),
    APPID_IS_EMPTY(3, 400),
    INCORRECT_DEVICE_TYPE(4, 400),
    TASKS_QUEUE_IS_FULL(5, 500),
    NO_CONFIG_DEFINED(6, 500),
    CANT_GET_ANY_CREDENTIALS(7, 500),
    CANT_GET_DEFAULT_CREDENTIALS(8, 500),
    CANT_READ_ANY_TEMPLATES(9, 500),
    API_KEY_IS_EMPTY(10, 500),
    TOKEN_OBTAINING_ERROR(11, 500);

    private final int errorCode;
    private final int httpCode;

    PusherError(int errorCode, int httpCode) {
        this.errorCode = errorCode;
        this.httpCode = httpCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getHttpCode() {
        return httpCode;
    }
}
