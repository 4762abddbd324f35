/*
 * Lets the user pay for a booking either from the agent's account balance or through an online
 * payment portal opened in a Chrome custom tab. onCreate starts binding to Chrome and shows a
 * progress layout, then fetches the logged-in agent; only when that succeeds does it swap in the
 * payment layout, show the booking summary and wire up both payment options. The account option
 * asks for confirmation, posts a credit payment and then opens BookingDetailsActivity. The portal
 * option first generates an invoice, then requests a token from the payment API and launches a
 * portal URL built from that token. While a request or dialog is open both options are disabled,
 * and each error or cancel path enables them again.
 */
package com.ixdadex.busapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.ixdadex.busapp.rest.models.AgentRep;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.CreditPaymentInfoRep;
import com.ixdadex.busapp.rest.models.InvoiceRep;
import com.ixdadex.busapp.rest.models.PaymentInfoRep;
import com.ixdadex.busapp.rest.models.PaymentType;
import com.ixdadex.busapp.rest.models.TokenGenerateRep;
import com.ixdadex.busapp.rest.models.TokenRep;
import com.ixdadex.busapp.tasks.AuthHttpCallAsyncTask;
import com.ixdadex.busapp.tasks.HttpCallAsyncTask;
import com.ixdadex.busapp.utilities.FontCache;
import com.ixdadex.busapp.utilities.MyanmarFontConverter;
import com.ixdadex.busapp.widgets.AlertDialogHelper;
import com.ixdadex.busapp.widgets.CustomFontTextView;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.Headers;

import retrofit2.Call;

public class PaymentMethodActivity extends BaseLocaleAppCompactActivity {

    public  static final String INTENT_KEY_SEAT_NUMBERS = "INTENT_KEY_SEAT_NUMBERS";
    public  static final String INTENT_KEY_BOOKING_ID = "BOOKING_ID";
    public  static final String INTENT_KEY_BOOKING_AMOUNT = "BOOKING_AMOUNT";

    /**
     * Package name passed to bindCustomTabsService, so only this browser's custom tab service is
     * bound.
     */
    private static final String CUSTOM_TAB_PACKAGE_NAME = "com.android.chrome";
    /**
     * Set when the service connects and cleared on disconnect and in onDestroy.
     */
    private CustomTabsClient mClient;
    /**
     * Session handed to the custom tab builder; it is still null if Chrome has not connected by
     * the time the portal opens.
     */
    private CustomTabsSession mCustomTabsSession;
    /**
     * Kept so onDestroy can unbind exactly the connection created in warmUpChromeCustomTab.
     */
    private CustomTabsServiceConnection mCustomTabsServiceConnection;
    /**
     * A field rather than a local because the pay-later listener, created before this is assigned,
     * also toggles it. It stays null until the agent request succeeds.
     */
    private CustomFontTextView cbPayTextView = null;

