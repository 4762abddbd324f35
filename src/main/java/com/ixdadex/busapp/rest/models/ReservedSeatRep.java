package com.ixdadex.busapp.rest.models;

import java.util.List;

/**
 * A hold on seats of a sub-route. The request names the seats; the answer carries the hold's id.
 */
public class ReservedSeatRep {

    public String id;
    public String subRouteId;
    public List<String> reservedSeatIdList;
    public boolean foreign;
}
