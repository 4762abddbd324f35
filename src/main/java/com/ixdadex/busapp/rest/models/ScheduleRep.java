package com.ixdadex.busapp.rest.models;

import java.util.Date;

/**
 * Times of one trip. subRouteDepartureDateTime is when the bus leaves the booked sub-route's
 * source, which equals departureDateTime when the sub-route starts where the trip starts.
 */
public class ScheduleRep {

    public Date departureDateTime;
    public Date arrivalDateTime;
    public Date subRouteDepartureDateTime;
}