    /**
     * Binding with Chrome app, if available.
     * */
    private void warmUpChromeCustomTab() {
        // The connection is stored in the field inside the call itself. On connect, warmup(0L)
        // asks the browser to preload, and a session with no callback is opened for the later
        // launch.
        CustomTabsClient.bindCustomTabsService(this, CUSTOM_TAB_PACKAGE_NAME, mCustomTabsServiceConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
                mClient = customTabsClient;
                mClient.warmup(0L);
                mCustomTabsSession = mClient.newSession(null);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the client is cleared here; the session reference is kept until onDestroy.
                mClient = null;
            }
        });


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A progress layout is shown first because the real layout is only set once the agent
        // request below returns.
        setContentView(R.layout.activity_progress);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Warm up chrome custom tab.
        warmUpChromeCustomTab();

        final String bookingId = getIntent().getStringExtra(INTENT_KEY_BOOKING_ID);
        // Seat numbers are used only in the summary text, where the list prints through
        // ArrayList.toString, e.g. [A1, A2].
        final ArrayList<String> seatNumbers = getIntent().getStringArrayListExtra(INTENT_KEY_SEAT_NUMBERS);


        MainApplication mainApplication = (MainApplication)getApplication();
        // The agent id comes from the last logged-in user; that agent's balances decide the amount
        // offered by the pay-from-account option.
        Call<AgentRep> agentApiCall = mainApplication.getRestApi().getAgentByID(mainApplication.getLastLoggedInUserInfo().getId());
        AuthHttpCallAsyncTask<AgentRep> task = new AuthHttpCallAsyncTask<AgentRep>(this, mainApplication, agentApiCall);

        task.setHandler(new AuthHttpCallAsyncTask.Handler<AgentRep>() {
            @Override
            public void onSuccess(AgentRep rep) {
                // Setting a new content view replaces the progress layout, so the toolbar is
                // looked up and installed again.
                setContentView(R.layout.activity_payment_method);

                Toolbar myToolbar = (Toolbar) findViewById(R.id.app_bar);
                myToolbar.setSubtitle(Html.fromHtml("<small>" + getString(R.string.app_name) + "</small>"));
                setSupportActionBar(myToolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                displayBookingSummary(seatNumbers);

                final CustomFontTextView payLaterTextView = (CustomFontTextView) findViewById(R.id.paylater);

                // Spendable balance is deposit plus credit limit minus used amount, e.g. 50000 +
                // 100000 - 30000 = 120000. The ###,### pattern prints it with no fraction and
                // grouped, as 120,000, using the default locale's separator.
                final double available = rep.depositAmount.amount + rep.creditLimit.amount - rep.usedAmount.amount;
                final DecimalFormat formatter = new DecimalFormat("###,###");

                payLaterTextView.setText(getString(R.string.label_pay_from_account, formatter.format(available)));

                payLaterTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both options are disabled first, so a second tap cannot start a parallel
                        // payment while the dialog or request is open.
                        payLaterTextView.setEnabled(false);
                        cbPayTextView.setEnabled(false);

                        AlertDialog.Builder builder = new AlertDialog.Builder(PaymentMethodActivity.this);

                        View confirmPayLaterView = getLayoutInflater().inflate(R.layout.dialog_confirm_pay_later, null);
                        ((CustomFontTextView) confirmPayLaterView.findViewById(R.id.message)).setText(getString(R.string.label_confirm_pay_from_account, formatter.format(available)));
                        builder.setTitle("Confirm Payment.")
                                .setView(confirmPayLaterView)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        // The request carries only the booking id; the available
                                        // amount shown in the dialog is not sent.
                                        CreditPaymentInfoRep rep = new CreditPaymentInfoRep();
                                        rep.bookingId = bookingId;

                                        MainApplication mainApplication = (MainApplication)getApplication();
                                        Call<CreditPaymentInfoRep> creditPaymentApi = mainApplication.getRestApi().assignCreditPayment(rep);

                                        final ProgressDialog progressDialog = ProgressDialog.show(PaymentMethodActivity.this, "Payment", "Making pay later payment. Please wait...");

                                        AuthHttpCallAsyncTask<CreditPaymentInfoRep> task = new AuthHttpCallAsyncTask<CreditPaymentInfoRep>(PaymentMethodActivity.this, mainApplication, creditPaymentApi);
                                        task.setHandler(new AuthHttpCallAsyncTask.Handler<CreditPaymentInfoRep>() {
                                            @Override
                                            public void onSuccess(CreditPaymentInfoRep rep) {
                                                // On success both options stay disabled and this
                                                // activity is not finished. BookingDetailsActivity
                                                // is opened with extras asking it to show the
                                                // confirmation and a go-to-main-page button.
                                                progressDialog.dismiss();
                                                Intent intent = new Intent(PaymentMethodActivity.this, BookingDetailsActivity.class);
                                                intent.putExtra(INTENT_KEY_BOOKING_ID, bookingId);
                                                intent.putExtra("INTENT_KEY_SHOW_CONFIRMATION", true);
                                                intent.putExtra("INTENT_KEY_SHOW_GO_MAIN_PAGE_BTN", true);
                                                startActivity(intent);
                                            }

                                            @Override
                                            public void onError(Exception e) {
                                                progressDialog.dismiss();

                                                AlertDialogHelper.showErrorDialog(PaymentMethodActivity.this, "Pay By Deposit Error", e.getMessage());
                                                // The error text also replaces the balance label on
                                                // the pay-later option until the screen is rebuilt.
                                                payLaterTextView.setText(e.getMessage());
                                                payLaterTextView.setEnabled(true);
                                                cbPayTextView.setEnabled(true);
                                            }
                                        });

                                        task.execute();
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    // Cancelling re-enables both options. Because the dialog is
                                    // not cancelable, this button and yes are the only ways to
                                    // close it.
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        payLaterTextView.setEnabled(true);
                                        cbPayTextView.setEnabled(true);
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    }
                });

                // Assigned only here, after the pay-later listener has been created; that listener
                // can only run on a tap, by which time this field is set.
                cbPayTextView = (CustomFontTextView) findViewById(R.id.debit2);
                cbPayTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        payLaterTextView.setEnabled(false);
                        cbPayTextView.setEnabled(false);

                        // The invoice request holds a list of booking ids, here just this booking,
                        // with the payment type fixed to CB_DD.
                        InvoiceRep invoiceRep = new InvoiceRep();
                        invoiceRep.bookingIdList = new ArrayList<String>();
                        invoiceRep.bookingIdList.add(bookingId);
                        invoiceRep.paymentInfoRep = new PaymentInfoRep();
                        invoiceRep.paymentInfoRep.paymentType = PaymentType.CB_DD;
                        final ProgressDialog cbPayProgressDialog = ProgressDialog.show(PaymentMethodActivity.this, "Payment", "Initializing payment. Please wait...");

                        MainApplication mainApplication = (MainApplication)getApplication();
                        Call<InvoiceRep> invoiceRepCall = mainApplication.getRestApi().generateInvoice(invoiceRep);
                        AuthHttpCallAsyncTask<InvoiceRep> task = new AuthHttpCallAsyncTask<InvoiceRep>(PaymentMethodActivity.this, mainApplication, invoiceRepCall);
                        task.setHandler(new AuthHttpCallAsyncTask.Handler<InvoiceRep>() {
                            @Override
                            public void onSuccess(InvoiceRep rep) {
                                // The same progress dialog stays open across both requests; only
                                // its message changes between them.
                                cbPayProgressDialog.setMessage("Connecting the payment portal...");
                                final MainApplication mainApplication = (MainApplication) getApplication();
                                // The generated invoice is stored on the application object before
                                // the token request starts, and it stays stored even if that
                                // request fails.
                                mainApplication.setCurrentInvoice(rep);
                                TokenGenerateRep tokenGenerateRep = new TokenGenerateRep();
                                tokenGenerateRep.setAccessToken(mainApplication.getAccessToken());
                                // new BigDecimal(double) keeps the exact binary value: whole
                                // amounts such as 15000 stay 15000, but a fraction such as 0.1
                                // becomes 0.1000000000000000055511151231257827....
                                tokenGenerateRep.setAmount(new BigDecimal(rep.totalNetAmount.amount));
                                tokenGenerateRep.setInvoiceId(rep.invoiceId);
                                tokenGenerateRep.setInvoiceNumber(rep.invoiceRefNumber);
                                // When the invoice has payment info, its merchant key, merchant id
                                // and payment URL are copied. Otherwise fixed merchant strings are
                                // set and the payment URL is left unset.
                                if(rep.paymentInfoRep != null) {
                                    tokenGenerateRep.setMerchantKey(rep.paymentInfoRep.merchantKey);
                                    tokenGenerateRep.setMerchantId(rep.paymentInfoRep.merchantId);
                                    tokenGenerateRep.setPaymentUrl(rep.paymentInfoRep.paymentUrl);
                                }else {
                                    tokenGenerateRep.setMerchantId("MERCHANT_ID_PLACEHOLDER");
                                    tokenGenerateRep.setMerchantKey("MERCHANT_KEY_PLACEHOLDER");
                                }
                                tokenGenerateRep.setOperatorId(mainApplication.getOperatorId());
                                tokenGenerateRep.setPaymentType(PaymentType.CB_DD.toString());
                                tokenGenerateRep.setBookingId(bookingId);
                                tokenGenerateRep.setInvoiceType(rep.invoiceType.toString());

                                // The token request goes to the payment API rather than the REST
                                // API and runs in the plain HttpCallAsyncTask. The access token
                                // set above travels in the request body instead.
                                Call<TokenRep> callTokenGeneration = mainApplication.getPaymentApi().generateToken(tokenGenerateRep);
                                HttpCallAsyncTask<TokenRep> cbPaytask = new HttpCallAsyncTask<TokenRep>(PaymentMethodActivity.this, callTokenGeneration);
                                cbPaytask.setHandler(new HttpCallAsyncTask.Handler<TokenRep>() {
                                    @Override
                                    public void onSuccess(TokenRep data, Headers headers) {
                                        cbPayProgressDialog.dismiss();

                                        // The endpoint is joined as-is, so it must end with a
                                        // path separator, and the token is not encoded, e.g.
                                        // ".../pay/" + "reviewbooking?token=abc".
                                        String portalUrl = mainApplication.getPaymentEndPoint() + "reviewbooking?token=" + data.getToken();

                                            // mCustomTabsSession is null if Chrome never
                                            // connected; the builder accepts a null session and
                                            // the tab still opens, just without the warmed-up
                                            // connection.
                                            CustomTabsIntent intent = new CustomTabsIntent.Builder(mCustomTabsSession)
                                                .setToolbarColor(ContextCompat.getColor(PaymentMethodActivity.this, R.color.app_color_primary))
                                                .setShowTitle(false)
                                                .build();
                                        // This activity stays in the back stack under the tab,
                                        // with both options still disabled.
                                        intent.launchUrl(PaymentMethodActivity.this, Uri.parse(portalUrl));

                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        // A token failure closes the progress dialog, shows the
                                        // error and re-enables both options so the user can retry
                                        // from the invoice step.
                                        cbPayProgressDialog.dismiss();
                                        e.printStackTrace();

                                        AlertDialogHelper.showErrorDialog(PaymentMethodActivity.this, "Payment Error", e.getMessage());
                                        payLaterTextView.setEnabled(true);
                                        cbPayTextView.setEnabled(true);
                                    }
                                });

                                cbPaytask.execute();
                            }

                            @Override
                            public void onError(Exception e) {
                                // An invoice failure is handled the same way: the progress dialog
                                // closes, the error is shown and both options are enabled again.
                                cbPayProgressDialog.dismiss();
                                AlertDialogHelper.showErrorDialog(PaymentMethodActivity.this, "Payment Error", e.getMessage());
                                payLaterTextView.setEnabled(true);
                                cbPayTextView.setEnabled(true);
                            }
                        });
                        task.execute();
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                // If the agent lookup fails, the screen is replaced by a message layout, so
                // neither payment option is ever shown.
                setContentView(R.layout.activity_message);
                Toolbar myToolbar = (Toolbar) findViewById(R.id.app_bar);
                setSupportActionBar(myToolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                TextView labelTextView = (TextView)findViewById(R.id.messageTextView);
                // The handler may be called with a null exception, so a fixed message is used in
                // that case.
                if(e != null) {
                    labelTextView.setText(e.getMessage());
                }else {
                    labelTextView.setText("Null exception");
                }
            }
        });

        task.execute();
    }


    /**
     * Builds a four-line summary from the booking stored on the application: route, departure date
     * and time, traveller with seats, and total. Route names follow the app's Myanmar language
     * setting, and both formatters use English so month and AM/PM names do not change with the
     * locale.
     */
    private void displayBookingSummary(ArrayList<String> seatNumbers) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd", Locale.ENGLISH);
        DateFormat dateFormat = new SimpleDateFormat("h:mm a", Locale.ENGLISH);

        TextView summaryTextView = (TextView)findViewById(R.id.bookingSummaryTextView);
        MainApplication mainApplication = (MainApplication)getApplication();
        BookingInfoRep bookingInfoRep = mainApplication.getCurrentBooking();

        final boolean isMyanmarLanguageEnabled = mainApplication.isSetMyanmarLanguage();

        // In Myanmar mode the Myanmar name is passed through getCorrectedMyanmarEncoding;
        // otherwise the English name is used as-is.
        String source = isMyanmarLanguageEnabled ? mainApplication.getCorrectedMyanmarEncoding(bookingInfoRep.subRouteRep.source.nameMM) : bookingInfoRep.subRouteRep.source.nameEN;
        String destination = isMyanmarLanguageEnabled ? mainApplication.getCorrectedMyanmarEncoding(bookingInfoRep.subRouteRep.destination.nameMM) : bookingInfoRep.subRouteRep.destination.nameEN;

        String date = simpleDateFormat.format(bookingInfoRep.tripRep.scheduleRep.subRouteDepartureDateTime);
        String time = dateFormat.format(bookingInfoRep.tripRep.scheduleRep.subRouteDepartureDateTime);
        // The cast drops any fraction, e.g. 15000.75 shows as 15000 MMK.
        String totalAmount = ((int)bookingInfoRep.totalAmount.amount) + " MMK";

        String label1 = source + "-" + destination;
        String label2 = date + ", " + time;
        // The traveller name is always run through MyanmarFontConverter, whatever the language
        // setting.
        String label3 = "Traveller: " + MyanmarFontConverter.toMyanmarUnicode(bookingInfoRep.primaryTraveller.name) + " | Seat Numbers: " + seatNumbers;
        String label4 = "Total: " + totalAmount;
        summaryTextView.setText(label1 + "\n" + label2 + "\n" + label3 + "\n" + label4);
        // The Myanmar typeface is applied to the whole text view, English labels included.
        summaryTextView.setTypeface(FontCache.getMyanmarTypeface(this, Typeface.NORMAL));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_common, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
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
     * so it only closes the dialog.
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

    @Override
    protected void onDestroy() {
        // If warmUpChromeCustomTab never created a connection, there is nothing to unbind.
        if (mCustomTabsServiceConnection == null) {
            return;
        }
        // Releases the binding made in warmUpChromeCustomTab and drops the client and session
        // references.
        unbindService(mCustomTabsServiceConnection);
        mClient = null;
        mCustomTabsSession = null;
        super.onDestroy();
    }
}
