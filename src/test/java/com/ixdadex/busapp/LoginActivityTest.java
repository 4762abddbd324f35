/*
 * Robolectric tests of agent sign-in with a username and password. `signIn` fills the two fields
 * and clicks login. The good-credentials test waits for the main screen and checks the stored user
 * and a follow-up authorised REST call. The bad-credentials test waits for the status message and
 * checks that the screen stays open, no token is kept and the button can be used again.
 */
package com.ixdadex.busapp;

import android.content.Intent;
import android.widget.EditText;

import com.ixdadex.busapp.dtos.User;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTestSupport {

    private LoginActivity signIn(String username, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username_edit_text)).setText(username);
        ((EditText) activity.findViewById(R.id.password_edit_text)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        return activity;
    }

    @Test
    public void signInKeepsTheUserAndTokenAndOpensMain() throws Exception {
        LoginActivity activity = signIn("agent1", "agent123");
        Intent next = waitForStartedActivity(activity);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        User user = app.getLastLoggedInUserInfo();
        // The four stored fields are joined into one string, so a single assertion shows any field
        // that differs.
        assertEquals("AG001 agent1 agent123 L01",
                user.getId() + " " + user.getName() + " " + user.getPassword() + " " + user.getLocationId());
        // A call for the signed-in agent's own id succeeding shows the REST client now has working
        // credentials.
        assertTrue(app.getRestApi().getAgentByID("AG001").execute().isSuccessful());
    }

    @Test
    public void wrongCredentialsShowAMessageAndStay() throws Exception {
        LoginActivity activity = signIn("agent1", "agent12");
        // The server answers in the background, so the test waits for the status text instead of
        // reading it right away.
        waitForText(activity, R.id.login_status_message, "Wrong username or password.");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        assertFalse(app.hasAccessToken());
        // After a failure the login button is enabled again, so the user can retry.
        assertTrue(activity.findViewById(R.id.login_button).isEnabled());
    }
}
