package com.ixdadex.busapp.rest.models;

/**
 * The state of a seat: free, held by a reservation not yet booked, or booked.
 */
public enum SeatStatusRep {
    AVAILABLE, PENDING, BOOKED
}
