/*
 * Opens the web payment selection page for a booking attempt in a Chrome Custom Tab. onCreate
 * binds to the Chrome custom tabs service. Once it connects, the connection callback warms the
 * browser up, starts a session and launches the page built from the attempt id and integrity hash
 * in the intent extras. Back and the toolbar up button both go through a confirmation dialog
 * before the activity finishes, and onDestroy unbinds the service.
 */
package com.ixdadex.busapp;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.ixdadex.busapp.widgets.CustomFontTextView;

public class DirectSalesPaymentMethodActivity extends BaseLocaleAppCompactActivity {

    /**
     * Extra keys the caller fills with the booking attempt id and its integrity hash, which become
     * the path and the query of the payment page URL.
     */
    public static final String INTENT_KEY_BOOKING_ATTEMPT_ID = "BOOKING_ATTEMPT_ID";
    public static final String INTENT_KEY_BOOKING_ATTEMPT_INTEGRITY_HASH = "INTENT_KEY_BOOKING_INTEGRITY_HASH";

    private CustomFontTextView cbPayTextView = null;

    /**
     * Only this browser package is bound, and the tab opens only after its service connects.
     */
    private static final String CUSTOM_TAB_PACKAGE_NAME = "com.android.chrome";
    private CustomTabsSession mCustomTabsSession;
    private CustomTabsClient mClient;
    private CustomTabsServiceConnection mCustomTabsServiceConnection;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_progress);

        // activity UI elements
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        mCustomTabsServiceConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                mClient = client;

                //Pre-warming
                mClient.warmup(0L);

                //Initialize a session as soon as possible.
                mCustomTabsSession = mClient.newSession(null);

                // A missing id extra falls back to 0; e.g. id 42 with hash h gives the endpoint
                // followed by paymentselection/42?integrity=h.
                Long bookingAttemptId = getIntent().getLongExtra(INTENT_KEY_BOOKING_ATTEMPT_ID, 0);
                String bookingIntegrity = getIntent().getStringExtra(INTENT_KEY_BOOKING_ATTEMPT_INTEGRITY_HASH);

                String url = getString(R.string.operator_wrapper_web_end_point) + "paymentselection/" + bookingAttemptId +
                        "?integrity=" + bookingIntegrity;

                // The tab uses the app's primary colour for its toolbar and hides the page title.
                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(mCustomTabsSession)
                        .setToolbarColor(ContextCompat.getColor(DirectSalesPaymentMethodActivity.this, R.color.app_color_primary))
                        .setShowTitle(false)
                        .build();
                customTabsIntent.launchUrl(DirectSalesPaymentMethodActivity.this, Uri.parse(url));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mClient = null;
            }
        };
        CustomTabsClient.bindCustomTabsService(DirectSalesPaymentMethodActivity.this, CUSTOM_TAB_PACKAGE_NAME, mCustomTabsServiceConnection);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_common, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up goes through the same confirmation as Back instead of leaving straight away.
        if (id == android.R.id.home) {
            confirmDismissCurrentSelection();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // executes on back button pressed
        confirmDismissCurrentSelection();
    }


    /**
     * Asks before leaving; only the positive button finishes the activity, and the negative button
     * just closes the dialog.
     */
    private void confirmDismissCurrentSelection() {
        new AlertDialog.Builder(DirectSalesPaymentMethodActivity.this)
                .setTitle("Dismiss the current selection?")
                .setMessage("Your current selection will be dismissed.")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    @Override
    protected void onDestroy() {
        if (mCustomTabsServiceConnection == null) return;

        // Unbinding releases the service connection made in onCreate, and the client and session
        // references are cleared with it.
        unbindService(mCustomTabsServiceConnection);
        mClient = null;
        mCustomTabsSession = null;
        super.onDestroy();

    }
}
