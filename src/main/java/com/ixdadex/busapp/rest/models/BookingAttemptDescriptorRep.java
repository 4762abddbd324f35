package com.ixdadex.busapp.rest.models;

/**
 * A direct-sales booking waiting for payment; id and integrityHash open its payment page.
 */
public class BookingAttemptDescriptorRep {

    public long id;
    public String integrityHash;
}
