package com.ixdadex.busapp.rest.models;

import java.util.List;

/**
 * One page of bookings; totalRowCount counts all of them, not only this page.
 */
public class BookingInfoListRep {

    public List<BookingInfoRep> bookingInfoRepList;
    public int totalRowCount;
}
