package com.ixdadex.busapp.rest;

import com.ixdadex.busapp.rest.models.TokenGenerateRep;
import com.ixdadex.busapp.rest.models.TokenRep;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Retrofit service interface for the payment portal. The path is resolved against the payment
 * API's base URL.
 */
public interface PaymentApi {

    /**
     * The agent's access token travels in the request body, not in a header.
     */
    @POST("token")
    public Call<TokenRep> generateToken(@Body TokenGenerateRep tokenGenerateRep);
}
