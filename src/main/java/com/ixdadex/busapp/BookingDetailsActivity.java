/*
 * Shows the application's cached current booking as a ticket: a QR code of its reference, plus
 * route, times, amounts, seats and bus number. It can also render that ticket to an image and hand
 * it to another app. onCreate reads the booking from MainApplication. If the booking is still
 * PROCESSING, a background refresh stores the newer booking and recreates the screen once the
 * status has changed. Only CONFIRMED bookings get the full layout through populateBookingView; any
 * other status swaps to a message layout. The print menu item runs takeScreenshot, which changes
 * which rows are visible, draws the wrapper, saves a PNG through saveBitmap and shares it through
 * a FileProvider URI.
 */
package com.ixdadex.busapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.ixdadex.busapp.helpers.BookingDetailsPrintHelper;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.BookingStatus;
import com.ixdadex.busapp.rest.models.TicketRep;
import com.ixdadex.busapp.tasks.AuthHttpCallAsyncTask;
import com.ixdadex.busapp.utilities.FontCache;
import com.ixdadex.busapp.utilities.MyanmarFontConverter;
import com.ixdadex.busapp.widgets.AlertDialogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.UUID;

import retrofit2.Call;

public class BookingDetailsActivity extends BaseLocaleAppCompactActivity {

    public static final String INTENT_KEY_BOOKING_ID = "BOOKING_ID";
    public static final String INTENT_KEY_SHOW_GO_MAIN_PAGE_BTN = "INTENT_KEY_SHOW_GO_MAIN_PAGE_BTN";
    /**
     * When this extra is true, the screen shows the confirmation message and the two navigation
     * buttons, and Up finishes the activity instead of acting as Back.
     */
    public static final String INTENT_KEY_SHOW_CONFIRMATION = "INTENT_KEY_SHOW_CONFIRMATION";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Any exception thrown while building the screen is printed and shown in an error dialog
        // titled "Booking Detail Error", and the activity stays open.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_booking_details);
            Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
            // Wrapping the app name in small tags makes the subtitle render at a reduced text
            // size.
            toolbar.setSubtitle(Html.fromHtml("<small>" + getString(R.string.app_name) + "</small>"));
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            boolean fromConfirmationPage = false;
            Intent intent = getIntent();
            fromConfirmationPage = intent.getBooleanExtra(INTENT_KEY_SHOW_CONFIRMATION, false);

            final MainApplication mainApplication = (MainApplication) getApplication();

            // The booking comes from the application cache, which earlier screens such as
            // BookingConfirmationActivity fill. It does not come from an intent extra.
            BookingInfoRep bookingInfoRep = mainApplication.getCurrentBooking();

