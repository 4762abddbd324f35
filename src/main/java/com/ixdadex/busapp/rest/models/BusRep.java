package com.ixdadex.busapp.rest.models;

import java.util.List;

/**
 * A bus serving a trip, with every cell of its seat grid.
 */
public class BusRep {

    public String busNo;
    public BusTypeRep busTypeRep;
    public List<SeatRep> seatRepList;
}
