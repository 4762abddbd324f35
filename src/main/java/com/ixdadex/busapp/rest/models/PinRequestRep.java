package com.ixdadex.busapp.rest.models;

/**
 * Asks for a PIN to be sent to a contact; the answer carries the hash to send back with the PIN.
 */
public class PinRequestRep {

    public String contactType;
    public String contactDetail;
    public String pinHash;
}
