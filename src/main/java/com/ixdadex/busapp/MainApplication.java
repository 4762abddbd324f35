package com.ixdadex.busapp;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixdadex.busapp.dtos.BusSearchCriteria;
import com.ixdadex.busapp.dtos.User;
import com.ixdadex.busapp.helpers.LocaleFontPreferenceHelper;
import com.ixdadex.busapp.rest.PaymentApi;
import com.ixdadex.busapp.rest.RestApi;
import com.ixdadex.busapp.rest.SingleOperatorRestApi;
import com.ixdadex.busapp.rest.SingleOperatorRestApiBuilder;
import com.ixdadex.busapp.rest.models.BookableOptionRep;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.InvoiceRep;
import com.ixdadex.busapp.utilities.MyanmarFontConverter;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the sessions, settings and REST clients shared by every screen. Sessions, the last signed
 * in user and the installation id are kept in SharedPreferences, so they survive a restart; the
 * current booking, bookable option, search criteria and invoice live only in memory.
 */
public class MainApplication extends Application {

    private static final String PREF_KEY_ACCESS_TOKEN = "agentAccessToken";
    private static final String PREF_KEY_USER_ID = "lastUserId";
    private static final String PREF_KEY_USER_NAME = "lastUserName";
    private static final String PREF_KEY_USER_PASSWORD = "lastUserPassword";
    private static final String PREF_KEY_USER_LOCATION_ID = "lastUserLocationId";
    private static final String PREF_KEY_DIRECT_SALES_TOKEN = "directSalesAuthToken";
    private static final String PREF_KEY_DIRECT_SALES_EMAIL = "directSalesUserEmail";
    private static final String PREF_KEY_INSTALLATION_ID = "installationId";

    private SingleOperatorRestApi singleOperatorRestApi;
    private RestApi restApi;
    private PaymentApi paymentApi;

    private BookingInfoRep currentBooking;
    private BookableOptionRep currentBookableOption;
    private BusSearchCriteria currentBusSearchCriteria;
    private InvoiceRep currentInvoice;

    private SharedPreferences getPreferences() {
        return getSharedPreferences(BaseLocaleAppCompactActivity.PREF_NAMESPACE, Context.MODE_PRIVATE);
    }

    private static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    public boolean hasAccessToken() {
        return isNotEmpty(getAccessToken());
    }

    public String getAccessToken() {
        return getPreferences().getString(PREF_KEY_ACCESS_TOKEN, null);
    }

    /**
     * Written with commit() so a token stored on a worker thread (AuthHttpCallAsyncTask) is in
     * place before the retried request reads it.
     */
    public void setAccessToken(String accessToken) {
        getPreferences().edit().putString(PREF_KEY_ACCESS_TOKEN, accessToken).commit();
    }

    public void unsetAccessToken() {
        getPreferences().edit().remove(PREF_KEY_ACCESS_TOKEN).commit();
    }

    /**
     * Returns null when nobody has signed in on this installation yet.
     */
    public User getLastLoggedInUserInfo() {
        SharedPreferences preferences = getPreferences();
        String name = preferences.getString(PREF_KEY_USER_NAME, null);
        if (name == null) {
            return null;
        }
        return new User(preferences.getString(PREF_KEY_USER_ID, null),
                name,
                preferences.getString(PREF_KEY_USER_PASSWORD, null),
                preferences.getString(PREF_KEY_USER_LOCATION_ID, null));
    }

    public void setLastLoggedInUserInfo(User user) {
        getPreferences().edit().putString(PREF_KEY_USER_ID, user.getId())
                .putString(PREF_KEY_USER_NAME, user.getName())
                .putString(PREF_KEY_USER_PASSWORD, user.getPassword())
                .putString(PREF_KEY_USER_LOCATION_ID, user.getLocationId())
                .commit();
    }

    public boolean hasDirectSalesAuthToken() {
        return isNotEmpty(getDirectSalesAuthToken());
    }

    public String getDirectSalesAuthToken() {
        return getPreferences().getString(PREF_KEY_DIRECT_SALES_TOKEN, null);
    }

    public void setDirectSalesAuthToken(String token) {
        getPreferences().edit().putString(PREF_KEY_DIRECT_SALES_TOKEN, token).commit();
    }

    /**
     * Drops only the token; the email stays so it can be offered again at the next sign-in.
     */
    public void clearDirectSalesUserToken() {
        getPreferences().edit().remove(PREF_KEY_DIRECT_SALES_TOKEN).commit();
    }

    public String getDirectSalesUserEmail() {
        return getPreferences().getString(PREF_KEY_DIRECT_SALES_EMAIL, null);
    }

