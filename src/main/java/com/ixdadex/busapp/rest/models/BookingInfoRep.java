package com.ixdadex.busapp.rest.models;

import java.util.Date;
import java.util.List;

/**
 * A booking. The request to book carries reservedSeatId, primaryTraveller, specialRequest,
 * deviceNumber and, for direct sales, userEmail; the server answers with the rest filled.
 */
public class BookingInfoRep {

    public String id;
    public String bookingReferenceNumber;
    public BookingStatus bookingStatus;
    public String reservedSeatId;
    public TravellerRep primaryTraveller;
    public String specialRequest;
    public String deviceNumber;
    public String userEmail;
    public TripRep tripRep;
    public SubRouteRep subRouteRep;
    public List<TicketRep> ticketRepList;
    public int numberOfTicket;
    public String busNo;
    public MoneyRep totalAmount;
    public MoneyRep totalNetAmount;
    public MoneyRep totalAgentCommissionAmount;
    public Date bookingDate;
}
