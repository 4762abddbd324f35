/*
 * Runs one Retrofit call off the UI thread and handles access-token authentication around it. If
 * the app holds no token, it first logs in with the last logged-in user's stored credentials. If
 * it holds one and the call answers 401 or 403, it logs in again and retries once on a clone of
 * the call. The outcome is reported on the UI thread to a Handler: onSuccess with a non-null body,
 * or onError with the stored exception. AbstractDefaultHandler turns those errors into dialogs.
 */
package com.ixdadex.busapp.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.ixdadex.busapp.MainApplication;
import com.ixdadex.busapp.R;
import com.ixdadex.busapp.dtos.User;
import com.ixdadex.busapp.rest.models.AuthenticationTokenRep;
import com.ixdadex.busapp.rest.models.CredentialsRep;
import com.ixdadex.busapp.widgets.AlertDialogHelper;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class AuthHttpCallAsyncTask<T> extends AsyncTask<Object, String, T> {

    public static String TAG = "AuthHttpCallAsyncTask";

    private MainApplication mainApplication;
    /**
     * A Retrofit Call can execute only once, which is why each retry below runs a clone.
     */
    private Call<T> httpCall;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes background writes
     * visible to the UI-thread callback.
     */
    private Exception errorOccurred = null;
    private AuthHttpCallAsyncTask.Handler handler;

    public AuthHttpCallAsyncTask(Context context,
                                 MainApplication mainApplication,
                                 Call<T> httpCall) {
        this.mainApplication = mainApplication;
        this.httpCall = httpCall;
    }

    /**
     * onPostExecute calls the handler directly, so it must be set before the task finishes.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Combines the user's stored name and password with the installation ID for the login request.
     */
    private Call<AuthenticationTokenRep> buildAuthenticationHttpCall() {
        User currentUser = mainApplication.getLastLoggedInUserInfo();
        CredentialsRep credentials = new CredentialsRep();
        credentials.username = currentUser.getName();
        credentials.password = currentUser.getPassword();
        credentials.appId = mainApplication.getInstallationID();

        return mainApplication.getRestApi().authenticate(credentials);
    }

    /**
     * Returns the token from a 2xx response; any other status throws, which ends in
     * doInBackground's catch and reaches onError.
     */
    private String requestAccessToken() throws Exception {
        Call<AuthenticationTokenRep> authCall = buildAuthenticationHttpCall();
        Response<AuthenticationTokenRep> response = authCall.execute();
        if (response.isSuccessful()) {
            return response.body().authenticationToken;
        } else {
            throw new Exception("Failed to authenticate");
        }
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected T doInBackground(Object... urls) {
        // Clears any earlier error so that only this run's failure is reported.
        errorOccurred = null;

        try {
            if (mainApplication.hasAccessToken()) {

                Response<T> response = this.httpCall.execute();
                if (response.isSuccessful()) {
                    // http call is successful
                    return response.body();
                } else if (isAuthorizationError(response.code())) {
                    // need to re-authenticate to update access token

                    String accessToken = requestAccessToken();
                    // The new token is stored so later tasks see hasAccessToken and skip the
                    // upfront login.
                    mainApplication.setAccessToken(accessToken);

                    // try again
                    response = this.httpCall.clone().execute();
                    if (response.isSuccessful()) {
                        return response.body();
                    } else {
                        // The call is retried only once; a second failure reports just the status
                        // code, for example "401".
                        this.errorOccurred = new Exception(response.code() + "");
                    }
                } else if (isClientError(response.code())) {
                    // Any other 4xx becomes a ClientError that carries the server's errorCode
                    // header.
                    this.errorOccurred = parseClientError(response);
                } else {
                    // Remaining statuses, such as 5xx, use the raw error body as the message.
                    this.errorOccurred = new Exception(response.errorBody().string());
                }
            } else {
                // No token yet, so it logs in first. In this branch a 401 or 403 is treated as an
                // ordinary client error and is not retried.
                String accessToken = requestAccessToken();
                mainApplication.setAccessToken(accessToken);

                // run the call with the new access token
                Response<T> response = this.httpCall.execute();
                if (response.isSuccessful()) {
                    return response.body();
                } else if (isClientError(response.code())) {
                    this.errorOccurred = parseClientError(response);
                }
                else {
                    // For example, a 502 gives the message "Error code: 502".
                    this.errorOccurred = new Exception("Error code: " + response.code());
                }
            }
        } catch (Exception e) {
            // Network failures arrive here as IOException, which AbstractDefaultHandler shows as
            // "No Connection".
            this.errorOccurred = e;
            e.printStackTrace();
        }

        // Null signals failure. A successful call with an empty body also returns null, and then
        // neither callback fires because errorOccurred is still null.
        return null;
    }

    @Override
    protected void onPostExecute(T result) {
        // A cancelled task reports nothing to the handler.
        if (isCancelled()) {
            return;
        }

        if (result != null) {
            handler.onSuccess(result);
        } else if (this.errorOccurred != null) {
            handler.onError(this.errorOccurred);
        }
    }

    private ClientError parseClientError(Response response) {
        String errorCode = response.headers().get("errorCode");
        String errorMessage = getErrorMessage(response);

        return new ClientError(errorCode, errorMessage);
    }


    private String getErrorMessage(Response response) {
        // Known codes map to localized string resources. Any other code falls back to the
        // errorMessage header, which may be absent, giving a null message.
        if ("PS_BS_00001".equals(response.headers().get("errorCode"))) {
            return mainApplication.getResources().getString(R.string.PS_BS_00001);
        }
        else if ("TK_RS_00002".equals(response.headers().get("errorCode"))) {
            return mainApplication.getResources().getString(R.string.TK_RS_00002);
        }
        else if ("TK_BS_00013".equals(response.headers().get("errorCode"))) {
            return mainApplication.getResources().getString(R.string.TK_BS_00013);
        }
        else if ("TK_BS_00010".equals(response.headers().get("errorCode"))) {
            return mainApplication.getResources().getString(R.string.TK_BS_00010);
        }
        else if ("TK_BS_00001".equals(response.headers().get("errorCode"))) {
            return mainApplication.getResources().getString(R.string.TK_BS_00001);
        }
        else {
            return response.headers().get("errorMessage");
        }
    }

    private boolean isAuthorizationError(int code) {
        // Both 401 and 403 trigger re-authentication; this check runs before the general 4xx
        // check.
        return code == 401 || code == 403;
    }

    private boolean isClientError(int code) {
        return code >= 400 && code < 500;
    }

    public interface Handler<T> {
        public void onSuccess(T result);

        public void onError(Exception exception);
    }

    /**
     * Subclasses need to implement only onSuccess, since error dialogs come from here.
     */
    public static abstract class AbstractDefaultHandler<T> implements Handler<T> {

        private Activity context;

        public AbstractDefaultHandler(Activity context) {
            this.context = context;
        }

        @Override
        public void onError(Exception e) {
            // Server-reported client errors show their mapped message, connection failures get a
            // fixed text, and anything else shows the exception's message.
            if (e instanceof ClientError) {
                ClientError error = (ClientError) e;
                AlertDialogHelper.showErrorDialog(context,
                        "Error", error.getErrorMessage());

            } else if (e instanceof IOException) {
                AlertDialogHelper.showErrorDialog(context,
                        "No Connection", "Cannot connect to internet.");

            } else {
                AlertDialogHelper.showErrorDialog(context,
                        "Service Error", e.getMessage());
            }
        }
    }
}
