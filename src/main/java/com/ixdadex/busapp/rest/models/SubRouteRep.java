package com.ixdadex.busapp.rest.models;

/**
 * The part of a route a booking covers, from source to destination.
 */
public class SubRouteRep {

    public String id;
    public LocationRep source;
    public LocationRep destination;
}
