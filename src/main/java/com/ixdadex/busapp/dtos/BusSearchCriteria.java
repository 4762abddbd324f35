package com.ixdadex.busapp.dtos;

import java.util.Date;

/**
 * What the user searched for: from where to where, on which day, for how many travellers, and
 * whether they are foreigners (who pay the foreign price).
 */
public class BusSearchCriteria {

    private String fromLocationId;
    private String toLocationId;
    private Date date;
    private int numPersons;
    private boolean isForeigner;

    public BusSearchCriteria(String fromLocationId, String toLocationId, Date date, int numPersons,
                             boolean isForeigner) {
        this.fromLocationId = fromLocationId;
        this.toLocationId = toLocationId;
        this.date = date;
        this.numPersons = numPersons;
        this.isForeigner = isForeigner;
    }

    public String getFromLocationId() {
        return fromLocationId;
    }

    public String getToLocationId() {
        return toLocationId;
    }

    public Date getDate() {
        return date;
    }

    public int getNumPersons() {
        return numPersons;
    }

    public boolean isForeigner() {
        return isForeigner;
    }
}
