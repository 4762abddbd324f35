package com.ixdadex.busapp.rest.models;

/**
 * An amount of money with its currency code, e.g. 15000 in "MMK".
 */
public class MoneyRep {

    public double amount;
    public String currency;
}
