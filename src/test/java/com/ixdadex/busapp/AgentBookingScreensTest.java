/*
 * Checks the booking detail, sharing, my-bookings and confirmation screens of an agent. Bookings
 * are made and paid through the REST helpers first, then each screen is opened on them.
 * detailsController stores the booking as the current one and builds the details screen with both
 * confirmation extras set to the same flag. One test swaps the server for a MockWebServer whose
 * dispatcher blocks, to show that the details screen finishes building before its refresh is
 * answered. The my-bookings test creates eleven bookings so that the first page fills up and a
 * load-more row appears.
 */
package com.ixdadex.busapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdadex.busapp.rest.models.BookableOptionRep;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.CreditPaymentInfoRep;
import com.ixdadex.busapp.widgets.BookingInfoViewAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AgentBookingScreensTest extends AppTestSupport {

    /**
     * Pays the booking from the agent's account balance through the REST call; the response is not
     * checked, and later reads of the booking show its effect.
     */
    private void payFromAccount(String bookingId) throws Exception {
        CreditPaymentInfoRep payment = new CreditPaymentInfoRep();
        payment.bookingId = bookingId;
        app.getRestApi().assignCreditPayment(payment).execute();
    }

    /** Seat A1 from Bago to Naypyitaw on the 08:00 Yangon - Mandalay bus, booked and paid by agent1,
     * as the server then returns it. */
    private BookingInfoRep confirmedBooking() throws Exception {
        signInAgent("agent1", "agent123");
        String id = agentBooking(agentOptionTomorrow("L07", "L03", 0, 1), "A1").id;
        payFromAccount(id);
        // The booking is read back after payment so that its status and fields are the ones saved
        // on the server.
        return app.getRestApi().getBookingById(id).execute().body();
    }

    private BookingDetailsActivity openDetails(BookingInfoRep booking, boolean asConfirmation) {
        return detailsController(booking, asConfirmation).get();
    }

    /**
     * Returns the controller rather than the activity so that a caller can keep calling get()
     * while background work updates the screen.
     */
    private ActivityController<BookingDetailsActivity> detailsController(BookingInfoRep booking, boolean asConfirmation) {
        app.setCurrentBooking(booking);
        Intent intent = new Intent(app, BookingDetailsActivity.class)
                .putExtra(BookingDetailsActivity.INTENT_KEY_BOOKING_ID, booking.id)
                .putExtra(BookingDetailsActivity.INTENT_KEY_SHOW_CONFIRMATION, asConfirmation)
                .putExtra(BookingDetailsActivity.INTENT_KEY_SHOW_GO_MAIN_PAGE_BTN, asConfirmation);
        return Robolectric.buildActivity(BookingDetailsActivity.class, intent).setup();
    }

    @Test
    public void confirmedBookingShowsItsDetailsAndQrCodeAsAConfirmation() throws Exception {
        BookingInfoRep booking = confirmedBooking();
        BookingDetailsActivity details = openDetails(booking, true);
        // Passing true as the confirmation flag is what brings up the confirmed status message and
        // the buttons clicked at the end.
        assertEquals("The booking is confirmed.", textOf(details, R.id.statusMessage));
        assertEquals("Booking Ref# " + booking.bookingReferenceNumber, textOf(details, R.id.bookingRefNumber));
        assertEquals("CONFIRMED", textOf(details, R.id.bookingStatus));
        assertEquals("A1 (VIP)", textOf(details, R.id.seatDescription));
        assertEquals("12,000 MMK", textOf(details, R.id.totalAmount));
        assertEquals("Bago", textOf(details, R.id.bookingSource));
        assertEquals("Naypyitaw", textOf(details, R.id.bookingDestination));
        String departure = textOf(details, R.id.departureTime);
        // Only parts of the text are matched because the dates come first: the boarding time at
        // Bago sits on its own line, and the bus's departure from Yangon ends the text.
        assertTrue(departure, departure.contains(" 9:30 AM (Bago)\n") && departure.endsWith(" 8:00 AM (Yangon)"));
        assertNotNull(((ImageView) details.findViewById(R.id.qrCodeImageView)).getDrawable());
        // Each started() call takes one Intent off the queue, so the two button checks do not see
        // each other's screens.
        details.findViewById(R.id.go_main_menu_btn).performClick();
        assertEquals(MainActivity.class.getName(), started(details));
        details.findViewById(R.id.go_another_trip_btn).performClick();
        assertEquals(SearchTripActivity.class.getName(), started(details));
    }

    @Test
    public void processingBookingIsFetchedAgainWithoutHoldingTheScreenAndAnUnconfirmedOneShowsTheWarning() throws Exception {
        signInAgent("agent1", "agent123");
        BookingInfoRep booking = agentBooking(agentOptionTomorrow(0, 1), "A2");
        BookingDetailsActivity unpaid = openDetails(booking, false);
        // A booking that is still processing gets the warning with its reference number in place
        // of the confirmed status.
        assertEquals("This booking is not confirmed yet. Booking Ref# " + booking.bookingReferenceNumber,
                textOf(unpaid, R.id.messageTextView));
        payFromAccount(booking.id);
        // A second screen is built after the payment; its status arrives from a background fetch,
        // so the test polls the controller's current activity.
        final ActivityController<BookingDetailsActivity> paid = detailsController(booking, false);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                View status = paid.get().findViewById(R.id.bookingStatus);
                return status != null && "CONFIRMED".equals(((TextView) status).getText().toString());
            }
        });

        // The screen is built before the refresh is answered.
        final CountDownLatch built = new CountDownLatch(1);
        // A one-element array lets the dispatcher thread hand its result back out of the anonymous
        // class.
        final boolean[] builtFirst = {false};
        // replaceServerWithMock stops the booking server and listens on its port, so the screen's
        // refresh reaches this dispatcher. The dispatcher holds each request until the latch opens
        // and then fails it with a 500.
        replaceServerWithMock().setDispatcher(new Dispatcher() {
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // await returns true only if countDown ran within 5 seconds. If openDetails waited
                // for the answer, the latch would only be counted down after the dispatcher gave
                // up, and this would be false.
                builtFirst[0] = built.await(5, TimeUnit.SECONDS);
                return new MockResponse().setResponseCode(500);
            }
        });
        openDetails(booking, false);
        built.countDown();
        // The 500 answer ends in an alert dialog, which shows that the refresh did run and was
        // answered.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        assertTrue(builtFirst[0]);
    }

    @Test
    public void printSharesAPngThroughTheFileProvider() throws Exception {
        BookingDetailsActivity details = openDetails(confirmedBooking(), false);
        // Running the main looper first lets the screen's pending work finish before the print
        // item is used.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(details).clickMenuItem(R.id.action_print);
        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real view Intent in EXTRA_INTENT, which carries the shared file's
        // URI, type and grant flag.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = view.getData();
        assertEquals(BuildConfig.APPLICATION_ID + ".fileprovider", uri.getAuthority());
        assertEquals("image/png", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        InputStream png = app.getContentResolver().openInputStream(uri);
        byte[] head = new byte[4];
        assertEquals(4, png.read(head));
        // A PNG file starts with one fixed byte followed by the ASCII letters "PNG", so bytes 1 to
        // 3 are enough to recognise the image.
        assertEquals("PNG", new String(head, 1, 3, "US-ASCII"));
        // The operator name was laid out for the image; the status message, hidden here, stays so.
        assertTrue(details.findViewById(R.id.operatorName).getHeight() > 0);
        assertEquals(View.GONE, details.findViewById(R.id.statusMessage).getVisibility());
    }

    @Test
    public void myBookingsArePagedSortableAndOpenTheirDetails() throws Exception {
        signInAgent("agent1", "agent123");
        // One booking on the 20:00 bus is made first, then ten on the 08:00 bus, eleven in all.
        final String lateBus = agentBooking(agentOptionTomorrow(1, 1), "A1").id;
        BookableOptionRep morningBus = agentOptionTomorrow(0, 1);
        for (String seatNo : "A1 A2 A3 B1 B2 B3 C1 C2 C3 D1".split(" ")) {
            agentBooking(morningBus, seatNo);
        }
        final MyBookingsActivity bookings = Robolectric.buildActivity(MyBookingsActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) bookings.findViewById(R.id.myBookingListView);
        // The list is read once, and the waits below poll this same list object as the adapter
        // fills it.
        final List<Object> rows = ((BookingInfoViewAdapter) list.getAdapter()).getContentList();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Eleven rows on the first load means ten bookings plus the load-more row at index
                // 10.
                return rows.size() == 11;
            }
        });
        assertTrue(rows.get(10) instanceof BookingInfoViewAdapter.LoadMoreItem);
        // Clicking the load-more row asks for the next page.
        click(list, 10);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The size stays at 11 because the load-more row is replaced by the eleventh
                // booking, the 20:00 one.
                return rows.size() == 11 && rows.get(10) instanceof BookingInfoRep;
            }
        });
        assertEquals(lateBus, ((BookingInfoRep) rows.get(10)).id);

        shadowOf(bookings).clickMenuItem(R.id.action_sort);
        // Choosing the first sort option reloads the list with the 20:00 booking at the top.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows.get(0) instanceof BookingInfoRep && ((BookingInfoRep) rows.get(0)).id.equals(lateBus);
            }
        });
        // The load-more row at index 10 again shows that sorting starts paging over from the first
        // page.
        assertTrue(rows.get(10) instanceof BookingInfoViewAdapter.LoadMoreItem);
        click(list, 0);
        Intent next = shadowOf(bookings).getNextStartedActivity();
        assertEquals(BookingDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(lateBus, next.getStringExtra(BookingDetailsActivity.INTENT_KEY_BOOKING_ID));
        // Opening a row also stores that booking as the current one, which the details screen
        // reads.
        assertEquals(lateBus, app.getCurrentBooking().id);
    }

    /**
     * A RecyclerView creates no row views until it is measured and laid out. The 20000-pixel
     * height leaves room for every row up to index 10, without which
     * findViewHolderForAdapterPosition would return null for rows not laid out.
     */
    private static void click(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 20000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void bookingConfirmationFetchesAndShowsItsBooking() throws Exception {
        signInAgent("agent1", "agent123");
        BookingInfoRep booking = agentBooking(agentOptionTomorrow(0, 1), "A1");
        Intent intent = new Intent(app, BookingConfirmationActivity.class)
                .putExtra(BookingConfirmationActivity.INTENT_KEY_BOOKING_ID, booking.id);
        BookingConfirmationActivity confirmation = Robolectric.buildActivity(BookingConfirmationActivity.class, intent).setup().get();
        // The screen fetches the booking by id in the background, so the test waits until the
        // reference number appears.
        waitForText(confirmation, R.id.bookingRefNumber, booking.bookingReferenceNumber);
        assertEquals("Aung Aung", textOf(confirmation, R.id.traveller));
        // The booking was never paid, so it is still PROCESSING.
        assertEquals("PROCESSING", textOf(confirmation, R.id.bookingStatus));
        assertEquals("Yangon - Mandalay", textOf(confirmation, R.id.bookingRoute));
        assertEquals(booking.id, app.getCurrentBooking().id);
    }
}
