package com.ixdadex.busapp.rest.models;

/**
 * One cell of a bus's seat grid. Cells with isSeat false are aisles or gaps; taken seats carry
 * the group type of the travellers who took them.
 */
public class SeatRep {

    public String id;
    public int row;
    public int column;
    public boolean isSeat;
    public String seatNo;
    public String seatType;
    public SeatStatusRep seatStatusType;
    public TravellerGroupType travellerGroupType;
}
