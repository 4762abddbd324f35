/*
 * Robolectric tests of the agent account flows and the authenticated call task, run against the
 * stub booking server that AppTestSupport provides. They cover changing the password, the form's
 * enabling rules and its failure path, and being sent to login without a token. They also cover
 * renewing an expired token and how 4xx answers become ClientError messages. Most tests trigger an
 * action and then poll with waitFor until the UI or a callback shows the result.
 */
package com.ixdadex.busapp;

import android.view.View;
import android.widget.EditText;

import com.ixdadex.busapp.dtos.User;
import com.ixdadex.busapp.tasks.AuthHttpCallAsyncTask;
import com.ixdadex.busapp.tasks.ClientError;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import retrofit2.Call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AgentAccountTest extends AppTestSupport {

    private static void type(ChangePasswordActivity activity, String current, String password, String confirmed) {
        ((EditText) activity.findViewById(R.id.current_password)).setText(current);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        ((EditText) activity.findViewById(R.id.confirmed_password)).setText(confirmed);
    }

    @Test
    public void changedPasswordReplacesTheKeptUserAndShowsTheMessageBox() throws Exception {
        signInAgent("agent1", "agent123");
        final ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(activity, "agent123", "newpass", "newpass");
        activity.findViewById(R.id.change_password_btn).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.message_box).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.GONE, activity.findViewById(R.id.password_change_form).getVisibility());
        assertEquals("Password is successfully changed.", textOf(activity, R.id.success_message));
        User user = app.getLastLoggedInUserInfo();
        assertEquals("AG001 agent1 newpass L01",
                user.getId() + " " + user.getName() + " " + user.getPassword() + " " + user.getLocationId());
        signInAgent("agent1", "newpass");
    }

    @Test
    public void buttonNeedsMatchingNewPasswordsOfFiveAndFailureClearsTheFields() throws Exception {
        signInAgent("agent1", "agent123");
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        View button = activity.findViewById(R.id.change_password_btn);
        // The current password plays no part in enabling the button. With four characters the
        // button stays off, mismatched new passwords keep it off, and five matching characters
        // turn it on.
        type(activity, "wrong", "abcd", "abcd");
        assertFalse(button.isEnabled());
        type(activity, "wrong", "abcde", "abcdf");
        assertFalse(button.isEnabled());
        type(activity, "wrong", "abcde", "abcde");
        assertTrue(button.isEnabled());
        button.performClick();
        waitForText(activity, R.id.error_message, "Change password failed.");
        // On failure all three fields are cleared, so their joined text is empty and the button
        // disables again. The stored password stays the old one.
        assertEquals("", textOf(activity, R.id.current_password) + textOf(activity, R.id.password)
                + textOf(activity, R.id.confirmed_password));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error_message).getVisibility());
        assertFalse(button.isEnabled());
        assertEquals("agent123", app.getLastLoggedInUserInfo().getPassword());
    }

    @Test
    public void changePasswordWithoutATokenOpensLogin() {
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // With no access token, the screen starts LoginActivity and finishes itself.
        assertEquals(LoginActivity.class.getName(),
                started(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lapsedTokenSignsInAgainAndRetriesOnce() throws Exception {
        // The default server is replaced by one started while stubs.tokenSeconds is set to 1. The
        // property is cleared right after the start so it reaches no other server.
        server.stop();
        System.setProperty("stubs.tokenSeconds", "1");
        try {
            server = stubs.BookingServer.start(stubs.BookingServer.DEFAULT_PORT);
        } finally {
            System.clearProperty("stubs.tokenSeconds");
        }
        signInAgent("agent1", "agent123");
        String oldToken = app.getAccessToken();
        // The sleep of 1100 ms outlasts the one-second token. The next authenticated request,
        // loading locations for the search screen, must therefore get a fresh token.
        Thread.sleep(1100);
        SearchTripActivity search = Robolectric.buildActivity(SearchTripActivity.class).setup().get();
        waitForText(search, R.id.sourceName, "Yangon");
        assertNotEquals(oldToken, app.getAccessToken());
    }

    /**
     * Runs the call through AuthHttpCallAsyncTask and returns the exception passed to onError. It
     * waits until that exception arrives.
     */
    private Exception errorOf(Call<?> call) throws Exception {
        // A one-element array lets the anonymous handler store the exception, since it cannot
        // assign a local variable.
        final Exception[] error = new Exception[1];
        AuthHttpCallAsyncTask<Object> task = new AuthHttpCallAsyncTask<>(app, app, (Call<Object>) call);
        task.setHandler(new AuthHttpCallAsyncTask.Handler<Object>() {
            public void onSuccess(Object result) {
            }

            public void onError(Exception e) {
                error[0] = e;
            }
        });
        task.execute();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return error[0] != null;
            }
        });
        return error[0];
    }

    @Test
    public void clientErrorShowsTheTextOfAKnownCodeElseTheServerMessage() throws Exception {
        app.setAccessToken("token");
        // Each of the two getLocations calls below takes the next queued answer in order.
        MockWebServer mock = replaceServerWithMock();
        mock.enqueue(new MockResponse().setResponseCode(409).addHeader("errorCode", "PS_BS_00001")
                .addHeader("errorMessage", "Balance too low"));
        mock.enqueue(new MockResponse().setResponseCode(400).addHeader("errorCode", "XX_00009")
                .addHeader("errorMessage", "Bad request"));
        Exception known = errorOf(app.getRestApi().getLocations());
        assertTrue(known instanceof ClientError);
        // The 409 carries a code that has a string resource, and the message is expected to be
        // that resource's text. The 400 carries a code with no resource, so the server's
        // errorMessage header is expected instead.
        assertEquals(app.getString(R.string.PS_BS_00001), known.getMessage());
        assertEquals("Bad request", errorOf(app.getRestApi().getLocations()).getMessage());
    }
}
