package com.ixdadex.busapp.rest.models;

/**
 * How a payment is made; CB_DD is a card payment through the payment portal.
 */
public enum PaymentType {
    CB_DD
}
