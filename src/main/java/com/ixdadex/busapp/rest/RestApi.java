package com.ixdadex.busapp.rest;

import com.ixdadex.busapp.rest.models.AccountRep;
import com.ixdadex.busapp.rest.models.AgentRep;
import com.ixdadex.busapp.rest.models.AuthenticationTokenRep;
import com.ixdadex.busapp.rest.models.BookableOptionRep;
import com.ixdadex.busapp.rest.models.BookingInfoListRep;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.BusRep;
import com.ixdadex.busapp.rest.models.CredentialsRep;
import com.ixdadex.busapp.rest.models.CreditPaymentInfoRep;
import com.ixdadex.busapp.rest.models.InvoiceRep;
import com.ixdadex.busapp.rest.models.LocationRep;
import com.ixdadex.busapp.rest.models.PaymentInfoRep;
import com.ixdadex.busapp.rest.models.ReservedSeatRep;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit service interface for agents. Every method returns an unexecuted Call, and each path is
 * resolved against the agent API's base URL. Every call but authenticate needs the agent's access
 * token.
 */
public interface RestApi {

    /**
     * The response carries the signed-in user in the Userid, username and Locationid headers.
     */
    @POST("auth/authenticate")
    public Call<AuthenticationTokenRep> authenticate(@Body CredentialsRep credentials);

    @GET("locations")
    public Call<List<LocationRep>> getLocations();

    /**
     * Every argument becomes a query parameter. The foreign flag is sent as true or false.
     */
    @GET("bookableoption")
    public Call<List<BookableOptionRep>> getBookableOptions(@Query("sourceid") String sourceId,
                                                            @Query("destinationid") String destinationId,
                                                            @Query("departuredate") String departureDate, @Query("numberofticket") int numberOfTicket,
                                                            @Query("foreign") boolean forForeignPassengers);

    /**
     * tripId is substituted into the path, and numberofticket is sent as a query parameter.
     */
    @GET("trip/{trip_id}/bus")
    public Call<List<BusRep>> getBusesForTrip(@Path("trip_id") String tripId, @Query("numberofticket") int numberOfTicket);

    @POST("reservedseat")
    public Call<ReservedSeatRep> reserveSeats(@Body ReservedSeatRep reservedSeatReq);

    /**
     * Answers with the saved booking, which stays PROCESSING until it is paid.
     */
    @POST("bookingdetail")
    public Call<BookingInfoRep> submitBooking(@Body BookingInfoRep bookingInfo);

    /**
     * Results are paged by offset and numofrow, and the list is ordered by the sortby key.
     */
    @GET("bookingdetail")
    public Call<BookingInfoListRep> getBookingsByCurrentUser(@Query("offset") int offset, @Query("numofrow") int numOfRow, @Query("sortby") String sortBy);

    @GET("bookingdetail/{booking_id}")
    public Call<BookingInfoRep> getBookingById(@Path("booking_id") String bookingId);

    /**
     * Like authenticate, the response carries the Userid, username and Locationid headers.
     */
    @POST("account/password")
    public Call<AccountRep> changePassword(@Body AccountRep accountRep);

    @GET("agent/{agent_id}")
    public Call<AgentRep> getAgentByID(@Path("agent_id") String agentId);

    @POST("payment/credit")
    public Call<CreditPaymentInfoRep> assignCreditPayment(@Body CreditPaymentInfoRep creditPaymentInfoRep);

    @POST("payment/confirm")
    public Call<PaymentInfoRep> confirmPayment(@Body PaymentInfoRep paymentInfoRep);

    @POST("invoice")
    public Call<InvoiceRep> generateInvoice(@Body InvoiceRep invoiceRep);
}
