/*
 * Carries both the server's error objects, parsed by Gson, and errors Api builds locally with the
 * HTTP status or 0 as code.
 */
package ag.a24h.api;

import java.io.Serializable;

/**
 * An error as the server sends it: {"error":{"code":..,"message":..}}.
 */
public class Message implements Serializable {
    public Error error = new Error();

    public static class Error implements Serializable {
        public int code;
        public String message;
    }

    public Message(int code, String message) {
        error.code = code;
        error.message = message;
    }

    /**
     * Null when the server's error object has no message.
     */
    public String getMessage() {
        return error.message;
    }
}
