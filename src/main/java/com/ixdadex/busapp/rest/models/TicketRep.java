package com.ixdadex.busapp.rest.models;

/**
 * One booked seat of a booking.
 */
public class TicketRep {

    public String busNo;
    public SeatTemplateRep seatTemplate;
}
