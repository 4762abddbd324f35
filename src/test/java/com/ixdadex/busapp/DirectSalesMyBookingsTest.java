/*
 * Checks the My Bookings list and the booking details screen against bookings that the support
 * helpers create for a signed-in customer. Each test books first, then builds the activity and
 * waits for its progress wrapper to go before reading anything. List rows are read either from the
 * adapter's content list or from item views laid out at a fixed size. Details tests set the app's
 * current booking from the newest booking fetched directly over the REST API, as a list tap would,
 * before opening the screen.
 */
package com.ixdadex.busapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ixdadex.busapp.rest.models.BookableOptionRep;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.widgets.BookingInfoViewAdapter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import jxl.Sheet;
import jxl.Workbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DirectSalesMyBookingsTest extends AppTestSupport {

    /**
     * The booking is made with ZAWGYI_NAME. Details then expect UNICODE_NAME in the plain
     * traveller and special-request fields, and ZAWGYI_NAME in their Zawgyi fields.
     */
    private static final String ZAWGYI_NAME = "\u1031\u1021\u102c\u1004\u1039\u1031\u1021\u102c\u1004\u1039";
    private static final String UNICODE_NAME = "\u1021\u1031\u102c\u1004\u103a\u1021\u1031\u102c\u1004\u103a";

    @Before
    public void signIn() throws Exception {
        signInCustomer("thida@example.com");
    }

    /** Books one seat per booking (A1, A2, A3, B1, ...) on an option, oldest first. */
    private void book(BookableOptionRep option, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            // Seat labels come from the index: i / 3 picks the row letter and i % 3 + 1 the
            // number. For example, i = 4 gives B2 and i = 11 gives D3, so twelve bookings use
            // twelve different seats.
            bookSeats(reserveSeats(option, "" + (char) ('A' + i / 3) + (i % 3 + 1)), "Traveller " + i, null);
        }
    }

    private static List<Object> rows(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.myBookingListView);
        // The content list mixes bookings with a load-more entry, hence List<Object>. Callers cast
        // only entries they know to be bookings.
        return ((BookingInfoViewAdapter) list.getAdapter()).getContentList();
    }

    /** The row view at a position, laid out as the list shows it after scrolling there. */
    private static View row(Activity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.myBookingListView);
        // A RecyclerView binds holders only during layout, so it is scrolled, measured and laid
        // out at a fixed 480x800. Without that, findViewHolderForAdapterPosition would find
        // nothing for the position.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private DirectSalesMyBookingsActivity myBookings() throws Exception {
        DirectSalesMyBookingsActivity activity = Robolectric.buildActivity(DirectSalesMyBookingsActivity.class).setup().get();
        waitUntilGone(activity, R.id.progressBarWrapper);
        return activity;
    }

    private BookingInfoRep latestBooking() throws Exception {
        // Takes the single entry of a one-item first page ordered by the bookingdate key. Tests
        // treat it as the booking they just made.
        return app.getSingleOperatorRestApi().getBookingsByCurrentUser(0, 1, "bookingdate").execute().body().bookingInfoRepList.get(0);
    }

    @Test
    public void myBookingsListedAndTappedOneOpensDetails() throws Exception {
        book(searchTomorrow("L01", "L02", 1).get(0), 1);
        String ref = latestBooking().bookingReferenceNumber;
        DirectSalesMyBookingsActivity activity = myBookings();
        View first = row(activity, 0);
        assertTrue(showsText(first, "Booking Ref# " + ref));
        first.performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(DirectSalesBookingDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The tap stores the booking as the app's current one and passes that same booking's id to
        // the details screen.
        assertEquals(app.getCurrentBooking().id, details.getStringExtra(DirectSalesBookingDetailsActivity.INTENT_KEY_BOOKING_ID));
        assertEquals(ref, app.getCurrentBooking().bookingReferenceNumber);
    }

    @Test
    public void myBookingsComeTenAtATimeAndLoadMoreFetchesTheRest() throws Exception {
        book(searchTomorrow("L01", "L02", 1).get(0), 12);
        final DirectSalesMyBookingsActivity activity = myBookings();
        // Twelve bookings but eleven entries: a first page of ten plus the load-more row at
        // position 10.
        assertEquals(11, rows(activity).size());
        View loadMore = row(activity, 10);
        assertTrue(showsText(loadMore, "Load more"));
        loadMore.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Done when the list has twelve entries and the last one is a booking, meaning the
                // load-more row was replaced instead of kept next to the new page.
                return rows(activity).size() == 12 && rows(activity).get(11) instanceof BookingInfoRep;
            }
        });
        HashSet<String> ids = new HashSet<>();
        for (Object booking : rows(activity)) {
            ids.add(((BookingInfoRep) booking).id);
        }
        // Twelve distinct ids show the second page added only the remaining booking, with no
        // repeats from the first page.
        assertEquals(12, ids.size());
    }

    @Test
    public void myBookingsSortByDepartureAndExportAsShownToXls() throws Exception {
        List<BookableOptionRep> options = searchTomorrow("L01", "L02", 1);
        // The second option is booked before the first, so booking order and trip order differ and
        // the resort can be seen.
        book(options.get(1), 1);
        book(options.get(0), 1);
        DirectSalesMyBookingsActivity activity = myBookings();
        assertEquals(options.get(0).tripId, ((BookingInfoRep) rows(activity).get(0)).tripRep.id);
        shadowOf(activity).clickMenuItem(R.id.action_sort);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitUntilGone(activity, R.id.progressBarWrapper);
        assertEquals(options.get(1).tripId, ((BookingInfoRep) rows(activity).get(0)).tripRep.id);

        shadowOf(activity).clickMenuItem(R.id.action_export);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).contains("Bookings Exported on"));
        File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(file.getName().endsWith(".xls"));
        Sheet sheet = Workbook.getWorkbook(file).getSheet(0);
        // Three sheet rows for two bookings, with sheet row 2 holding the second listed booking's
        // reference. So one row precedes the data, and the export follows the on-screen order
        // after sorting.
        assertEquals(3, sheet.getRows());
        assertEquals(((BookingInfoRep) rows(activity).get(1)).bookingReferenceNumber, sheet.getCell(0, 2).getContents());
    }

    @Test
    public void myBookingsSendLapsedSignInToLogin() throws Exception {
        app.setDirectSalesAuthToken("lapsed");
        Activity activity = myBookings();
        assertEquals(LoginActivity.class.getName(), started(activity));
        assertTrue(activity.isFinishing());
        assertFalse(app.hasDirectSalesAuthToken());
    }

    private DirectSalesBookingDetailsActivity details(String fromId, String specialRequest, boolean confirmation) throws Exception {
        BookableOptionRep option = searchTomorrow(fromId, "L03", 2).get(0);
        // Reserves two seats for one booking, with ZAWGYI_NAME as traveller and the given special
        // request, which may be null.
        bookSeats(reserveSeats(option, "A1", "A2"), ZAWGYI_NAME, specialRequest);
        app.setCurrentBooking(latestBooking());
        Intent intent = new Intent(app, DirectSalesBookingDetailsActivity.class)
                .putExtra(DirectSalesBookingDetailsActivity.INTENT_KEY_SHOW_CONFIRMATION, confirmation);
        // visible() attaches the window so views get real sizes, which the print test relies on
        // when it checks a laid-out height.
        return Robolectric.buildActivity(DirectSalesBookingDetailsActivity.class, intent).setup().visible().get();
    }

    private static String at(Date date, String time) {
        return new SimpleDateFormat("MMM dd", Locale.ENGLISH).format(date) + ", " + time;
    }

    @Test
    public void detailsShowTheCurrentBooking() throws Exception {
        DirectSalesBookingDetailsActivity activity = details("L07", ZAWGYI_NAME, false);
        BookingInfoRep booking = app.getCurrentBooking();
        // Copies the QR bitmap's pixels into an ARGB array for ZXing, which decodes it back to the
        // booking reference.
        Bitmap qr = ((android.graphics.drawable.BitmapDrawable) ((ImageView) activity.findViewById(R.id.qrCodeImageView)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals(booking.bookingReferenceNumber, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
        Date day = booking.tripRep.scheduleRep.departureDateTime;
        // Each expected text matches the view id at the same index below. Boarding at Bago (L07)
        // gives a two-line departure time: the stop's 9:30 AM first, then the trip's 8:00 AM
        // Yangon start.
        String[] expected = {"Booking Ref# " + booking.bookingReferenceNumber, UNICODE_NAME, ZAWGYI_NAME, "Yangon - Mandalay",
                "Bago", "Naypyitaw", "Bago Bus Stop", at(day, "9:30 AM (Bago)\n") + at(day, "8:00 AM (Yangon)"),
                at(day, "9:00 AM"), at(day, "1:30 PM"), "24,000 MMK", "24,000 MMK", "0 MMK", "2", "A1 (VIP)\nA2 (VIP)",
                UNICODE_NAME, ZAWGYI_NAME, "1A/4528", new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH).format(new Date())};
        int[] ids = {R.id.bookingRefNumber, R.id.traveller, R.id.travellerZawgyi, R.id.bookingRoute, R.id.bookingSource,
                R.id.bookingDestination, R.id.departureGate, R.id.departureTime, R.id.checkInTime, R.id.arrivalTime,
                R.id.totalAmount, R.id.netAmount, R.id.commissionAmount, R.id.numberOfPassengers, R.id.seatDescription,
                R.id.specialRequest, R.id.specialRequestZawgyi, R.id.busNo, R.id.bookedDateTextView};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(expected[i], textOf(activity, ids[i]));
        }
    }

    @Test
    public void detailsFromTripStartShowOneLineAndPrintSharesPngThroughFileProvider() throws Exception {
        DirectSalesBookingDetailsActivity activity = details("L01", null, false);
        // Boarding at the trip's first stop (L01) gives a single departure line with no place in
        // brackets.
        assertEquals(at(app.getCurrentBooking().tripRep.scheduleRep.departureDateTime, "8:00 AM"), textOf(activity, R.id.departureTime));
        assertEquals("Not Available", textOf(activity, R.id.specialRequest));
        // With no special request, the plain field reads Not Available and the Zawgyi field is
        // hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.specialRequestZawgyi).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.action_print);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Only the directory part of the content URI is compared; the file name part is stripped.
        assertEquals("content://com.ixdadex.busapp.phyoyadanaraung.fileprovider/images/", view.getDataString().replaceAll("[^/]+$", ""));
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        byte[] png = Files.readAllBytes(new File(new File(activity.getCacheDir(), "images"), view.getData().getLastPathSegment()).toPath());
        // A PNG file begins with one non-ASCII byte followed by "PNG", so bytes 1 to 3 identify
        // the saved image.
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.netAmountWrapper).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.operatorName).getVisibility());
        // The operator name was laid out for the image; the status message, hidden here, stays so.
        assertTrue(activity.findViewById(R.id.operatorName).getHeight() > 0);
        assertEquals(View.GONE, activity.findViewById(R.id.statusMessage).getVisibility());
    }

    @Test
    public void detailsUpFinishesAConfirmationAndOtherwiseGoesBack() throws Exception {
        // Opened as a confirmation, Up finishes the screen.
        DirectSalesBookingDetailsActivity confirmation = details("L01", null, true);
        shadowOf(confirmation).clickMenuItem(android.R.id.home);
        assertTrue(confirmation.isFinishing());
        // Built with no extras, so the confirmation flag is absent; Up still ends in finishing.
        Activity opened = Robolectric.buildActivity(DirectSalesBookingDetailsActivity.class).setup().get();
        shadowOf(opened).clickMenuItem(android.R.id.home);
        assertTrue(opened.isFinishing());
    }
}
