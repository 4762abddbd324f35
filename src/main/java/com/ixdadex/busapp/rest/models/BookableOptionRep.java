package com.ixdadex.busapp.rest.models;

/**
 * One departure that can be booked for a search, with the price of the requested tickets.
 */
public class BookableOptionRep {

    public String tripId;
    public String subRouteId;
    public ScheduleRep scheduleRep;
    public String routeNameEN;
    public String routeNameMM;
    public String busType;
    public String busTypeMM;
    public String busNo;
    public LocationRep source;
    public LocationRep destination;
    public MoneyRep unitprice;
    public MoneyRep totalprice;
    public int numberOfTicket;
}
