/*
 * Drives the direct-sales customer screens under Robolectric: main menu, trip search, results,
 * seat choice, traveller details and payment. Each test checks which activity a step starts and
 * what it passes on. A @Before sign-in runs first. The dialog helpers wait for the newest
 * AlertDialog and idle the main looper after a button press, so tests handle dialogs in the order
 * they appear. Later screens are often built directly from an Intent with the same extras an
 * earlier screen sends, after setting the app's current bookable option as a results tap would.
 * Some tests swap the backend for a MockWebServer to script replies and inspect requests.
 */
package com.ixdadex.busapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixdadex.busapp.dtos.BusSearchCriteria;
import com.ixdadex.busapp.rest.SingleOperatorRestApiBuilder;
import com.ixdadex.busapp.rest.models.BookableOptionRep;
import com.ixdadex.busapp.rest.models.BookingAttemptDescriptorRep;
import com.ixdadex.busapp.rest.models.BookingInfoRep;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DirectSalesBookingFlowTest extends AppTestSupport {

    private static final String EMAIL = "kyaw@example.com";
    /**
     * Built from the REST layer's Gson builder rather than a plain Gson, so JSON queued on the
     * mock server and bodies read back from it are handled with the same settings as the app's
     * client.
     */
    private final Gson gson = SingleOperatorRestApiBuilder.getGsonBuilder().create();

    @Before
    public void signIn() throws Exception {
        signInCustomer(EMAIL);
    }

    /**
     * Polls until the newest dialog is both showing and titled exactly as asked. The title check
     * stops an older dialog, such as a date picker just confirmed, from being mistaken for the one
     * a step should raise.
     */
    private static AlertDialog dialog(final String title) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing() && title.equals(shadowOf(dialog).getTitle().toString());
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs whatever the click posted, such as the dismissal and its
        // listeners, before the caller asserts on the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects each adapter entry's toString in adapter order, so list dialogs can be compared as
     * plain display text.
     */
    private static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            items.add(dialog.getListView().getAdapter().getItem(i).toString());
        }
        return items;
    }

    /**
     * Opens the date dialog through the dateMonthDay view and sets it to today plus daysAhead.
     * Calendar.add carries the day over month and year ends. Returns the chosen day in the same
     * yyyy-MM-dd form used by the criteria string and the request query.
     */
    private static String pickDate(Activity activity, int daysAhead) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, daysAhead);
        activity.findViewById(R.id.dateMonthDay).performClick();
        // Assumes the tap left a DatePickerDialog as the newest dialog; any other dialog type
        // fails this cast.
        DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        press(picker, BUTTON_POSITIVE);
        return day(day.getTime());
    }

    private static String day(Date date) {
        // Locale.ENGLISH keeps the digits and pattern independent of the device default, so the
        // text matches what the request path carries.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(date);
    }

    /**
     * Flattens the app's current search criteria (from id, to id, seats, foreigner flag, day) into
     * one space-separated string, so a single assert covers all five, as in "L02 L03 3 true " plus
     * the day.
     */
    private String criteria() {
        BusSearchCriteria c = app.getCurrentBusSearchCriteria();
        return c.getFromLocationId() + " " + c.getToLocationId() + " " + c.getNumPersons() + " " + c.isForeigner() + " " + day(c.getDate());
    }

    @Test
    public void mainScreenOpensItsJobs() {
        DirectSalesMainActivity main = Robolectric.buildActivity(DirectSalesMainActivity.class).setup().get();
        int[] buttons = {R.id.searchBusButton, R.id.viewMyBookingsButton, R.id.viewContactButton, R.id.viewPhotosButton};
        Class<?>[] screens = {DirectSalesSearchTripActivity.class, DirectSalesMyBookingsActivity.class, HelpActivity.class, GalleryActivity.class};
        // Buttons and expected screens are paired by index; each click should start exactly the
        // screen at the same position.
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), started(main));
        }
        shadowOf(main).clickMenuItem(R.id.action_font_settings);
        assertEquals(SettingsActivity.class.getName(), started(main));
    }

    private DirectSalesSearchTripActivity searchForm() throws Exception {
        DirectSalesSearchTripActivity search = Robolectric.buildActivity(DirectSalesSearchTripActivity.class).setup().get();
        // Waiting for the default destination text means the location list has loaded, so later
        // taps act on real data.
        waitForText(search, R.id.destinationName, "Mandalay");
        return search;
    }

    @Test
    public void searchPicksSortedPlacesNeverTheSameWithDateSeatsAndType() throws Exception {
        DirectSalesSearchTripActivity search = searchForm();
        assertEquals("Yangon", textOf(search, R.id.sourceName));
        search.findViewById(R.id.sourceBoard).performClick();
        AlertDialog from = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("Bago", "Mandalay", "Meiktila", "Naypyitaw", "Yangon"), items(from));
        // Index 1 in the sorted list is Mandalay, which is already the destination. The next
        // assert expects Yangon as destination, so picking the destination as source swaps the two
        // rather than making them equal.
        shadowOf(from).clickOnItem(1);
        assertEquals("Mandalay Yangon", textOf(search, R.id.sourceName) + " " + textOf(search, R.id.destinationName));
        search.findViewById(R.id.destinationBoard).performClick();
        AlertDialog to = ShadowAlertDialog.getLatestAlertDialog();
        // The destination list leaves out the current source, so the form can't end up with the
        // same place at both ends.
        assertFalse(items(to).contains("Mandalay"));
        shadowOf(to).clickOnItem(items(to).indexOf("Naypyitaw"));
        search.findViewById(R.id.numberOfSeats).performClick();
        AlertDialog seats = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9"), items(seats));
        // Index 2 of the seat list is "3", which shows up as the seat count in the criteria
        // checked at the end.
        shadowOf(seats).clickOnItem(2);
        search.findViewById(R.id.travellerType).performClick();
        // The first traveller type becomes isForeigner true in the stored criteria.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        String date = pickDate(search, 3);
        search.findViewById(R.id.searchButton).performClick();
        Intent results = shadowOf(search).getNextStartedActivity();
        assertEquals(DirectSalesTripResultsActivity.class.getName(), results.getComponent().getClassName());
        assertEquals("Mandalay - Naypyitaw", results.getStringExtra(DirectSalesTripResultsActivity.INTENT_KEY_SOURCE_NAME)
                + " - " + results.getStringExtra(DirectSalesTripResultsActivity.INTENT_KEY_DESTINATION_NAME));
        // L02 and L03 are the ids the search stores for Mandalay and Naypyitaw, and the date is
        // the one set through the picker.
        assertEquals("L02 L03 3 true " + date, criteria());
    }

    @Test
    public void searchSendsLapsedSignInToLoginAndClosesOnOtherErrors() throws Exception {
        // A token the backend rejects: the screen must clear it, open login and finish itself
        // instead of staying on an unusable form.
        app.setDirectSalesAuthToken("lapsed");
        DirectSalesSearchTripActivity search = Robolectric.buildActivity(DirectSalesSearchTripActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), waitForStartedActivity(search).getComponent().getClassName());
        assertFalse(app.hasDirectSalesAuthToken());
        assertTrue(search.isFinishing());

        // With the shared test server stopped, the location load fails for a reason other than
        // sign-in. The screen then shows an Error dialog and finishes only once it is
        // acknowledged.
        server.stop();
        DirectSalesSearchTripActivity failed = Robolectric.buildActivity(DirectSalesSearchTripActivity.class).setup().get();
        AlertDialog error = dialog("Error");
        assertFalse(failed.isFinishing());
        press(error, BUTTON_POSITIVE);
        assertTrue(failed.isFinishing());
    }

    @Test
    public void searchMenuChangesPasswordAndLogsOut() throws Exception {
        DirectSalesSearchTripActivity search = searchForm();
        shadowOf(search).clickMenuItem(R.id.action_change_password);
        assertEquals(ChangePasswordActivity.class.getName(), started(search));
        shadowOf(search).clickMenuItem(R.id.action_logout);
        assertEquals(LoginActivity.class.getName(), started(search));
        assertTrue(search.isFinishing());
        // Logging out clears the stored token as well as finishing, so a later launch won't reuse
        // the session.
        assertFalse(app.hasDirectSalesAuthToken());
    }

    private DirectSalesTripResultsActivity results() throws Exception {
        DirectSalesTripResultsActivity activity = Robolectric.buildActivity(DirectSalesTripResultsActivity.class).setup().get();
        // The progress wrapper disappearing marks the end of the trip load, whether it succeeded
        // or failed.
        waitUntilGone(activity, R.id.progressBarWrapper);
        return activity;
    }

    private static String cell(ListView list, int row, int id) {
        // Asks the adapter for a fresh row with no recycled view, so the text comes straight from
        // binding that position, with no list layout needed.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    private static int picture(ListView list, int row) {
        View view = list.getAdapter().getView(row, null, list).findViewById(R.id.listview_item_event_departure_image);
        // Robolectric's drawable shadow records the resource id it was created from, which lets
        // the test tell the morning icon from the night one.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void resultsListOptionsAndOpenSeatsOfTappedRow() throws Exception {
        // Asks for two tickets, so prices show as per-ticket times two: 26,000 x 2 gives 52,000
        // MMK.
        List<BookableOptionRep> options = searchTomorrow("L07", "L02", 2);
        DirectSalesTripResultsActivity activity = results();
        ListView list = (ListView) activity.findViewById(R.id.tripResultsListView);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("9:30 AM (Morning) - VIP (2+1)", cell(list, 0, R.id.listview_item_event_name));
        // The row title uses the 9:30 AM time, while the description also lists the trip's 8:00 AM
        // Yangon start, then a stop and the same 9:30 AM.
        assertTrue(cell(list, 0, R.id.listview_item_event_source_description).matches("Yangon -8:00 AM, .+-9:30 AM"));
        assertEquals("26,000 per ticket x 2 52,000 MMK", cell(list, 0, R.id.per_ticket) + " "
                + cell(list, 0, R.id.price_amount) + " " + cell(list, 0, R.id.price_currency));
        assertEquals(R.drawable.ic_morning, picture(list, 0));
        assertEquals(R.drawable.ic_night, picture(list, 2));

        // Tapping row 1 must forward that option's trip id, sub-route id and the ticket count. It
        // must also store the option as the app's current one, which the seat screen then uses.
        shadowOf(list).performItemClick(1);
        Intent seats = shadowOf(activity).getNextStartedActivity();
        assertEquals(DirectSalesSeatAssignmentActivity.class.getName(), seats.getComponent().getClassName());
        assertEquals(options.get(1).tripId + " " + options.get(1).subRouteId + " 2",
                seats.getStringExtra(DirectSalesSeatAssignmentActivity.INTENT_TRIP_ID) + " "
                + seats.getStringExtra(DirectSalesSeatAssignmentActivity.INTENT_SUBROUTE_ID) + " "
                + seats.getIntExtra(DirectSalesSeatAssignmentActivity.INTENT_NUMBER_OF_TICKETS, 0));
        assertEquals(options.get(1).tripId, app.getCurrentBookableOption().tripId);
    }

    @Test
    public void resultsSortByDepartureAndReloadForANewDate() throws Exception {
        List<BookableOptionRep> options = searchTomorrow("L07", "L02", 1);
        // The server is given the options in reverse, so the ascending 9:30 AM then 9:30 PM order
        // on screen can only come from the activity's own sorting.
        Collections.reverse(options);
        MockWebServer mock = replaceServerWithMock();
        mock.enqueue(new MockResponse().setBody(gson.toJson(options)));
        mock.enqueue(new MockResponse().setBody("[]"));
        DirectSalesTripResultsActivity activity = results();
        ListView list = (ListView) activity.findViewById(R.id.tripResultsListView);
        assertTrue(cell(list, 0, R.id.listview_item_event_name).startsWith("9:30 AM"));
        assertTrue(cell(list, 1, R.id.listview_item_event_name).startsWith("9:30 PM"));
        // Uses up the first load's request, so the next takeRequest returns the one caused by the
        // date change.
        mock.takeRequest();

        String date = pickDate(activity, 2);
        waitForText(activity, R.id.statusMessage, activity.getString(R.string.label_no_trip_found));
        // The reload asks for the newly picked day with the same ticket count, in that query
        // order.
        assertTrue(mock.takeRequest().getPath().contains("departuredate=" + date + "&numberofticket=1"));
        assertEquals(0, list.getAdapter().getCount());
        // With the mock shut down, the next reload fails to connect. The screen then shows the
        // connection error and drops the adapter altogether rather than keeping the old empty
        // list.
        mock.shutdown();
        pickDate(activity, 3);
        waitForText(activity, R.id.statusMessage, "Internet Connection Error");
        assertNull(list.getAdapter());
    }

    private DirectSalesSeatAssignmentActivity seatsFor(BookableOptionRep option) throws Exception {
        // Sets the current option and the Intent extras exactly as a results tap does, then waits
        // for the "Selected" counter, which appears once the seat map has loaded.
        app.setCurrentBookableOption(option);
        Intent intent = new Intent(app, DirectSalesSeatAssignmentActivity.class)
                .putExtra(DirectSalesSeatAssignmentActivity.INTENT_TRIP_ID, option.tripId)
                .putExtra(DirectSalesSeatAssignmentActivity.INTENT_SUBROUTE_ID, option.subRouteId)
                .putExtra(DirectSalesSeatAssignmentActivity.INTENT_NUMBER_OF_TICKETS, option.numberOfTicket);
        DirectSalesSeatAssignmentActivity activity = Robolectric.buildActivity(DirectSalesSeatAssignmentActivity.class, intent).setup().get();
        waitForText(activity, R.id.seat_selection_info, "Selected");
        return activity;
    }

    /** Taps the seat at a grid place (1-based): the VIP bus has A1 at 1,1, A2 at 1,3, A3 at 1,4, B1 at 2,1. */
    private static void tap(Activity activity, int row, int column) {
        // Table rows and row children are 0-based, so the 1-based grid position is shifted down by
        // one on both axes.
        TableLayout table = (TableLayout) activity.findViewById(R.id.seatsTableLayout);
        ((TableRow) table.getChildAt(row - 1)).getChildAt(column - 1).performClick();
    }

    @Test
    public void seatsChosenAreReservedForTravellerInfo() throws Exception {
        BookableOptionRep option = searchTomorrow("L01", "L02", 2).get(0);
        DirectSalesSeatAssignmentActivity activity = seatsFor(option);
        // The summary's date part is the departure day in English "MMM dd" form. The expected
        // total of 56,000 is for the two tickets on this L01 to L02 option.
        String date = new SimpleDateFormat("MMM dd", Locale.ENGLISH).format(option.scheduleRep.departureDateTime);
        assertEquals(date + ", 8:00 AM (Yangon) - Morning Bus - VIP (2+1)\nYangon - Mandalay | Bus No. 1A/4528 | Total: 56,000",
                textOf(activity, R.id.tripSummaryTextView));
        tap(activity, 1, 1);
        tap(activity, 1, 3);
        assertEquals("Selected: 2/2", textOf(activity, R.id.seat_selection_info));
        activity.findViewById(R.id.continue_button).performClick();

        Intent traveller = waitForStartedActivity(activity);
        assertEquals(DirectSalesTravellerInfoActivity.class.getName(), traveller.getComponent().getClassName());
        // A reservation id on the next Intent shows the continue tap put the chosen seats on hold
        // before moving on.
        assertNotNull(traveller.getStringExtra(DirectSalesTravellerInfoActivity.SEATS_RESERVATION_ID));
        List<String> seatNumbers = traveller.getStringArrayListExtra(DirectSalesTravellerInfoActivity.INTENT_KEY_SEAT_NUMBERS);
        // Sorted first because only the set of seats is checked, not the order they are sent in.
        Collections.sort(seatNumbers);
        assertEquals(Arrays.asList("A1", "A2"), seatNumbers);
    }

    @Test
    public void seatsTakeExactlyTheTicketsAmongAvailableAndShowRefusal() throws Exception {
        BookableOptionRep option = searchTomorrow("L01", "L02", 2).get(0);
        // B1 is held by a separate reservation before the screen opens, so tapping it must be
        // refused with the hold dialog and leave the count at 0/2.
        reserveSeats(option, "B1");
        DirectSalesSeatAssignmentActivity activity = seatsFor(option);
        Button next = (Button) activity.findViewById(R.id.continue_button);
        tap(activity, 2, 1);
        assertTrue(shadowOf(dialog("Temporarily Hold")).getMessage().toString().contains("another user"));
        assertEquals("Selected: 0/2", textOf(activity, R.id.seat_selection_info));
        tap(activity, 1, 1);
        tap(activity, 1, 3);
        // A third tap while 2/2 are chosen is ignored, so the count stays at the ticket number and
        // never goes over it.
        tap(activity, 1, 4);
        assertEquals("Selected: 2/2", textOf(activity, R.id.seat_selection_info));
        assertTrue(next.isEnabled());
        // Freeing A2 drops the count below the ticket number and disables continue. Tapping A3
        // fills it again, leaving A1 and A3 chosen.
        tap(activity, 1, 3);
        assertFalse(next.isEnabled());
        tap(activity, 1, 4);
        assertTrue(next.isEnabled());

        // A3 is taken by someone else after it was chosen. Continue must then report exactly that
        // seat and stay on this screen.
        reserveSeats(option, "A3");
        next.performClick();
        assertEquals("Seats no longer available: A3", shadowOf(dialog("Seat Assign Error")).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Builds the traveller screen from a reservation id and seat list, the same two extras the
     * seat screen sends on continue.
     */
    private DirectSalesTravellerInfoActivity travellerInfo(String reservationId, String... seats) {
        Intent intent = new Intent(app, DirectSalesTravellerInfoActivity.class)
                .putExtra(DirectSalesTravellerInfoActivity.SEATS_RESERVATION_ID, reservationId)
                .putStringArrayListExtra(DirectSalesTravellerInfoActivity.INTENT_KEY_SEAT_NUMBERS, new ArrayList<>(Arrays.asList(seats)));
        return Robolectric.buildActivity(DirectSalesTravellerInfoActivity.class, intent).setup().get();
    }

    private static void fill(Activity activity, String name, String phone) {
        ((EditText) activity.findViewById(R.id.primaryTravellerNameEditText)).setText(name);
        ((EditText) activity.findViewById(R.id.phoneEditText)).setText(phone);
    }

    @Test
    public void travellerSubmitNeedsNamePhoneAndGroupAndSendsDeviceAndEmail() throws Exception {
        app.setCurrentBookableOption(searchTomorrow("L01", "L02", 2).get(0));
        MockWebServer mock = replaceServerWithMock();
        // Queued before the screen is built. The first request the mock records is read back below
        // as the submitted booking, and its id and hash must reach the payment screen.
        mock.enqueue(new MockResponse().setBody("{\"id\":77,\"integrityHash\":\"h77\"}"));
        DirectSalesTravellerInfoActivity activity = travellerInfo("H1", "A1", "A2");
        Button submit = (Button) activity.findViewById(R.id.submitReservation);
        fill(activity, "Aung", "094211");
        // A valid name and phone alone still leave submit disabled until a traveller group is
        // chosen.
        assertFalse(submit.isEnabled());
        activity.findViewById(R.id.travellerGroupTypeBoard).performClick();
        AlertDialog groups = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, items(groups).size());
        shadowOf(groups).clickOnItem(2);
        assertTrue(submit.isEnabled());
        // Two letters of name, or five digits of phone, each disable submit again, while "Aung"
        // and six digits are accepted.
        fill(activity, "Au", "094211");
        assertFalse(submit.isEnabled());
        fill(activity, "Aung", "09421");
        assertFalse(submit.isEnabled());
        fill(activity, "Aung", "094211");
        submit.performClick();

        Intent payment = waitForStartedActivity(activity);
        assertEquals(DirectSalesPaymentMethodActivity.class.getName(), payment.getComponent().getClassName());
        assertEquals(77L, payment.getLongExtra(DirectSalesPaymentMethodActivity.INTENT_KEY_BOOKING_ATTEMPT_ID, 0));
        assertEquals("h77", payment.getStringExtra(DirectSalesPaymentMethodActivity.INTENT_KEY_BOOKING_ATTEMPT_INTEGRITY_HASH));
        BookingInfoRep sent = gson.fromJson(mock.takeRequest().getBody().readUtf8(), BookingInfoRep.class);
        // Besides the form fields, the request carries the reservation id from the Intent, the
        // app's installation id and the signed-in email. The third group item is sent as MIXED.
        assertEquals("H1 " + app.getInstallationID() + " " + EMAIL + " MIXED",
                sent.reservedSeatId + " " + sent.deviceNumber + " " + sent.userEmail + " " + sent.primaryTraveller.travellerGroupType);
    }

    private DirectSalesPaymentMethodActivity payment(long attemptId, String hash) {
        // The support helper runs before the activity is built, because the payment screen starts
        // its browser tab as soon as it is set up.
        installChromeStandIn();
        Intent intent = new Intent(app, DirectSalesPaymentMethodActivity.class)
                .putExtra(DirectSalesPaymentMethodActivity.INTENT_KEY_BOOKING_ATTEMPT_ID, attemptId)
                .putExtra(DirectSalesPaymentMethodActivity.INTENT_KEY_BOOKING_ATTEMPT_INTEGRITY_HASH, hash);
        return Robolectric.buildActivity(DirectSalesPaymentMethodActivity.class, intent).setup().get();
    }

    @Test
    public void paymentOpensOperatorPageInCustomTab() throws Exception {
        // Creates a real booking attempt (one reserved seat, no special request), so the id and
        // integrity hash put in the tab URL come from the backend.
        BookingAttemptDescriptorRep attempt = bookSeats(reserveSeats(searchTomorrow("L01", "L02", 1).get(0), "A1"), "Aung", null);
        Intent tab = waitForStartedActivity(payment(attempt.id, attempt.integrityHash));
        // The Custom Tabs SESSION extra shows the page is opened as a custom tab rather than a
        // plain browser view.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
        assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1:8089/web/paymentselection/" + attempt.id + "?integrity="
                + attempt.integrityHash, tab.getAction() + " " + tab.getDataString());
    }

    @Test
    public void paymentBackAndUpAskBeforeLeaving() throws Exception {
        // Back and Up raise the same confirmation. The negative button keeps the screen, and only
        // the positive one finishes it.
        DirectSalesPaymentMethodActivity activity = payment(1, "h");
        activity.onBackPressed();
        press(dialog("Dismiss the current selection?"), BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        press(dialog("Dismiss the current selection?"), BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