            if (BookingStatus.PROCESSING == bookingInfoRep.bookingStatus) {
                Call<BookingInfoRep> call = mainApplication.getRestApi().getBookingById(bookingInfoRep.id);
                AuthHttpCallAsyncTask<BookingInfoRep> task = new AuthHttpCallAsyncTask<BookingInfoRep>(this, mainApplication, call);
                task.setHandler(new AuthHttpCallAsyncTask.Handler<BookingInfoRep>() {
                    @Override
                    public void onSuccess(BookingInfoRep bookingInfoRep) {
                        // The refreshed booking replaces the cached one. Once it has left
                        // PROCESSING, the screen is built again from it.
                        mainApplication.setCurrentBooking(bookingInfoRep);
                        if (bookingInfoRep.bookingStatus != BookingStatus.PROCESSING) {
                            recreate();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        AlertDialogHelper.showErrorDialog(BookingDetailsActivity.this, "Booking Detail Error", e.getMessage());
                    }
                });
                // The refresh runs in the background. Until it answers, the cached booking is
                // shown below.
                task.execute();
            }

            // These confirmation views belong to activity_booking_details. If the booking turns
            // out not to be CONFIRMED, the setContentView further down replaces them, and neither
            // the buttons nor the message show.
            if (fromConfirmationPage) {
                TextView tv = (TextView) findViewById(R.id.statusMessage);
                tv.setVisibility(View.VISIBLE);
                tv.setText("The booking is confirmed.");
                View goMainMenu = findViewById(R.id.go_main_menu);
                goMainMenu.setVisibility(View.VISIBLE);
                Button btn = (Button) findViewById(R.id.go_main_menu_btn);
                // Both buttons are drawn with the Myanmar typeface from FontCache.
                btn.setTypeface(FontCache.getMyanmarTypeface(this, Typeface.NORMAL));
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startMainActivity();
                    }
                });

                btn = (Button) findViewById(R.id.go_another_trip_btn);
                btn.setTypeface(FontCache.getMyanmarTypeface(this, Typeface.NORMAL));
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startTripSearchActivity();
                    }
                });
            }

            //show the details only for confirmed bookings, otherwise a warning message
            if (bookingInfoRep != null && bookingInfoRep.bookingStatus == BookingStatus.CONFIRMED) {
                populateBookingView(bookingInfoRep);
            } else {

                // Replacing the content view discards the first toolbar, so the message layout's
                // own app_bar is made the action bar again to keep Up navigation.
                setContentView(R.layout.activity_message);
                Toolbar toolbar2 = (Toolbar) findViewById(R.id.app_bar);
                setSupportActionBar(toolbar2);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                TextView tv = (TextView) findViewById(R.id.messageTextView);
                // A booking that exists but is not confirmed shows the unconfirmed warning string
                // followed by its reference number. With no booking, "N/A" follows the warning
                // instead.
                if (bookingInfoRep != null) {
                    String msg = this.getResources().getString(R.string.label_booking_unconfirmed_warning) + " " + bookingInfoRep.bookingReferenceNumber;
                    tv.setText(msg);
                } else {
                    String msg = this.getResources().getString(R.string.label_booking_unconfirmed_warning) + " N/A";
                    tv.setText(msg);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            AlertDialogHelper.showErrorDialog(this, "Booking Detail Error", ex.getMessage());
        }
    }

    /**
     * finishActivity(0) targets an activity started from here for a result with request code 0.
     * This activity itself stays in the back stack below MainActivity.
     */
    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finishActivity(0);
    }

    private void startTripSearchActivity() {
        Intent intent = new Intent(this, SearchTripActivity.class);
        startActivity(intent);
        finishActivity(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_booking_details, menu);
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
        // The print action renders the ticket to an image and offers it to other apps through a
        // chooser.
        if (id == R.id.action_print) {
            takeScreenshot();
            return true;
        }

        if (id == android.R.id.home) {


            // After the confirmation flow, Up just finishes this activity. Otherwise it goes
            // through onBackPressed, like the Back key.
            if (getIntent().getBooleanExtra(INTENT_KEY_SHOW_CONFIRMATION, false)) {
                finish();

                return true;
            } else {
                onBackPressed();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Assumes primaryTraveller, tripRep with its scheduleRep and check-in time, the three amount
     * objects and bookingDate are present. Null checks exist only for the route names, the
     * sub-route ends, the departure gate, the ticket list and the special request.
     */
    private void populateBookingView(BookingInfoRep bookingInfoRep) {
        MainApplication mainApplication = (MainApplication) getApplication();
        // This flag picks the MM names, passed through getCorrectedMyanmarEncoding, or the EN
        // names for every route and stop label below.
        boolean isSetMyanmarLanguage = mainApplication.isSetMyanmarLanguage();

        // Locale.ENGLISH keeps month names and AM/PM in English whatever locale the base class
        // set. For example, 14:05 on the third of March prints as "Mar 03, 2:05 PM".
        DateFormat formatter = new SimpleDateFormat("MMM dd, h:mm a", Locale.ENGLISH);
        ImageView qrImageView = (ImageView) findViewById(R.id.qrCodeImageView);
        try {
            // The booking reference is encoded as a QR code. A WriterException is printed and
            // leaves the image view without a bitmap, while the remaining fields still fill.
            qrImageView.setImageBitmap(BookingDetailsPrintHelper.encodeAsBitmap(bookingInfoRep.bookingReferenceNumber, BarcodeFormat.QR_CODE, 600, 300));
        } catch (WriterException e) {
            e.printStackTrace();
        }


        ((TextView) findViewById(R.id.bookingRefNumber)).setText("Booking Ref# " + bookingInfoRep.bookingReferenceNumber);
        ((TextView) findViewById(R.id.bookingStatus)).setText("" + bookingInfoRep.bookingStatus);
        ((TextView) findViewById(R.id.traveller)).setText(MyanmarFontConverter.toMyanmarUnicode(bookingInfoRep.primaryTraveller.name));

        TextView bookedByZawgyi = (TextView) findViewById(R.id.travellerZawgyi);
        bookedByZawgyi.setTypeface(FontCache.getZawgyiTypeface(this, Typeface.NORMAL));
        bookedByZawgyi.setText(bookingInfoRep.primaryTraveller.name);


        ((TextView) findViewById(R.id.contactNumber)).setText(bookingInfoRep.primaryTraveller.primaryPhone);


        TextView textView = (TextView) findViewById(R.id.bookingRoute);
        textView.setTypeface(FontCache.getMyanmarTypeface(this, Typeface.NORMAL));
        // The route label stays unset when tripRep is null or the route has no Myanmar name, even
        // when English is selected.
        if (bookingInfoRep.tripRep != null && bookingInfoRep.tripRep.routeRep.routeNameMM != null) {
            textView.setText(isSetMyanmarLanguage ? mainApplication.getCorrectedMyanmarEncoding(bookingInfoRep.tripRep.routeRep.routeNameMM) : bookingInfoRep.tripRep.routeRep.routeNameEN);
        }

        textView = (TextView) findViewById(R.id.bookingSource);
        textView.setTypeface(FontCache.getMyanmarTypeface(this, Typeface.NORMAL));
        if (bookingInfoRep.subRouteRep != null) {
            if (bookingInfoRep.subRouteRep.source != null)
                textView.setText(isSetMyanmarLanguage ? mainApplication.getCorrectedMyanmarEncoding(bookingInfoRep.subRouteRep.source.nameMM) : bookingInfoRep.subRouteRep.source.nameEN);
        }

        textView = (TextView) findViewById(R.id.bookingDestination);
        textView.setTypeface(FontCache.getMyanmarTypeface(this, Typeface.NORMAL));
        if (bookingInfoRep.subRouteRep != null) {
            if (bookingInfoRep.subRouteRep.destination != null)
                textView.setText(isSetMyanmarLanguage ? mainApplication.getCorrectedMyanmarEncoding(bookingInfoRep.subRouteRep.destination.nameMM) : bookingInfoRep.subRouteRep.destination.nameEN);
        }

        TextView tv = (TextView) findViewById(R.id.departureGate);
        if (bookingInfoRep.tripRep.departureGate != null)
            tv.setText(bookingInfoRep.tripRep.departureGate.nameEN);
        else
            tv.setText("Not available");

        tv = (TextView) findViewById(R.id.departureTime);
        tv.setTypeface(FontCache.getMyanmarTypeface(this, Typeface.NORMAL));
        // When the trip and sub-route departures are equal, a single time is shown. Otherwise
        // there are two lines: the sub-route departure tagged with the boarding stop, then the
        // main departure tagged with the route's first section.
        if (bookingInfoRep.tripRep.scheduleRep.departureDateTime.equals(bookingInfoRep.tripRep.scheduleRep.subRouteDepartureDateTime)) {
            tv.setText(formatter.format(bookingInfoRep.tripRep.scheduleRep.subRouteDepartureDateTime.getTime()));
        } else {

            // The first section is the text before the first "-". A route named "Yangon -
            // Mandalay" gives "Yangon ", and a name without "-" is kept whole.
            String routeFirstSection = (isSetMyanmarLanguage ? mainApplication.getCorrectedMyanmarEncoding(bookingInfoRep.tripRep.routeRep.routeNameMM) : bookingInfoRep.tripRep.routeRep.routeNameEN).split("-")[0];
            // This branch reads subRouteRep.source directly, so it needs both to be present
            // whenever the two departure times differ.
            String subRouteSection = isSetMyanmarLanguage ? mainApplication.getCorrectedMyanmarEncoding(bookingInfoRep.subRouteRep.source.nameMM) : bookingInfoRep.subRouteRep.source.nameEN;
            // Trimming and then removing every space compacts the tags: " Yangon " becomes
            // "Yangon" and "Nay Pyi Taw" becomes "NayPyiTaw".
            routeFirstSection = routeFirstSection.trim();
            routeFirstSection = routeFirstSection.replace(" ", "");
            subRouteSection = subRouteSection.trim();
            subRouteSection = subRouteSection.replace(" ", "");

            String subRouteDepTime = formatter.format(bookingInfoRep.tripRep.scheduleRep.subRouteDepartureDateTime.getTime()) + " (" + subRouteSection + ")";
            String mainRouteDepTime = formatter.format(bookingInfoRep.tripRep.scheduleRep.departureDateTime.getTime()) + " (" + routeFirstSection + ")";
            // For example, a 4:30 PM boarding at Bago on a trip leaving Yangon at 2:00 PM shows
            // "Mar 03, 4:30 PM (Bago)" above "Mar 03, 2:00 PM (Yangon)".
            tv.setText(subRouteDepTime + "\n" + mainRouteDepTime);
        }

        tv = (TextView) findViewById(R.id.checkInTime);
        tv.setTypeface(FontCache.getMyanmarTypeface(this, Typeface.NORMAL));
        tv.setText(formatter.format(bookingInfoRep.tripRep.checkInTime.getTime()));

        tv = (TextView) findViewById(R.id.arrivalTime);
        tv.setTypeface(FontCache.getMyanmarTypeface(this, Typeface.NORMAL));
        tv.setText(formatter.format(bookingInfoRep.tripRep.scheduleRep.arrivalDateTime.getTime()));

        // The pattern groups thousands and shows no decimals, so an amount of 25000 prints as
        // "25,000 MMK" in an English locale. The grouping mark follows the default locale.
        DecimalFormat decimalFormatter = new DecimalFormat("###,###");
        ((TextView) findViewById(R.id.totalAmount)).setText(decimalFormatter.format(bookingInfoRep.totalAmount.amount) + " MMK");
        ((TextView) findViewById(R.id.netAmount)).setText(decimalFormatter.format(bookingInfoRep.totalNetAmount.amount) + " MMK");
        ((TextView) findViewById(R.id.commissionAmount)).setText(decimalFormatter.format(bookingInfoRep.totalAgentCommissionAmount.amount) + " MMK");
        ((TextView) findViewById(R.id.numberOfPassengers)).setText("" + bookingInfoRep.numberOfTicket);

        //populate seat nos
        String busNo = bookingInfoRep.busNo;

        if (bookingInfoRep.ticketRepList != null) {
            String seatNoList = "";
            TextView seatNoTextView = (TextView) findViewById(R.id.seatDescription);
            for (TicketRep ticketRep : bookingInfoRep.ticketRepList) {
                // The booking's own bus number is used when it is set. Otherwise the first ticket
                // that carries a non-empty number supplies it, and later tickets cannot replace
                // it.
                if ((busNo == null || busNo.isEmpty()))
                    busNo = ticketRep.busNo;

                // Seats go one per line as "seatNo (seatType)". Seats 5 and 6 of type T give "5
                // (T)" and "6 (T)" on two lines. An empty ticket list leaves the text empty.
                if (!seatNoList.isEmpty()) {
                    seatNoList += "\n";
                }
                seatNoList += ticketRep.seatTemplate.seatNo + " (" + ticketRep.seatTemplate.seatType + ")";
            }
            seatNoTextView.setText(seatNoList);
        }

        tv = (TextView) findViewById(R.id.specialRequest);
        tv.setTypeface(FontCache.getMyanmarTypeface(this, Typeface.NORMAL));

        TextView tvZawgyi = (TextView) findViewById(R.id.specialRequestZawgyi);
        tvZawgyi.setTypeface(FontCache.getZawgyiTypeface(this, Typeface.NORMAL));

        // The special request is handled like the traveller name, with a converted view and a raw
        // Zawgyi view. When it is absent, only the first view shows "Not Available" and the Zawgyi
        // view is removed from the layout.
        if (bookingInfoRep.specialRequest != null) {
            tv.setText(MyanmarFontConverter.toMyanmarUnicode(bookingInfoRep.specialRequest));
            tvZawgyi.setText(bookingInfoRep.specialRequest);

        } else {
            tv.setText("Not Available");
            tvZawgyi.setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.busNo)).setText(busNo);

        // The booking date shows month, day and year in English, with no time of day.
        SimpleDateFormat formatter2 = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);
        TextView bookingDate = (TextView) findViewById(R.id.bookedDateTextView);
        bookingDate.setTypeface(FontCache.getMyanmarTypeface(this, Typeface.NORMAL));
        bookingDate.setText(formatter2.format(bookingInfoRep.bookingDate));
    }

    /**
     * Renders the booking details wrapper into an image and offers it to other apps.
     */
    public void takeScreenshot() {
        // Before drawing, the confirmation message and the service and net amount rows are hidden
        // and the operator name is shown, so the image differs from the screen. Only the status
        // message's earlier visibility is saved for restoring.
        TextView statusMessage = (TextView) findViewById(R.id.statusMessage);
        int statusMessageVisibility = statusMessage.getVisibility();
        statusMessage.setVisibility(View.GONE);
        TextView operatorName = (TextView) findViewById(R.id.operatorName);
        operatorName.setVisibility(View.VISIBLE);
        View serviceAmountWrapper = findViewById(R.id.serviceAmountWrapper);
        serviceAmountWrapper.setVisibility(View.GONE);
        View netAmountWrapper = findViewById(R.id.netAmountWrapper);
        netAmountWrapper.setVisibility(View.GONE);

        //Create bitmap from booking details wrapper.
        View rootView = findViewById(R.id.bookingDetailsWrapper);
        // The changed rows are laid out at the wrapper's width before drawing. A wrapper that has
        // not been laid out has zero width, and createBitmap throws IllegalArgumentException.
        rootView.measure(View.MeasureSpec.makeMeasureSpec(rootView.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The wrapper keeps its left, top and right edges and takes the measured height, so the
        // bitmap fits the content after the visibility changes.
        rootView.layout(rootView.getLeft(), rootView.getTop(), rootView.getRight(), rootView.getTop() + rootView.getMeasuredHeight());
        // ARGB_8888 uses four bytes per pixel. A 1080 by 2000 wrapper therefore needs about 8.6
        // MB.
        Bitmap bitmap = Bitmap.createBitmap(rootView.getWidth()
                , rootView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        rootView.draw(canvas);
        // saveBitmap returns null on an IOException, and in that case nothing is shared.
        File file = saveBitmap(bitmap);

            if (file != null) {
                // FileProvider only serves files under paths configured for this authority, which
                // is built from APPLICATION_ID. For any other file it throws
                // IllegalArgumentException.
                Uri imageUri = FileProvider.getUriForFile(
                        this,
                        BuildConfig.APPLICATION_ID + ".fileprovider",
                        file);

                if (imageUri != null) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // The read-permission flag lets the chosen app open the content URI. The same
                    // URI is also passed as EXTRA_STREAM for apps that read that extra.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(imageUri, getContentResolver().getType(imageUri));
                    intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    startActivity(Intent.createChooser(intent, "Choose an app"));
                }
            }

        //Show UI again
        statusMessage.setVisibility(statusMessageVisibility);
        // The operator name, service row and net row are reset to fixed states, not to what they
        // were before the capture.
        operatorName.setVisibility(View.GONE);
        serviceAmountWrapper.setVisibility(View.VISIBLE);
        netAmountWrapper.setVisibility(View.VISIBLE);
    }

    /**
     * Measures the view with no size limits and lays it out from the origin at that size, then
     * copies its drawing cache into a new bitmap. The measured size is logged at error level, and
     * caching is switched off again before returning.
     */
    public Bitmap getFullScreenBitmap(View rootView) {
        //Create bitmap from rootview.
        rootView.setDrawingCacheEnabled(true);
        rootView.buildDrawingCache(true);

        rootView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        rootView.layout(0, 0, rootView.getMeasuredWidth(), rootView.getMeasuredHeight());

        Log.e(BookingDetailsActivity.this.getClass().toString(), "Width: " + rootView.getMeasuredWidth() + ", Height: " + rootView.getMeasuredHeight());

        Bitmap rootViewBitmap = Bitmap.createBitmap(rootView.getDrawingCache());
        rootView.setDrawingCacheEnabled(false);
        return rootViewBitmap;
    }

    /**
     * Writes a lossless PNG, which ignores the quality value of 100, under a random UUID name in
     * the cache's "images" folder. mkdirs leaves an existing folder as it is. Returns the written
     * file, or logs the error and returns null on an IOException.
     */
    private File saveBitmap(Bitmap bm) {
        try {
            String m_sImg = UUID.randomUUID().toString() + ".png";
            File share_dir = new File(getCacheDir(), "images");
            share_dir.mkdirs();
            FileOutputStream fileOutputStream = new FileOutputStream(share_dir + "/" + m_sImg);
            bm.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);

            fileOutputStream.close();
            return new File(share_dir, m_sImg);

        } catch (IOException e) {
            Log.e(this.getClass().getCanonicalName(), e.getMessage());
        }
        return null;
    }
}
