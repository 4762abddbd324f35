package com.ixdadex.busapp.rest.models;

/**
 * Pays a booking from the agent's deposit and credit.
 */
public class CreditPaymentInfoRep {

    public String bookingId;
    public MoneyRep amount;
}
