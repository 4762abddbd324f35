package com.ixdadex.busapp.rest.models;

/**
 * The answer to a sign-in. authenticated is false when a PIN challenge fails.
 */
public class AuthenticationTokenRep {

    public boolean authenticated;
    public String authenticationToken;
}
