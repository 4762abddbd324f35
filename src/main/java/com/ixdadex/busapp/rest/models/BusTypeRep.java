package com.ixdadex.busapp.rest.models;

/**
 * The seat grid size of a bus type; rows and columns count from 1.
 */
public class BusTypeRep {

    public int numOfRow;
    public int numOfColumn;
}
