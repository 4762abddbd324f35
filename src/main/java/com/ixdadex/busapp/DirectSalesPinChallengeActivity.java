/*
 * Second step of the direct-sales email sign-in: the user enters the PIN that was emailed, and it
 * is posted to the operator API together with the email and the PIN hash received when the PIN was
 * requested. A positive response stores the auth token and email on MainApplication and moves to
 * the direct-sales main screen. The email and hash survive recreation through onSaveInstanceState,
 * which writes them under the same keys used for the intent extras.
 */
package com.ixdadex.busapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixdadex.busapp.rest.models.AuthenticationTokenRep;
import com.ixdadex.busapp.rest.models.PinChallengeRep;
import com.ixdadex.busapp.tasks.HttpCallAsyncTask;

import okhttp3.Headers;

import retrofit2.Call;

public class DirectSalesPinChallengeActivity extends BaseLocaleAppCompactActivity {

    /**
     * Used both as intent extra names and as saved-state keys.
     */
    public static final String INTENT_KEY_EMAIL = "INTENT_KEY_EMAIL";
    public static final String INTENT_KEY_PIN_HASH = "INTENT_KEY_PIN_HASH";
    private String email = null;
    private String pinHash = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_direct_sales_pin_challenge);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        Intent intent = null;

        // A recreated activity reads its values from the saved bundle and a fresh one from the
        // launching intent; both were written under the same keys.
        if (savedInstanceState != null) {
            email = savedInstanceState.getString(INTENT_KEY_EMAIL);
            pinHash = savedInstanceState.getString(INTENT_KEY_PIN_HASH);
        } else {
            intent = getIntent();
            email = intent.getStringExtra(INTENT_KEY_EMAIL);
            pinHash = intent.getStringExtra(INTENT_KEY_PIN_HASH);
        }

        final MainApplication mainApplication = (MainApplication) getApplication();
        final EditText pinEditText = (EditText) findViewById(R.id.pin_edit_text);

        Button submitButton = (Button) findViewById(R.id.submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String pin = pinEditText.getText().toString().trim();
                // A PIN made only of spaces trims to empty and is not sent.
                if(!pin.isEmpty()) {
                    final ProgressDialog ringProgressDialog = ProgressDialog.show(
                            DirectSalesPinChallengeActivity.this,
                            "Please wait", "Processing...");

                    // The challenge carries the email as an email contact, plus the typed PIN and
                    // the hash handed over by the request step.
                    PinChallengeRep pinChallengeRep = new PinChallengeRep();
                    pinChallengeRep.contactType = "email";
                    pinChallengeRep.contactDetail = email;
                    pinChallengeRep.pinNumber = pin;
                    pinChallengeRep.pinHash = pinHash;

                    Call<AuthenticationTokenRep> call = mainApplication.getSingleOperatorRestApi()
                            .postPinChallenge(pinChallengeRep);
                    HttpCallAsyncTask httpCallAsyncTask = new HttpCallAsyncTask<AuthenticationTokenRep>(
                            DirectSalesPinChallengeActivity.this, call);
                    httpCallAsyncTask.setHandler(new HttpCallAsyncTask.Handler<AuthenticationTokenRep>() {
                        @Override
                        public void onSuccess(AuthenticationTokenRep authenticationTokenRep, Headers headers) {
                            ringProgressDialog.dismiss();
                            // Only an authenticated response signs the user in; otherwise the
                            // screen stays open so the PIN can be typed again.
                            if (authenticationTokenRep.authenticated) {
                                Toast.makeText(DirectSalesPinChallengeActivity.this, "Successfully authenticated.", Toast.LENGTH_LONG).show();

                                // save auth token and also the email
                                mainApplication.setDirectSalesAuthToken(authenticationTokenRep.authenticationToken);
                                mainApplication.setDirectSalesUserEmail(email);

                                // Finishing before starting the main screen keeps this screen off
                                // the back stack.
                                finish();

                                Intent intent = new Intent(DirectSalesPinChallengeActivity.this, DirectSalesMainActivity.class);
                                startActivity(intent);

                            } else {
                                Toast.makeText(DirectSalesPinChallengeActivity.this, "PIN success: false", Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onError(Exception ex) {
                            // Errors leave the entered PIN in place and only report the message.
                            ringProgressDialog.dismiss();
                            Toast.makeText(DirectSalesPinChallengeActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                    httpCallAsyncTask.execute();

                    ringProgressDialog.show();
                } else {
                    Toast.makeText(DirectSalesPinChallengeActivity.this, "Invalid email", Toast.LENGTH_LONG).show();
                }
            }
        });

    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Persists the two values read in onCreate, so a recreated screen can still submit the
        // challenge.
        savedInstanceState.putString(INTENT_KEY_EMAIL, email);
        savedInstanceState.putString(INTENT_KEY_PIN_HASH, pinHash);
    }
}
