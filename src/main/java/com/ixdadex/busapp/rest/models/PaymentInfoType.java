package com.ixdadex.busapp.rest.models;

/**
 * When a payment is made.
 */
public enum PaymentInfoType {
    PAY_NOW
}
