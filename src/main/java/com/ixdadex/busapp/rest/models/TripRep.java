package com.ixdadex.busapp.rest.models;

import java.util.Date;

/**
 * One departure of a route: its schedule, end points, the gate it leaves from and the check-in time.
 */
public class TripRep {

    public String id;
    public ScheduleRep scheduleRep;
    public RouteRep routeRep;
    public LocationRep source;
    public LocationRep destination;
    public LocationRep departureGate;
    public Date checkInTime;
}
