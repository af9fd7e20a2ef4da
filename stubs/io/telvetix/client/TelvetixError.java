/*
 * Stand-in for io.telvetix.client.TelvetixError of the Telvetix client SDK, which is not in the
 * repository and which no registry serves. One error entry of a failed server response.
 */
package io.telvetix.client;

public class TelvetixError {

    private final String code;
    private final String message;

    public TelvetixError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
