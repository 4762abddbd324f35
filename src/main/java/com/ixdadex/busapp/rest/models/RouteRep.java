package com.ixdadex.busapp.rest.models;

/**
 * A route's names in English and Myanmar, e.g. "Yangon - Mandalay".
 */
public class RouteRep {

    public String routeNameEN;
    public String routeNameMM;
}
