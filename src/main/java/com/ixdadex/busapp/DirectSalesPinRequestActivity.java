/*
 * First step of the direct-sales email sign-in: checks the typed address against Android's email
 * pattern and posts a PIN request for it. On success it opens the PIN challenge screen with the
 * email and the PIN hash from the response. Invalid input and request errors are reported as
 * toasts and leave the user on this screen.
 */
package com.ixdadex.busapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixdadex.busapp.rest.models.PinRequestRep;
import com.ixdadex.busapp.tasks.HttpCallAsyncTask;

import okhttp3.Headers;

import retrofit2.Call;

public class DirectSalesPinRequestActivity extends BaseLocaleAppCompactActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_direct_sales_pin_request);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        final MainApplication mainApplication = (MainApplication) getApplication();
        final EditText emailEditText = (EditText) findViewById(R.id.email_edit_text);

        Button submitButton = (Button) findViewById(R.id.submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String email = emailEditText.getText().toString();
                // Android's EMAIL_ADDRESS pattern rejects malformed input before any request is
                // made.
                if(Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    final ProgressDialog ringProgressDialog = ProgressDialog.show(
                            DirectSalesPinRequestActivity.this,
                            "Please wait", "Processing...");

                    // Only the contact type and address are filled; the response uses the same
                    // model and supplies pinHash.
                    PinRequestRep pinRequestRep = new PinRequestRep();
                    pinRequestRep.contactType = "email";
                    pinRequestRep.contactDetail = email;

                    Call<PinRequestRep> call = mainApplication.getSingleOperatorRestApi().postPinRequest(pinRequestRep);
                    HttpCallAsyncTask httpCallAsyncTask = new HttpCallAsyncTask<PinRequestRep>(
                            DirectSalesPinRequestActivity.this, call);
                    httpCallAsyncTask.setHandler(new HttpCallAsyncTask.Handler<PinRequestRep>() {
                        @Override
                        public void onSuccess(PinRequestRep pinRequestRep, Headers headers) {
                            ringProgressDialog.dismiss();
                            Toast.makeText(DirectSalesPinRequestActivity.this, "Verification PIN is now sent to your email.", Toast.LENGTH_LONG).show();

                            // The challenge screen needs both extras; this screen is not finished,
                            // so Back from the challenge returns here.
                            Intent intent = new Intent(DirectSalesPinRequestActivity.this, DirectSalesPinChallengeActivity.class);
                            intent.putExtra(DirectSalesPinChallengeActivity.INTENT_KEY_EMAIL, email);
                            intent.putExtra(DirectSalesPinChallengeActivity.INTENT_KEY_PIN_HASH, pinRequestRep.pinHash);
                            startActivity(intent);
                        }

                        @Override
                        public void onError(Exception ex) {
                            // The dialog is dismissed on both outcomes so the form can be used
                            // again.
                            ringProgressDialog.dismiss();
                            Toast.makeText(DirectSalesPinRequestActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                    httpCallAsyncTask.execute();

                    ringProgressDialog.show();
                } else {
                    Toast.makeText(DirectSalesPinRequestActivity.this, "Invalid email", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

}
