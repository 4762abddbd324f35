/*
 * Drives the agent's booking screens one at a time under Robolectric, against the booking server
 * that AppTestSupport starts fresh for each test. The path runs from the main menu to search,
 * results, seat assignment, traveller details and then payment. Each test seeds only the state its
 * screen reads, such as the access token, the search criteria, the bookable option or a seat hold.
 * It then clicks through the real views and checks the next started Intent and the application
 * state that the screen leaves behind. Calls to the server finish on other threads, so the tests
 * poll with waitFor helpers rather than asserting straight away.
 */
package com.ixdadex.busapp;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.ixdadex.busapp.dtos.BusSearchCriteria;
import com.ixdadex.busapp.helpers.LocaleFontPreferenceHelper;
import com.ixdadex.busapp.rest.models.BookableOptionRep;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class AgentBookingFlowTest extends AppTestSupport {

    @Test
    public void mainMenuOpensItsScreensAndHidesTheInvoiceButtons() {
        // setup() takes the activity through create, start and resume, so the menu buttons are
        // laid out and clickable.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, main.findViewById(R.id.viewOutstandingInvoicesButton).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.viewPaidInvoicesButton).getVisibility());
        // The two arrays are paired by index: the button at position i must open the screen at
        // position i, so both arrays need the same length.
        int[] buttons = {R.id.searchBusButton, R.id.viewMyBookingsButton, R.id.viewContactButton, R.id.viewPhotosButton};
        Class<?>[] screens = {SearchTripActivity.class, MyBookingsActivity.class, HelpActivity.class, GalleryActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // started() takes the next started Intent off the shadow's queue, so each click's
            // Intent is checked before the next click adds its own.
            assertEquals(screens[i].getName(), started(main));
        }
    }

    @Test
    public void searchKeepsTheCriteriaAndOpensTheResults() throws Exception {
        signInAgent("agent1", "agent123");
        SearchTripActivity search = Robolectric.buildActivity(SearchTripActivity.class).setup().get();
        // The search screen fills its source name from a background call, so the test waits for
        // "Yangon" before clicking search.
        waitForText(search, R.id.sourceName, "Yangon");
        search.findViewById(R.id.searchButton).performClick();
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(TripResultsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Yangon", next.getStringExtra(TripResultsActivity.INTENT_KEY_SOURCE_NAME));
        assertEquals("Mandalay", next.getStringExtra(TripResultsActivity.INTENT_KEY_DESTINATION_NAME));
        BusSearchCriteria criteria = app.getCurrentBusSearchCriteria();
        // The four criteria values are joined into one string so that a single assertion covers
        // all of them: from L01, to L02, one person, not a foreigner.
        assertEquals("L01 L02 1 false", criteria.getFromLocationId() + " " + criteria.getToLocationId() + " "
                + criteria.getNumPersons() + " " + criteria.isForeigner());
    }

    @Test
    public void resultsListTheTripsAndOpenSeatAssignment() throws Exception {
        signInAgent("agent1", "agent123");
        // Tomorrow's date keeps the trip in the future; the criteria are set directly, as the
        // search screen would leave them, with 2 persons.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        app.setCurrentBusSearchCriteria(new BusSearchCriteria("L01", "L02", tomorrow.getTime(), 2, false));
        Intent intent = new Intent(app, TripResultsActivity.class)
                .putExtra(TripResultsActivity.INTENT_KEY_SOURCE_NAME, "Yangon")
                .putExtra(TripResultsActivity.INTENT_KEY_DESTINATION_NAME, "Mandalay");
        TripResultsActivity results = Robolectric.buildActivity(TripResultsActivity.class, intent).setup().get();
        final ListView list = (ListView) results.findViewById(R.id.tripResultsListView);
        // The results arrive from a background call, and the adapter is only set once they are in,
        // so a null adapter means the list is still loading.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        assertEquals("Yangon - Mandalay", results.getTitle().toString());
        // The server offers three buses on this route for tomorrow.
        assertEquals(3, list.getAdapter().getCount());
        // Clicking position 0 with a null view is enough to pick the first option, which the
        // screen stores as the current bookable option.
        list.performItemClick(null, 0, 0);
        Intent next = shadowOf(results).getNextStartedActivity();
        BookableOptionRep option = app.getCurrentBookableOption();
        assertEquals(SeatAssignmentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(option.tripId, next.getStringExtra(SeatAssignmentActivity.INTENT_TRIP_ID));
        assertEquals(option.subRouteId, next.getStringExtra(SeatAssignmentActivity.INTENT_SUBROUTE_ID));
        // The 2 passed on comes from the criteria's person count set above.
        assertEquals(2, next.getIntExtra(SeatAssignmentActivity.INTENT_NUMBER_OF_TICKETS, 0));
        // getHours reads the departure in the local time zone; 8 confirms that position 0 is the
        // morning bus.
        assertEquals(8, option.scheduleRep.departureDateTime.getHours());
    }

    /**
     * Searches the view tree depth first for a Button whose text equals the seat number, and
     * returns null when there is none. A missing seat therefore fails the calling test with a
     * NullPointerException on performClick.
     */
    private static Button seat(View view, String seatNo) {
        if (view instanceof Button && seatNo.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        // Putting the instanceof check in the loop condition means a leaf view that is not a
        // Button skips the loop and falls through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = seat(((ViewGroup) view).getChildAt(i), seatNo);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void chosenSeatsAreHeldAndTravellerInfoOpens() throws Exception {
        signInAgent("agent1", "agent123");
        // The option is taken at index 0 with 2 seats, and is also stored as the current criteria
        // and current option for the screen to read.
        BookableOptionRep option = agentOptionTomorrow(0, 2);
        Intent intent = new Intent(app, SeatAssignmentActivity.class)
                .putExtra(SeatAssignmentActivity.INTENT_TRIP_ID, option.tripId)
                .putExtra(SeatAssignmentActivity.INTENT_SUBROUTE_ID, option.subRouteId)
                .putExtra(SeatAssignmentActivity.INTENT_NUMBER_OF_TICKETS, 2);
        SeatAssignmentActivity seats = Robolectric.buildActivity(SeatAssignmentActivity.class, intent).setup().get();
        // "Selected: 0/2" only appears once the seat map has loaded, which is what lets the clicks
        // below find their buttons.
        waitForText(seats, R.id.seat_selection_info, "Selected: 0/2");
        View grid = seats.findViewById(R.id.seatsTableLayout);
        seat(grid, "A1").performClick();
        // With one of the two seats chosen, continue stays disabled until the count reaches the
        // number of tickets.
        assertFalse(seats.findViewById(R.id.continue_button).isEnabled());
        seat(grid, "C2").performClick();
        assertEquals("Selected: 2/2", textOf(seats, R.id.seat_selection_info));
        seats.findViewById(R.id.continue_button).performClick();
        // Continue holds the seats on the server before it moves on, so the test waits for the
        // started Intent instead of reading it at once.
        Intent next = waitForStartedActivity(seats);
        assertEquals(TravellerInfoActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(next.getStringExtra(TravellerInfoActivity.SEATS_RESERVATION_ID));
        // The seats are compared as sets because the order of the list is not checked.
        assertEquals(new HashSet<>(Arrays.asList("A1", "C2")),
                new HashSet<>(next.getStringArrayListExtra(TravellerInfoActivity.INTENT_KEY_SEAT_NUMBERS)));
    }

    @Test
    public void travellerInfoBooksWithTheDeviceLabelAndOpensPayment() throws Exception {
        signInAgent("agent1", "agent123");
        // The device label is stored before the screen opens, so the booking can pick it up when
        // it is submitted.
        LocaleFontPreferenceHelper.setDeviceLabel(app, "Counter 2");
        ArrayList<String> seatNos = new ArrayList<>(Arrays.asList("B1"));
        Intent intent = new Intent(app, TravellerInfoActivity.class)
                .putExtra(TravellerInfoActivity.SEATS_RESERVATION_ID, agentHold(agentOptionTomorrow(0, 1), "B1"))
                .putStringArrayListExtra(TravellerInfoActivity.INTENT_KEY_SEAT_NUMBERS, seatNos);
        TravellerInfoActivity info = Robolectric.buildActivity(TravellerInfoActivity.class, intent).setup().get();
        ((EditText) info.findViewById(R.id.primaryTravellerNameEditText)).setText("Aung Aung");
        ((EditText) info.findViewById(R.id.phoneEditText)).setText("09421234567");
        ((EditText) info.findViewById(R.id.noteEditText)).setText("Window seat");
        // The group type is chosen from a dialog, and item 0 is taken. Submitting also depends on
        // the name and phone typed above.
        info.findViewById(R.id.travellerGroupTypeBoard).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        info.findViewById(R.id.submitReservation).performClick();
        Intent next = waitForStartedActivity(info);
        assertEquals(PaymentMethodActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(app.getCurrentBooking().id, next.getStringExtra(PaymentMethodActivity.INTENT_KEY_BOOKING_ID));
        assertEquals(seatNos, next.getStringArrayListExtra(PaymentMethodActivity.INTENT_KEY_SEAT_NUMBERS));
        // The special request is sent as the device label in square brackets, a space, and then
        // the typed note.
        assertEquals("[Counter 2] Window seat", app.getCurrentBooking().specialRequest);
    }
}
