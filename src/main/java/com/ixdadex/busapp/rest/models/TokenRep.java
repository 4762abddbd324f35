package com.ixdadex.busapp.rest.models;

/**
 * The payment portal's token for one payment; the portal's review page is opened with it.
 */
public class TokenRep {

    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
