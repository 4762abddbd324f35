/*
 * Assembles the SingleOperatorRestApi client: an OkHttp client whose interceptor adds a bearer
 * header, plus Gson conversion with one fixed date pattern. parseDate reuses that pattern, so
 * dates parsed by hand match the dates Gson reads from JSON.
 */
package com.ixdadex.busapp.rest;

import com.google.gson.GsonBuilder;
import com.ixdadex.busapp.MainApplication;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SingleOperatorRestApiBuilder {

    /**
     * Minute precision on a 24-hour clock, with no seconds or time zone in the text.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";

    public static SingleOperatorRestApi buildRestApi(String host,
                                                     final MainApplication mainApplication) {
        // The interceptor reads the token on every request rather than once at build time, so a
        // token stored after the client is built still applies.
        Interceptor authInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request originalRequest = chain.request();

                Request.Builder builder = originalRequest.newBuilder();
                // Without a token, the request goes out unchanged and unauthenticated.
                if (mainApplication.hasDirectSalesAuthToken()) {
                    builder.addHeader("Authorization", "Bearer "
                            + mainApplication.getDirectSalesAuthToken());
                }

                Request newRequest = builder.build();
                return chain.proceed(newRequest);
            }
        };

        // The connect limit is 60 seconds, and reads and writes may each take 90 seconds before
        // failing with an IOException.
        OkHttpClient httpClient = new OkHttpClient.Builder().addInterceptor(authInterceptor)
            .connectTimeout(60, TimeUnit.SECONDS).readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(90, TimeUnit.SECONDS).build();

        // Retrofit rejects a base URL whose path does not end in "/", so host must end with a
        // slash.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(host).client(httpClient)
            .addConverterFactory(GsonConverterFactory.create(getGsonBuilder().create())).build();

        return retrofit.create(SingleOperatorRestApi.class);
    }

    public static GsonBuilder getGsonBuilder() {
        GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat(DATE_FORMAT);

        return builder;
    }

    public static Date parseDate(String dateTimeInStr) throws ParseException {
        // A new formatter is built on each call and uses the device's default locale and time
        // zone. Text that does not match the pattern throws ParseException.
        SimpleDateFormat dateTimeFormatter = new SimpleDateFormat(DATE_FORMAT);
        return dateTimeFormatter.parse(dateTimeInStr);
    }
}
