package com.ixdadex.busapp.rest.models;

/**
 * The seat a ticket is for: its number and kind.
 */
public class SeatTemplateRep {

    public String seatNo;
    public String seatType;
}
