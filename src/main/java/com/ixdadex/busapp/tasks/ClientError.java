package com.ixdadex.busapp.tasks;

/**
 * A 4xx answer other than 401/403. The server describes it in the "errorCode" and "errorMessage"
 * response headers; getMessage() returns the error message so screens can show it directly.
 */
public class ClientError extends Exception {

    private final String errorCode;
    private final String errorMessage;

    public ClientError(String errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String getMessage() {
        return errorMessage;
    }
}
