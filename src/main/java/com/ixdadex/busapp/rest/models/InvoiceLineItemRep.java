package com.ixdadex.busapp.rest.models;

/**
 * One line of an invoice: amount is the gross price, netAmount what the agent owes.
 */
public class InvoiceLineItemRep {

    public String itemDescription;
    public int numberOfItem;
    public MoneyRep amount;
    public MoneyRep netAmount;
}
