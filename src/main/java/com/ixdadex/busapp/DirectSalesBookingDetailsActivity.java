/*
 * Shows the booking held as current in MainApplication and lets the user share it as an image.
 * onCreate reads that booking, and populateBookingView fills the screen. It shows a QR code of the
 * reference number, the traveller name both converted and raw, and route, stops and times in
 * Myanmar or English by the language setting. Amounts, seats, bus number and booking date follow.
 * The print menu item calls takeScreenshot, which rearranges the view for capture and draws it
 * into a bitmap. saveBitmap stores that bitmap in the cache directory, and the image is offered to
 * other apps through a FileProvider URI.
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
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.ixdadex.busapp.helpers.BookingDetailsPrintHelper;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.TicketRep;
import com.ixdadex.busapp.utilities.FontCache;
import com.ixdadex.busapp.utilities.MyanmarFontConverter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.UUID;

public class DirectSalesBookingDetailsActivity extends BaseLocaleAppCompactActivity {
    /**
     * The booking comes from MainApplication.getCurrentBooking, not from an extra;
     * INTENT_KEY_SHOW_CONFIRMATION is read by the up-button handling.
     */
    public static final String INTENT_KEY_BOOKING_ID = "BOOKING_ID";
    public static final String INTENT_KEY_SHOW_CONFIRMATION = "INTENT_KEY_SHOW_CONFIRMATION";
    public static final String INTENT_KEY_SHOW_GO_MAIN_PAGE_BTN = "INTENT_KEY_SHOW_GO_MAIN_PAGE_BTN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_details);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        Spanned spanned = Html.fromHtml("<small>" + getString(R.string.app_name) + "</small>");
        toolbar.setSubtitle(spanned);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        MainApplication mainApplication = (MainApplication) getApplication();

        // No null check follows, so the caller must set the current booking before starting this
        // activity, or populateBookingView throws.
        BookingInfoRep bookingInfoRep = mainApplication.getCurrentBooking();

        populateBookingView(bookingInfoRep);
    }

    /**
     * finishActivity(0) targets an activity started for result with request code 0, not this one.
     */
    private void startMainActivity() {
        Intent intent = new Intent(this, DirectSalesMainActivity.class);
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
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }
        if(id == R.id.action_print){
            takeScreenshot();
            return true;
        }
        // Up button: opened with the confirmation flag, the activity just finishes; otherwise it
        // behaves like the back key.
        if(id == android.R.id.home) {
            Intent intent = getIntent();
            boolean showConfirmation = intent.getBooleanExtra(INTENT_KEY_SHOW_CONFIRMATION, false);

            if(showConfirmation) {
                finish();
                return true;
            }
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void populateBookingView(BookingInfoRep bookingInfoRep) {
        final MainApplication application = (MainApplication) getApplication();
        boolean isShowMyanmar = application.isSetMyanmarLanguage();
        // One English-locale formatter serves departure, check-in and arrival times (abbreviated
        // month, day, 12-hour time), so month names ignore the device locale.
        DateFormat dateFormat = new SimpleDateFormat("MMM dd, h:mm a", Locale.ENGLISH);

        // Generate qr code
        ImageView qrCodeImageView = (ImageView) findViewById(R.id.qrCodeImageView);
        try {
            // The reference number is encoded as a 600x300 QR bitmap; an encoding failure is only
            // printed and leaves the image view empty.
            Bitmap qrCodeBitmap = BookingDetailsPrintHelper.encodeAsBitmap(bookingInfoRep.bookingReferenceNumber,
                    BarcodeFormat.QR_CODE, 600, 300);
            qrCodeImageView.setImageBitmap(qrCodeBitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        TextView refNumberTextView = (TextView) findViewById(R.id.bookingRefNumber);
        refNumberTextView.setText("Booking Ref# " + bookingInfoRep.bookingReferenceNumber);


        TextView bookingStatusText = (TextView) findViewById(R.id.bookingStatus);
        // String concatenation turns the status into text, whatever its type.
        bookingStatusText.setText(bookingInfoRep.bookingStatus + "");

        TextView travellerNameTextView = (TextView) findViewById(R.id.traveller);
        // The name is shown twice: converted by MyanmarFontConverter.toMyanmarUnicode in one view,
        // and unconverted with the Zawgyi typeface in the other.
        travellerNameTextView.setText(MyanmarFontConverter.toMyanmarUnicode(bookingInfoRep.primaryTraveller.name));

        TextView travellerNameZawgyiTextView = (TextView) findViewById(R.id.travellerZawgyi);
        travellerNameZawgyiTextView.setTypeface(FontCache.getZawgyiTypeface(this, Typeface.NORMAL));
        travellerNameZawgyiTextView.setText(bookingInfoRep.primaryTraveller.name);

        TextView primaryPhoneTextView = (TextView) findViewById(R.id.contactNumber);
        primaryPhoneTextView.setText(bookingInfoRep.primaryTraveller.primaryPhone);

        TextView bookingRouteTextView = (TextView) findViewById(R.id.bookingRoute);
        bookingRouteTextView.setTypeface(FontCache.getMyanmarTypeface(this, Typeface.NORMAL));

        // The route is set only when a trip and its Myanmar name exist. The English name is used
        // when Myanmar display is off, and Myanmar text passes through
        // getCorrectedMyanmarEncoding.
        if(bookingInfoRep.tripRep != null && bookingInfoRep.tripRep.routeRep.routeNameMM != null) {
            String routeName = isShowMyanmar ? application.getCorrectedMyanmarEncoding(bookingInfoRep.tripRep.routeRep.routeNameMM)
                    : bookingInfoRep.tripRep.routeRep.routeNameEN;
            bookingRouteTextView.setText(routeName);
        }

        TextView bookingSourceTextView = (TextView) findViewById(R.id.bookingSource);
        bookingSourceTextView.setTypeface(FontCache.getMyanmarTypeface(this, Typeface.NORMAL));

        // Source and destination follow the same pattern, each guarded on the sub-route and that
        // stop being present.
        if(bookingInfoRep.subRouteRep != null && bookingInfoRep.subRouteRep.source != null) {
            String bookingSource = isShowMyanmar ? application.getCorrectedMyanmarEncoding(bookingInfoRep.subRouteRep.source.nameMM)
                    : bookingInfoRep.subRouteRep.source.nameEN;
            bookingSourceTextView.setText(bookingSource);
        }

        TextView bookingDestinationTextView = (TextView) findViewById(R.id.bookingDestination);
        bookingDestinationTextView.setTypeface(FontCache.getMyanmarTypeface(this, Typeface.NORMAL));

        if(bookingInfoRep.subRouteRep != null && bookingInfoRep.subRouteRep.destination != null) {
            String bookingDestination = isShowMyanmar
                    ? application.getCorrectedMyanmarEncoding(
                            bookingInfoRep.subRouteRep.destination.nameMM)
                    : bookingInfoRep.subRouteRep.destination.nameEN;
            bookingDestinationTextView.setText(bookingDestination);
        }

        TextView departureGateTextView = (TextView) findViewById(R.id.departureGate);


        // A missing gate shows "Not available"; only the English gate name is ever used.
        if(bookingInfoRep.tripRep.departureGate != null) {
            departureGateTextView.setText(bookingInfoRep.tripRep.departureGate.nameEN);
        } else {
            departureGateTextView.setText("Not available");
        }

        TextView departureTimeTextView = (TextView) findViewById(R.id.departureTime);
        departureTimeTextView.setTypeface(FontCache.getMyanmarTypeface(this, Typeface.NORMAL));

        // Equal times mean the booked sub-route starts where the trip starts, so one time is
        // shown. Otherwise there are two lines: the sub-route departure labelled with the boarding
        // stop, then the trip departure labelled with the text before the first "-" in the route
        // name. For example, route "Yangon - Mandalay" boarding at "Bago" gives "... (Bago)" then
        // "... (Yangon)".
        if(bookingInfoRep.tripRep.scheduleRep.departureDateTime.equals(bookingInfoRep.tripRep.scheduleRep.subRouteDepartureDateTime)) {
            departureTimeTextView.setText(dateFormat.format(bookingInfoRep.tripRep.scheduleRep.subRouteDepartureDateTime.getTime()));
        } else{
            String routePrefix = isShowMyanmar ? application.getCorrectedMyanmarEncoding(
                    bookingInfoRep.tripRep.routeRep.routeNameMM): bookingInfoRep.tripRep.routeRep.routeNameEN;
            routePrefix = routePrefix.split("-")[0];

            String routeSource = isShowMyanmar ? application.getCorrectedMyanmarEncoding(
                    bookingInfoRep.subRouteRep.source.nameMM): bookingInfoRep.subRouteRep.source.nameEN;

            // Spaces are removed entirely, not just trimmed, so "New Town" becomes "NewTown" in
            // the label.
            routePrefix = routePrefix.trim().replace(" ","");
            routeSource = routeSource.trim().replace(" ","");

            String subRouteTimeWithRouteName = dateFormat.format(bookingInfoRep.tripRep.scheduleRep.subRouteDepartureDateTime.getTime())
                    + " (" + routeSource + ")";

            String routeTimeWithRouteName = dateFormat.format(bookingInfoRep.tripRep.scheduleRep.departureDateTime.getTime())
                    + " (" + routePrefix + ")";
            departureTimeTextView.setText(subRouteTimeWithRouteName + "\n" + routeTimeWithRouteName);
        }

        TextView checkInTimeTextView = (TextView) findViewById(R.id.checkInTime);
        checkInTimeTextView.setTypeface(FontCache.getMyanmarTypeface(this, Typeface.NORMAL));
        checkInTimeTextView.setText(dateFormat.format(bookingInfoRep.tripRep.checkInTime.getTime()));

        TextView arrivalTimeTextView = (TextView) findViewById(R.id.arrivalTime);
        arrivalTimeTextView.setTypeface(FontCache.getMyanmarTypeface(this, Typeface.NORMAL));
        arrivalTimeTextView.setText(dateFormat.format(bookingInfoRep.tripRep.scheduleRep.arrivalDateTime.getTime()));

        // Rounds to whole numbers and groups thousands with the default locale's separator, for
        // example 125000 becomes "125,000 MMK" with a comma separator.
        DecimalFormat priceFormatter = new DecimalFormat("###,###");

        TextView totalAmountTextView = (TextView) findViewById(R.id.totalAmount);
        totalAmountTextView.setText(priceFormatter.format(bookingInfoRep.totalAmount.amount) + " MMK");

        TextView totalNetAmountTextView = (TextView) findViewById(R.id.netAmount);
        totalNetAmountTextView.setText(priceFormatter.format(bookingInfoRep.totalNetAmount.amount) + " MMK");

        TextView agentCommissionAmountTextView = (TextView) findViewById(R.id.commissionAmount);
        agentCommissionAmountTextView.setText(priceFormatter.format(bookingInfoRep.totalAgentCommissionAmount.amount) + " MMK");

        TextView numberOfPassengersTextView = (TextView) findViewById(R.id.numberOfPassengers);
        numberOfPassengersTextView.setText(bookingInfoRep.numberOfTicket + "");

        String busNumber = bookingInfoRep.busNo;

        // Seats are joined one per line as "seatNo (seatType)". When the booking has no bus
        // number, the loop takes the tickets' numbers and keeps the first non-empty one it meets.
        if(bookingInfoRep.ticketRepList != null) {
            String seatDescription = "";
            TextView seatDescriptionTextView = (TextView) findViewById(R.id.seatDescription);
            for (TicketRep ticketRep : bookingInfoRep.ticketRepList) {
                busNumber = busNumber == null || busNumber.isEmpty() ? ticketRep.busNo : busNumber;
                if(!seatDescription.isEmpty()) {
                    seatDescription +=  "\n";
                }
                seatDescription += ticketRep.seatTemplate.seatNo
                        + " (" + ticketRep.seatTemplate.seatType + ")";
            }
            seatDescriptionTextView.setText(seatDescription);
        }

        TextView specialRequestTextView = (TextView) findViewById(R.id.specialRequest);
        specialRequestTextView.setTypeface(FontCache.getMyanmarTypeface(this, Typeface.NORMAL));

        TextView specialRequestTextViewZawgyi = (TextView) findViewById(R.id
                .specialRequestZawgyi);
        specialRequestTextViewZawgyi.setTypeface(FontCache.getZawgyiTypeface(this, Typeface.NORMAL));

        // Without a special request, the Unicode view shows a placeholder and the Zawgyi copy is
        // hidden.
        if(bookingInfoRep.specialRequest != null) {
            specialRequestTextView.setText(MyanmarFontConverter.toMyanmarUnicode(bookingInfoRep
                                                                                         .specialRequest));
            specialRequestTextViewZawgyi.setText(bookingInfoRep.specialRequest);
        } else {
            specialRequestTextView.setText("Not Available");
            specialRequestTextViewZawgyi.setVisibility(View.GONE);
        }

        TextView busNoTextView = (TextView) findViewById(R.id.busNo);
        busNoTextView.setText(busNumber);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);
        TextView bookedDateTextView = (TextView) findViewById(R.id.bookedDateTextView);
        bookedDateTextView.setTypeface(FontCache.getMyanmarTypeface(this, Typeface.NORMAL));
        // The booking date shows month, day and four-digit year, with no time.
        bookedDateTextView.setText(simpleDateFormat.format(bookingInfoRep.bookingDate));
    }

    /**
     * Switches the view to a share layout: the status message, service fee and net amount are
     * hidden and the operator name is shown. It then lays out and draws the details wrapper to a
     * bitmap, shares it and restores the views. Bitmap.createBitmap rejects a zero width, so the
     * wrapper must already be laid out.
     */
    public void takeScreenshot() {

        // Only the status message's previous visibility is saved. The other three views are reset
        // afterwards to fixed values: operator hidden, fee and net amount shown.
        TextView statusMsgView = (TextView) findViewById(R.id.statusMessage);
        int statusMsgVisibility = statusMsgView.getVisibility();
        statusMsgView.setVisibility(View.GONE);
        TextView operatorNameView = (TextView) findViewById(R.id.operatorName);
        operatorNameView.setVisibility(View.VISIBLE);
        final View serviceFeeView = findViewById(R.id.serviceAmountWrapper);
        serviceFeeView.setVisibility(View.GONE);
        View netAmountView = findViewById(R.id.netAmountWrapper);
        netAmountView.setVisibility(View.GONE);
        View bookingDetailBodyScrollView = findViewById(R.id.bookingDetailsWrapper);
        // Measured at the current width with unbounded height so the bitmap covers the whole
        // content, not only the visible part; layout then applies that height from the current
        // top.
        bookingDetailBodyScrollView.measure(View.MeasureSpec.makeMeasureSpec(bookingDetailBodyScrollView.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        bookingDetailBodyScrollView.layout(bookingDetailBodyScrollView.getLeft(), bookingDetailBodyScrollView.getTop(),
                bookingDetailBodyScrollView.getRight(), bookingDetailBodyScrollView.getTop() + bookingDetailBodyScrollView.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(bookingDetailBodyScrollView.getWidth(),
                                            bookingDetailBodyScrollView.getHeight(),
                                            Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        bookingDetailBodyScrollView.draw(canvas);

        // A null file means saving failed. Sharing is skipped, but the views below are still
        // restored.
        File fileToSave = saveBitmap(bitmap);
        if (fileToSave != null) {
            // Get a URI for the File and Share
            Uri imageUri = FileProvider.getUriForFile(
                    this,
                    BuildConfig.APPLICATION_ID + ".fileprovider",
                    fileToSave);
            if (imageUri != null) {
                // The read-grant flag lets the chosen app open the content URI, and the MIME type
                // is taken from the provider.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(imageUri, getContentResolver().getType(imageUri));
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                startActivity(Intent.createChooser(intent, "Choose an app"));
            }
        }

        // startActivity returns without waiting for the chooser, so the on-screen layout is
        // restored straight after the capture.
        statusMsgView.setVisibility(statusMsgVisibility);
        operatorNameView.setVisibility(View.GONE);
        serviceFeeView.setVisibility(View.VISIBLE);
        netAmountView.setVisibility(View.VISIBLE);
    }

    /**
     * Lays the view out at its unconstrained natural size at the origin, copies its drawing cache
     * into a new bitmap and logs the size at error level.
     */
    public Bitmap getFullScreenBitmap(View v) {
        v.setDrawingCacheEnabled(true);
        v.buildDrawingCache(true);
        v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        Log.e(getClass().toString(), "Width: " + v.getMeasuredWidth() + ", Height: " +
                v.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);
        return b;
    }

    // Saves the bitmap as a PNG in the cache images directory; returns null on failure
    private File saveBitmap(Bitmap bitmap) {
        File imagePath = null;
        FileOutputStream fos;
        try {
            // A random UUID name gives each capture its own file, so earlier shares are not
            // overwritten.
            String filename = UUID.randomUUID().toString() + ".png";
            File cachePath = new File(getCacheDir(), "images");
            cachePath.mkdirs(); // don't forget to make the directory
            // Written through a path string, then returned as a File built from the same directory
            // and name.
            fos = new FileOutputStream(cachePath + "/" + filename);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            imagePath = new File(cachePath, filename);

        } catch (IOException e) {
            Log.e(getClass().getCanonicalName(), e.getMessage());
        }
        return imagePath;
    }
}