    public void setDirectSalesUserEmail(String email) {
        getPreferences().edit().putString(PREF_KEY_DIRECT_SALES_EMAIL, email).commit();
    }

    /**
     * A random UUID made on first use and kept in the preferences from then on.
     */
    public synchronized String getInstallationID() {
        SharedPreferences preferences = getPreferences();
        String installationId = preferences.getString(PREF_KEY_INSTALLATION_ID, null);
        if (installationId == null) {
            installationId = UUID.randomUUID().toString();
            preferences.edit().putString(PREF_KEY_INSTALLATION_ID, installationId).commit();
        }
        return installationId;
    }

    public boolean hasDeviceLabel() {
        String label = getDeviceLabel();
        return label != null && !label.trim().isEmpty();
    }

    public String getDeviceLabel() {
        return LocaleFontPreferenceHelper.getDeviceLabel(this);
    }

    public String getOperatorId() {
        return getString(R.string.operator_id);
    }

    public String getPaymentEndPoint() {
        return getString(R.string.payment_end_point);
    }

    public boolean isSetMyanmarLanguage() {
        return LocaleFontPreferenceHelper.LANGUAGE_MYANMAR
                .equals(LocaleFontPreferenceHelper.getPreferredLanguage(this));
    }

    public boolean isSetZawgyi() {
        return LocaleFontPreferenceHelper.isZawgyiFontPreferred(this);
    }

    /**
     * Myanmar text from the server is Zawgyi encoded. It is shown as is when the Zawgyi font is
     * chosen and converted to Unicode otherwise. Null stays null.
     */
    public String getCorrectedMyanmarEncoding(String text) {
        if (isSetZawgyi()) {
            return text;
        }
        return MyanmarFontConverter.toMyanmarUnicode(text);
    }

    public BookingInfoRep getCurrentBooking() {
        return currentBooking;
    }

    public void setCurrentBooking(BookingInfoRep currentBooking) {
        this.currentBooking = currentBooking;
    }

    public BookableOptionRep getCurrentBookableOption() {
        return currentBookableOption;
    }

    public void setCurrentBookableOption(BookableOptionRep currentBookableOption) {
        this.currentBookableOption = currentBookableOption;
    }

    public BusSearchCriteria getCurrentBusSearchCriteria() {
        return currentBusSearchCriteria;
    }

    public void setCurrentBusSearchCriteria(BusSearchCriteria currentBusSearchCriteria) {
        this.currentBusSearchCriteria = currentBusSearchCriteria;
    }

    public InvoiceRep getCurrentInvoice() {
        return currentInvoice;
    }

    public void setCurrentInvoice(InvoiceRep currentInvoice) {
        this.currentInvoice = currentInvoice;
    }

    /**
     * Direct-sales API; it sends the direct-sales token itself (see SingleOperatorRestApiBuilder).
     */
    public synchronized SingleOperatorRestApi getSingleOperatorRestApi() {
        if (singleOperatorRestApi == null) {
            singleOperatorRestApi = SingleOperatorRestApiBuilder.buildRestApi(
                    getString(R.string.single_operator_rest_end_point), this);
        }
        return singleOperatorRestApi;
    }

    /**
     * Agent API. The access token is read when each request is sent, so a request cloned after a
     * token refresh carries the new token.
     */
    public synchronized RestApi getRestApi() {
        if (restApi == null) {
            Interceptor authInterceptor = new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request.Builder builder = chain.request().newBuilder();
                    if (hasAccessToken()) {
                        builder.header("Authorization", "Bearer " + getAccessToken());
                    }
                    return chain.proceed(builder.build());
                }
            };
            restApi = buildRetrofit(getString(R.string.rest_end_point), authInterceptor)
                    .create(RestApi.class);
        }
        return restApi;
    }

    /**
     * Payment token API. It sends no Authorization header; the agent token travels in the body.
     */
    public synchronized PaymentApi getPaymentApi() {
        if (paymentApi == null) {
            paymentApi = buildRetrofit(getString(R.string.payment_api_end_point), null)
                    .create(PaymentApi.class);
        }
        return paymentApi;
    }

    /**
     * Same timeouts and JSON date format as SingleOperatorRestApiBuilder. The base URL must end
     * with "/".
     */
    private Retrofit buildRetrofit(String baseUrl, Interceptor interceptor) {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .writeTimeout(90, TimeUnit.SECONDS);
        if (interceptor != null) {
            clientBuilder.addInterceptor(interceptor);
        }

        return new Retrofit.Builder().baseUrl(baseUrl).client(clientBuilder.build())
                .addConverterFactory(GsonConverterFactory.create(
                        SingleOperatorRestApiBuilder.getGsonBuilder().create()))
                .build();
    }
}
