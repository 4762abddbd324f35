/*
 * Signs an agent in and is the first screen shown. The sign-in button checks the fields locally,
 * then sends the username, password and installation id through HttpCallAsyncTask and waits for
 * one of two callbacks. On success with a token, it stores the token and the user, opens
 * MainActivity and closes itself. On failure it chooses a message from the exception type. A
 * second button opens the PIN sign-in flow for direct sales.
 */
package com.ixdadex.busapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdadex.busapp.dtos.User;
import com.ixdadex.busapp.rest.models.AuthenticationTokenRep;
import com.ixdadex.busapp.rest.models.CredentialsRep;
import com.ixdadex.busapp.tasks.AuthException;
import com.ixdadex.busapp.tasks.ClientError;
import com.ixdadex.busapp.tasks.HttpCallAsyncTask;

import java.io.IOException;

import okhttp3.Headers;

import retrofit2.Call;

/**
 * Agent sign-in and the launcher. A successful sign-in keeps the token and the credentials
 * (AuthHttpCallAsyncTask signs in again with them when the token expires) and opens MainActivity.
 */
public class LoginActivity extends BaseLocaleAppCompactActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        final MainApplication mainApplication = (MainApplication) getApplication();
        final EditText usernameEditText = (EditText) findViewById(R.id.username_edit_text);
        final EditText passwordEditText = (EditText) findViewById(R.id.password_edit_text);
        final TextView statusMessageTextView = (TextView) findViewById(R.id.login_status_message);
        final Button loginButton = (Button) findViewById(R.id.login_button);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The username is trimmed but the password is not, so spaces in a password are
                // sent as typed. A username of only spaces becomes empty and fails the check
                // below.
                final String username = usernameEditText.getText().toString().trim();
                final String password = passwordEditText.getText().toString();
                if (username.isEmpty() || password.isEmpty()) {
                    statusMessageTextView.setText(R.string.login_error_missing_credentials);
                    statusMessageTextView.setVisibility(View.VISIBLE);
                    return;
                }

                // Disabled while the request runs so it cannot be sent twice; both callbacks
                // enable it again.
                loginButton.setEnabled(false);
                statusMessageTextView.setText(R.string.login_status_signing_in);
                statusMessageTextView.setVisibility(View.VISIBLE);

                CredentialsRep credentials = new CredentialsRep();
                credentials.username = username;
                credentials.password = password;
                // MainApplication makes this id once and keeps it, so every sign-in from this
                // installation sends the same value.
                credentials.appId = mainApplication.getInstallationID();

                Call<AuthenticationTokenRep> call = mainApplication.getRestApi().authenticate(credentials);
                // A new call and task are built on each click because a Retrofit Call and an
                // AsyncTask can each run only once.
                HttpCallAsyncTask<AuthenticationTokenRep> task = new HttpCallAsyncTask<>(LoginActivity.this, call);
                task.setHandler(new HttpCallAsyncTask.Handler<AuthenticationTokenRep>() {
                    @Override
                    public void onSuccess(AuthenticationTokenRep authenticationTokenRep, Headers headers) {
                        loginButton.setEnabled(true);
                        // A successful response can still carry authenticated false.
                        if (authenticationTokenRep != null && authenticationTokenRep.authenticated
                                && authenticationTokenRep.authenticationToken != null) {
                            mainApplication.setAccessToken(authenticationTokenRep.authenticationToken);
                            // The user id and location id come from response headers, and
                            // Headers.get returns null when a header is absent, so either may be
                            // stored as null. The password stored is the one typed, which the
                            // token refresh sends again later.
                            mainApplication.setLastLoggedInUserInfo(new User(headers.get("Userid"),
                                    username, password, headers.get("Locationid")));

                            startActivity(new Intent(LoginActivity.this, MainActivity.class));
                            // Finishing removes this screen from the back stack, so Back from
                            // MainActivity does not return to the sign-in form.
                            finish();
                        } else {
                            statusMessageTextView.setText(R.string.login_error_wrong_credentials);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        loginButton.setEnabled(true);
                        // The first matching branch wins. An exception that matches more than one
                        // type gets the earlier message.
                        if (e instanceof AuthException) {
                            statusMessageTextView.setText(R.string.login_error_wrong_credentials);
                        } else if (e instanceof ClientError) {
                            String errorMessage = ((ClientError) e).getErrorMessage();
                            // A client error with no message, or an empty one, is shown as wrong
                            // credentials, as an AuthException is.
                            if (errorMessage == null || errorMessage.isEmpty()) {
                                statusMessageTextView.setText(R.string.login_error_wrong_credentials);
                            } else {
                                statusMessageTextView.setText(errorMessage);
                            }
                        } else if (e instanceof IOException) {
                            statusMessageTextView.setText(R.string.login_error_no_connection);
                        } else if (e.getMessage() == null) {
                            statusMessageTextView.setText(R.string.login_error_failed);
                        } else {
                            statusMessageTextView.setText(e.getMessage());
                        }
                    }
                });
                task.execute();
            }
        });

        findViewById(R.id.pin_sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The PIN flow opens on top of this screen and leaves it in place, so Back from
                // that flow returns here.
                startActivity(new Intent(LoginActivity.this, DirectSalesPinRequestActivity.class));
            }
        });
    }
}
