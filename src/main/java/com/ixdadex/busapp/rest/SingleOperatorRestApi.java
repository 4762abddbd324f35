/*
 * Declares the Retrofit HTTP endpoints the app uses: location list, bookable-option search, buses
 * for a trip, booking submission and lookup, seat reservation, and a PIN request and challenge
 * exchange. Each method only returns a Retrofit Call, which does nothing until the caller executes
 * or enqueues it. The base URL, timeouts, bearer header and JSON date handling come from
 * SingleOperatorRestApiBuilder. Every path is relative, so each resolves against that base URL.
 */
package com.ixdadex.busapp.rest;

import com.ixdadex.busapp.rest.models.AuthenticationTokenRep;
import com.ixdadex.busapp.rest.models.BookableOptionRep;
import com.ixdadex.busapp.rest.models.BookingAttemptDescriptorRep;
import com.ixdadex.busapp.rest.models.BookingInfoListRep;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.BusRep;
import com.ixdadex.busapp.rest.models.LocationRep;
import com.ixdadex.busapp.rest.models.PinChallengeRep;
import com.ixdadex.busapp.rest.models.PinRequestRep;
import com.ixdadex.busapp.rest.models.ReservedSeatRep;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface SingleOperatorRestApi {

    @GET("locations")
    public Call<List<LocationRep>> getLocations();

    /**
     * Retrofit writes each parameter as query text, so the int is sent as digits and the boolean
     * as "true" or "false". departureDate is sent exactly as the caller formats it.
     */
    @GET("bookableoption")
    public Call<List<BookableOptionRep>> getBookableOptions(@Query("sourceid") String sourceId,
                                                            @Query("destinationid") String destinationId,
                                                            @Query("departuredate") String departureDate, @Query("numberofticket") int numberOfTicket,
                                                            @Query("foreign") boolean forForeignPassengers);

    /**
     * Retrofit substitutes and URL-encodes tripId into the path segment.
     */
    @GET("trip/{trip_id}/bus")
    public Call<List<BusRep>> getBusesForTrip(@Path("trip_id") String tripId, @Query("numberofticket") int numberOfTicket);

    @POST("bookingdetail")
    public Call<BookingAttemptDescriptorRep> submitBooking(@Body BookingInfoRep bookingInfo);

    /**
     * Pages through results by row offset and page size, for example offset 20 with numofrow 10
     * for the third page of ten.
     */
    @GET("bookingdetail")
    public Call<BookingInfoListRep> getBookingsByCurrentUser(@Query("offset") int offset, @Query("numofrow") int numOfRow, @Query("sortby") String sortBy);

    @GET("bookingdetail/{booking_id}")
    public Call<BookingInfoRep> getBookingById(@Path("booking_id") String bookingId);

    /**
     * The same model type serves as request and response body.
     */
    @POST("reservedseat")
    public Call<ReservedSeatRep> reserveSeats(@Body ReservedSeatRep reservedSeatReq);

    @POST("auth/pinrequest")
    public Call<PinRequestRep> postPinRequest(@Body PinRequestRep pinRequestReq);

    /**
     * Returns an AuthenticationTokenRep, but the builder's interceptor only reads
     * MainApplication's direct sales token, so this token affects later calls only after it is
     * stored there.
     */
    @POST("auth/pinchallenge")
    public Call<AuthenticationTokenRep> postPinChallenge(@Body PinChallengeRep pinChallengeReq);
}
