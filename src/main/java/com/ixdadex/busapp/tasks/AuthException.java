package com.ixdadex.busapp.tasks;

/**
 * The server refused the request's credentials (HTTP 401 or 403).
 */
public class AuthException extends Exception {

    public AuthException() {
        this("Authentication failed");
    }

    public AuthException(String message) {
        super(message);
    }
}
