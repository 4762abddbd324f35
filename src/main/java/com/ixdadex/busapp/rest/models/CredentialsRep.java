package com.ixdadex.busapp.rest.models;

/**
 * An agent's sign-in: username, password and the installation id of the app.
 */
public class CredentialsRep {

    public String username;
    public String password;
    public String appId;
}
