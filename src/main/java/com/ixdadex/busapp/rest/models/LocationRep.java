package com.ixdadex.busapp.rest.models;

/**
 * A place buses leave from or arrive at, named in English and in Myanmar.
 */
public class LocationRep {

    public String id;
    public String nameEN;
    public String nameMM;
}
