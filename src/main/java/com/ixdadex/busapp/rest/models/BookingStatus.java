package com.ixdadex.busapp.rest.models;

/**
 * The state of a booking. A booking stays PROCESSING until it is paid.
 */
public enum BookingStatus {
    PROCESSING, CONFIRMED, CANCELLED
}
