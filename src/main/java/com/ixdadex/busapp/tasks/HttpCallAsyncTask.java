package com.ixdadex.busapp.tasks;

import android.content.Context;
import android.os.AsyncTask;


import okhttp3.Headers;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Runs a Retrofit call on a background thread without any token handling, and reports the result
 * to the handler on the UI thread. setHandler must be called before execute.
 *
 * Failures reach Handler.onError as: AuthException for 401 and 403, ClientError for any other 4xx,
 * the IOException itself when the server cannot be reached, and a plain Exception carrying the
 * status code for every other status.
 */
public class HttpCallAsyncTask<T> extends AsyncTask<Object, Void, T> {

    private final Call<T> httpCall;
    private Handler<T> handler;

    private Exception errorOccurred = null;
    private Headers responseHeaders = null;

    /**
     * The context is not needed to run the call; the parameter mirrors AuthHttpCallAsyncTask.
     */
    public HttpCallAsyncTask(Context context, Call<T> httpCall) {
        this.httpCall = httpCall;
    }

    public void setHandler(Handler<T> handler) {
        this.handler = handler;
    }

    /**
     * Takes no parameters. They are typed Object because several screens hold this task as a raw
     * type: a raw execute() passes an Object[], which any narrower parameter type would reject
     * with a ClassCastException.
     */
    @Override
    protected T doInBackground(Object... params) {
        errorOccurred = null;
        responseHeaders = null;

        try {
            Response<T> response = httpCall.execute();
            responseHeaders = response.headers();
            if (response.isSuccessful()) {
                return response.body();
            }

            int code = response.code();
            if (code == 401 || code == 403) {
                errorOccurred = new AuthException();
            } else if (code >= 400 && code < 500) {
                String errorMessage = response.headers().get("errorMessage");
                if (errorMessage == null) {
                    // Without the header the status code stands in, so screens still have text.
                    errorMessage = "Error code: " + code;
                }
                errorOccurred = new ClientError(response.headers().get("errorCode"), errorMessage);
            } else {
                errorOccurred = new Exception("Error code: " + code);
            }
        } catch (Exception e) {
            // Connection failures arrive as the IOException itself; screens test for it.
            errorOccurred = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(T result) {
        if (isCancelled()) {
            return;
        }

        // A 2xx answer with an empty body is still a success and arrives as a null result.
        if (errorOccurred != null) {
            handler.onError(errorOccurred);
        } else {
            handler.onSuccess(result, responseHeaders);
        }
    }

    public interface Handler<T> {
        void onSuccess(T result, Headers headers);

        void onError(Exception exception);
    }
}
