/*
 * Shows a payment screen for one invoice and, when its submit button is tapped, sends a pay-now
 * confirmation to the REST API. The invoice and transaction ids are read from the launching intent
 * in onCreate and captured by the click listener, so each tap builds a fresh PaymentInfoRep from
 * the same values. The request runs through AuthHttpCallAsyncTask, whose handler reports the
 * returned payment id or the error message in a toast. The up button and the back key both lead to
 * one confirmation dialog that finishes the activity only when the user answers yes.
 */
package com.ixdadex.busapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.ixdadex.busapp.rest.models.PaymentInfoRep;
import com.ixdadex.busapp.rest.models.PaymentInfoType;
import com.ixdadex.busapp.rest.models.PaymentType;
import com.ixdadex.busapp.tasks.AuthHttpCallAsyncTask;

import retrofit2.Call;

public class PaymentInfoActivity extends BaseLocaleAppCompactActivity {

    public  static final String INTENT_KEY_INVOICE_ID   = "INVOICE_ID";
    public  static final String INTENT_KEY_BOOKING_ID       = "BOOKING_ID";
    public  static final String INTENT_KEY_PAYMENT_TRANSACTION_ID       = "INTENT_KEY_PAYMENT_TRANSACTION_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_info);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.app_bar);
        myToolbar.setSubtitle(Html.fromHtml("<small>" + getString(R.string.app_name) + "</small>"));
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // getStringExtra returns null for an absent key, and nothing here checks for that before
        // the values are copied into the request.
        final String invoiceId = getIntent().getStringExtra(INTENT_KEY_INVOICE_ID);
        final String paymentTransactionId = getIntent().getStringExtra(INTENT_KEY_PAYMENT_TRANSACTION_ID);

        Button submitPayment = (Button) findViewById(R.id.submitPayment);
        submitPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The invoice id is shown before the request starts, so this toast appears even
                // when the call later fails.
                Toast.makeText(PaymentInfoActivity.this, "Invoice ID : " + invoiceId, Toast.LENGTH_LONG).show();
                PaymentInfoRep paymentInfoRep = new PaymentInfoRep();
                paymentInfoRep.invoiceId = invoiceId;
                paymentInfoRep.transactionId = paymentTransactionId;
                // Payment type and info type are fixed, so this screen only ever confirms a CB_DD
                // pay-now payment.
                paymentInfoRep.paymentType = PaymentType.CB_DD;
                paymentInfoRep.paymentInfoType = PaymentInfoType.PAY_NOW;

                final MainApplication mainApplication = (MainApplication)getApplication();
                Call<PaymentInfoRep> confirmPaymentCall = mainApplication.getRestApi().confirmPayment(paymentInfoRep);
                // The task gets this activity as its context and the prepared Call; the handler is
                // attached before execute so it is in place when the call completes.
                AuthHttpCallAsyncTask<PaymentInfoRep> confirmPaymentTask = new AuthHttpCallAsyncTask<PaymentInfoRep>(PaymentInfoActivity.this, mainApplication, confirmPaymentCall);

                confirmPaymentTask.setHandler(new AuthHttpCallAsyncTask.Handler<PaymentInfoRep>() {
                    @Override
                    public void onSuccess(PaymentInfoRep rep) {
                        // The reply's paymentInfoId is shown as the confirmation reference; the
                        // activity stays open afterwards.
                        Toast.makeText(PaymentInfoActivity.this, "Your booking is confirmed. Payment ID : " + rep.paymentInfoId, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(Exception e) {
                        Toast.makeText(PaymentInfoActivity.this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });

                confirmPaymentTask.execute();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_payment_info, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_settings:
                // The settings item is consumed without any action.
                return true;

            case android.R.id.home:
                // Ask for confirmation before leaving this flow.
                confirmDismissCurrentSelection();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onBackPressed() {
        confirmDismissCurrentSelection();
    }

    /**
     * Shared by the up button and the back key. Yes finishes the activity; no has a null listener,
     * so it only closes the dialog and the user stays on this screen.
     */
    private void confirmDismissCurrentSelection() {
        new AlertDialog.Builder(this)
                .setTitle("Dismiss the current selection?")
                .setMessage("Your current selection will be dismissed.")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }
}
