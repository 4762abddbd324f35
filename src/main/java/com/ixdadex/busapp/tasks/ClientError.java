package com.ixdadex.busapp.tasks;

/**
 * A 4xx answer other than 401/403. The server describes it in the "errorCode" and "errorMessage"
 * response headers; the error message is also the exception's message.
 */
public class ClientError extends Exception {

    private final String errorMessage;

    public ClientError(String errorCode, String errorMessage) {
        super(errorMessage);
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
