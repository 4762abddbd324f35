package com.ixdadex.busapp.rest.models;

/**
 * The traveller a booking is made for.
 */
public class TravellerRep {

    public String name;
    public String primaryPhone;
    public TravellerGroupType travellerGroupType;
}
