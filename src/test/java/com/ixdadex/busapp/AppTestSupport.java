package com.ixdadex.busapp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdadex.busapp.dtos.User;
import com.ixdadex.busapp.rest.models.AuthenticationTokenRep;
import com.ixdadex.busapp.rest.models.CredentialsRep;
import com.ixdadex.busapp.rest.models.PinChallengeRep;
import com.ixdadex.busapp.rest.models.PinRequestRep;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import okhttp3.Headers;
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
        challenge.pinNumber = server.lastMailTo(email);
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
}
