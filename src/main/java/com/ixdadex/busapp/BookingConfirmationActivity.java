/*
 * Loads one booking by the id in the launching intent, shows its reference, status, traveller,
 * route and times, and caches it in MainApplication as the current booking. The fetch goes through
 * AuthHttpCallAsyncTask. On success the handler fills the views and then stores the booking; on
 * failure it shows an error dialog. The options menu adds a settings item, which is consumed
 * without doing anything.
 */
package com.ixdadex.busapp;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.tasks.AuthHttpCallAsyncTask;
import com.ixdadex.busapp.widgets.AlertDialogHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import retrofit2.Call;

public class BookingConfirmationActivity extends BaseLocaleAppCompactActivity {

    public static final String INTENT_KEY_BOOKING_ID = "BOOKING_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_confirmation);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing extra gives null, and that null is passed as is to getBookingById.
        String bookingId = getIntent().getStringExtra(INTENT_KEY_BOOKING_ID);

        final MainApplication mainApplication = (MainApplication) getApplication();
        Call<BookingInfoRep> call = mainApplication.getRestApi().getBookingById(bookingId);

        // The task reports back through the handler set on the next line, so setHandler has to be
        // called before execute.
        AuthHttpCallAsyncTask<BookingInfoRep> task = new AuthHttpCallAsyncTask<BookingInfoRep>(this, mainApplication, call);
        task.setHandler(new AuthHttpCallAsyncTask.Handler<BookingInfoRep>() {
            @Override
            public void onSuccess(BookingInfoRep bookingInfoRep) {
                populateBookingView(bookingInfoRep);
                // The stored booking is the one BookingDetailsActivity reads as the application's
                // current booking.
                mainApplication.setCurrentBooking(bookingInfoRep);
            }

            @Override
            public void onError(Exception e) {
                AlertDialogHelper.showErrorDialog(BookingConfirmationActivity.this, "Booking Confirmation", e.getMessage());
            }
        });
        task.execute();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_booking_confirmation, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void populateBookingView(BookingInfoRep bookingInfoRep) {
        // No locale is passed, so this uses the default locale that the base class sets from the
        // preferred locale. In English, a departure at 14:05 on the third of March prints as "Mar
        // 03, 2:05 PM".
        DateFormat formatter = new SimpleDateFormat("MMM dd, h:mm a");
        ((TextView) findViewById(R.id.bookingRefNumber)).setText(bookingInfoRep.bookingReferenceNumber);
        ((TextView) findViewById(R.id.bookingStatus)).setText(bookingInfoRep.bookingStatus + "");
        ((TextView) findViewById(R.id.traveller)).setText(bookingInfoRep.primaryTraveller.name);
        ((TextView) findViewById(R.id.bookingRoute)).setText(bookingInfoRep.tripRep.routeRep.routeNameEN);



        ((TextView) findViewById(R.id.departureTime)).setText(formatter.format(bookingInfoRep.tripRep.scheduleRep.departureDateTime.getTime()));
        ((TextView) findViewById(R.id.arrivalTime)).setText(formatter.format(bookingInfoRep.tripRep.scheduleRep.arrivalDateTime.getTime()));
    }


}
