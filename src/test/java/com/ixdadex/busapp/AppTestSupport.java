package com.ixdadex.busapp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdadex.busapp.dtos.BusSearchCriteria;
import com.ixdadex.busapp.dtos.User;
import com.ixdadex.busapp.rest.models.AuthenticationTokenRep;
import com.ixdadex.busapp.rest.models.BookableOptionRep;
import com.ixdadex.busapp.rest.models.BookingAttemptDescriptorRep;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.BusRep;
import com.ixdadex.busapp.rest.models.CredentialsRep;
import com.ixdadex.busapp.rest.models.PinChallengeRep;
import com.ixdadex.busapp.rest.models.PinRequestRep;
import com.ixdadex.busapp.rest.models.ReservedSeatRep;
import com.ixdadex.busapp.rest.models.SeatRep;
import com.ixdadex.busapp.rest.models.TravellerGroupType;
import com.ixdadex.busapp.rest.models.TravellerRep;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import okhttp3.Headers;
import okhttp3.mockwebserver.MockWebServer;
import retrofit2.Response;
import stubs.BookingServer;
import stubs.ChromeCustomTabsService;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the screen tests: the stand-in server of stubs/ on the port the endpoint settings name,
 * fresh for each test, and helpers to sign in and to wait for the app's background calls.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    protected BookingServer server;
    protected MainApplication app;

    @Before
    public void startServer() throws Exception {
        server = BookingServer.start(BookingServer.DEFAULT_PORT);
        app = (MainApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (the app's calls finish on other threads). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in 10 s");
    }

    protected static void waitForText(final Activity activity, final int viewId, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                TextView view = (TextView) activity.findViewById(viewId);
                return view != null && view.getText().toString().contains(text);
            }
        });
    }

    protected static Intent waitForStartedActivity(final Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    /** The class name of the next screen the activity started. */
    protected static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    protected static void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(text);
            }
        });
    }

    /** True when some visible TextView under the view shows the text. */
    protected static boolean showsText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Signs the agent in as LoginActivity does, keeping the token and the user. */
    protected void signInAgent(String username, String password) throws Exception {
        CredentialsRep credentials = new CredentialsRep();
        credentials.username = username;
        credentials.password = password;
        credentials.appId = app.getInstallationID();
        Response<AuthenticationTokenRep> response = app.getRestApi().authenticate(credentials).execute();
        Headers headers = response.headers();
        app.setAccessToken(response.body().authenticationToken);
        app.setLastLoggedInUserInfo(new User(headers.get("Userid"), username, password, headers.get("Locationid")));
    }

    /** Signs a direct-sales customer in with the PIN the server mailed. */
    protected void signInCustomer(String email) throws Exception {
        PinRequestRep request = new PinRequestRep();
        request.contactType = "email";
        request.contactDetail = email;
        PinRequestRep requested = app.getSingleOperatorRestApi().postPinRequest(request).execute().body();
        PinChallengeRep challenge = new PinChallengeRep();
        challenge.contactType = "email";
        challenge.contactDetail = email;
        challenge.pinHash = requested.pinHash;
        String mail = server.lastMailTo(email);
        challenge.pinNumber = mail.substring(mail.lastIndexOf(' ') + 1);
        app.setDirectSalesAuthToken(app.getSingleOperatorRestApi().postPinChallenge(challenge).execute().body().authenticationToken);
        app.setDirectSalesUserEmail(email);
    }

    /** Lets the payment screens bind Chrome's custom-tabs service: the stand-in of stubs/. */
    protected static void installChromeStandIn() {
        ChromeCustomTabsService service = Robolectric.setupService(ChromeCustomTabsService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.chrome", ChromeCustomTabsService.class.getName()),
                service.onBind(new Intent()));
    }

    /** Keeps tomorrow's search criteria as the search screens do; returns the date as the results screens send it. */
    private String keepTomorrowCriteria(String fromId, String toId, int seats) {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        app.setCurrentBusSearchCriteria(new BusSearchCriteria(fromId, toId, tomorrow.getTime(), seats, false));
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(tomorrow.getTime());
    }

    /** A hold request for the seats (by seat number) of the option's bus, as the seat screens build it. */
    private static ReservedSeatRep holdRequest(BookableOptionRep option, List<BusRep> buses, String... seatNos) {
        ReservedSeatRep request = new ReservedSeatRep();
        request.subRouteId = option.subRouteId;
        request.reservedSeatIdList = new ArrayList<>();
        for (SeatRep seat : buses.get(0).seatRepList) {
            if (Arrays.asList(seatNos).contains(seat.seatNo)) {
                request.reservedSeatIdList.add(seat.id);
            }
        }
        return request;
    }

    /** Searches tomorrow's trips as DirectSalesSearchTripActivity does, keeping the criteria; needs signInCustomer. */
    protected List<BookableOptionRep> searchTomorrow(String fromId, String toId, int seats) throws Exception {
        String date = keepTomorrowCriteria(fromId, toId, seats);
        return app.getSingleOperatorRestApi().getBookableOptions(fromId, toId, date, seats, false).execute().body();
    }

    /** Holds seats (by seat number) of an option as the customer's seat screen does; returns the hold's id. */
    protected String reserveSeats(BookableOptionRep option, String... seatNos) throws Exception {
        List<BusRep> buses = app.getSingleOperatorRestApi().getBusesForTrip(option.tripId, seatNos.length).execute().body();
        return app.getSingleOperatorRestApi().reserveSeats(holdRequest(option, buses, seatNos)).execute().body().id;
    }

    /** Books held seats for a traveller as the customer's traveller screen does. */
    protected BookingAttemptDescriptorRep bookSeats(String reservationId, String name, String specialRequest) throws Exception {
        BookingInfoRep booking = new BookingInfoRep();
        booking.reservedSeatId = reservationId;
        booking.primaryTraveller = new TravellerRep();
        booking.primaryTraveller.name = name;
        booking.primaryTraveller.primaryPhone = "09421234567";
        booking.primaryTraveller.travellerGroupType = TravellerGroupType.MIXED;
        booking.specialRequest = specialRequest;
        return app.getSingleOperatorRestApi().submitBooking(booking).execute().body();
    }

    private MockWebServer mockServer;

    /** Stops the stand-in and answers on its port with canned responses, for errors the stand-in cannot give. */
    protected MockWebServer replaceServerWithMock() throws Exception {
        server.stop();
        mockServer = new MockWebServer();
        mockServer.start(InetAddress.getByName("127.0.0.1"), BookingServer.DEFAULT_PORT);
        return mockServer;
    }

    @After
    public void stopMockServer() throws Exception {
        if (mockServer != null) {
            mockServer.shutdown();
        }
    }

    protected static String textOf(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /** Finds tomorrow's Yangon - Mandalay buses as the agent's search and results screens do, keeping the
     * criteria and the chosen bus (0: 08:00 VIP, 1: 20:00 VIP, 2: 21:00 STD); needs signInAgent. */
    protected BookableOptionRep agentOptionTomorrow(int index, int seats) throws Exception {
        return agentOptionTomorrow("L01", "L02", index, seats);
    }

    protected BookableOptionRep agentOptionTomorrow(String fromId, String toId, int index, int seats) throws Exception {
        String date = keepTomorrowCriteria(fromId, toId, seats);
        BookableOptionRep option = app.getRestApi().getBookableOptions(fromId, toId, date, seats, false)
                .execute().body().get(index);
        app.setCurrentBookableOption(option);
        return option;
    }

    /** Holds seats (by seat number) as SeatAssignmentActivity does; returns the hold's id. */
    protected String agentHold(BookableOptionRep option, String... seatNos) throws Exception {
        List<BusRep> buses = app.getRestApi().getBusesForTrip(option.tripId, seatNos.length).execute().body();
        return app.getRestApi().reserveSeats(holdRequest(option, buses, seatNos)).execute().body().id;
    }

    /** Books seats for Aung Aung as TravellerInfoActivity does; returns the saved booking (PROCESSING). */
    protected BookingInfoRep agentBooking(BookableOptionRep option, String... seatNos) throws Exception {
        BookingInfoRep booking = new BookingInfoRep();
        booking.reservedSeatId = agentHold(option, seatNos);
        booking.primaryTraveller = new TravellerRep();
        booking.primaryTraveller.name = "Aung Aung";
        booking.primaryTraveller.primaryPhone = "09421234567";
        booking.primaryTraveller.travellerGroupType = TravellerGroupType.MALE_ONLY;
        booking.deviceNumber = app.getInstallationID();
        return app.getRestApi().submitBooking(booking).execute().body();
    }

    /** Books seat A1 as the agent and opens the payment screen as TravellerInfoActivity does. */
    protected PaymentMethodActivity openPayment(String username, String password) throws Exception {
        installChromeStandIn();
        signInAgent(username, password);
        BookingInfoRep booking = agentBooking(agentOptionTomorrow(0, 1), "A1");
        app.setCurrentBooking(booking);
        Intent intent = new Intent(app, PaymentMethodActivity.class)
                .putExtra(PaymentMethodActivity.INTENT_KEY_BOOKING_ID, booking.id)
                .putStringArrayListExtra(PaymentMethodActivity.INTENT_KEY_SEAT_NUMBERS, new ArrayList<>(Arrays.asList("A1")));
        PaymentMethodActivity payment = Robolectric.buildActivity(PaymentMethodActivity.class, intent).setup().get();
        waitForText(payment, R.id.paylater, "available balance");
        return payment;
    }

    /** Waits until the view (a progress wrapper, say) is gone: the screen's call has been answered. */
    protected static void waitUntilGone(final Activity activity, final int viewId) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(viewId).getVisibility() == View.GONE;
            }
        });
    }

    /** FileProvider caches each authority's roots statically, but every test gets a new data directory:
     * the cache is emptied so a test that shares a file finds its own cache/images. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }
}
