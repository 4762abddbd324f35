package com.ixdadex.busapp.rest.models;

/**
 * The PIN a user received, sent back with the hash the PIN request returned.
 */
public class PinChallengeRep {

    public String contactType;
    public String contactDetail;
    public String pinNumber;
    public String pinHash;
}
