/*
 * Robolectric tests of the direct-sales sign-in by emailed PIN, using the `app` and recording
 * `server` from `AppTestSupport`. The login screen's PIN button opens the request screen.
 * Submitting an email there asks the server to mail a PIN, then opens the challenge screen with
 * the email and a PIN hash as extras. `challengeFor` reaches the challenge screen without the
 * request screen by posting the PIN request straight through the REST API. `enterPin` types a PIN
 * and submits it, and the result is read from the next started screen, toasts and the stored
 * token.
 */
package com.ixdadex.busapp;

import android.content.Intent;
import android.widget.EditText;

import com.ixdadex.busapp.rest.models.PinRequestRep;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DirectSalesSignInTest extends AppTestSupport {

    private static final String EMAIL = "may@example.com";

    @Test
    public void emailSignInRequestsPinAndOpensChallenge() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.pin_sign_in_button).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        // The PIN button starts the request screen at once, so the next started intent can be read
        // right away. After submit the test must use `waitForStartedActivity`, because the screen
        // opens only once the server answers.
        assertEquals(DirectSalesPinRequestActivity.class.getName(), next.getComponent().getClassName());

        DirectSalesPinRequestActivity request = Robolectric.buildActivity(DirectSalesPinRequestActivity.class, next).setup().get();
        ((EditText) request.findViewById(R.id.email_edit_text)).setText(EMAIL);
        request.findViewById(R.id.submitButton).performClick();
        Intent challenge = waitForStartedActivity(request);
        assertEquals(DirectSalesPinChallengeActivity.class.getName(), challenge.getComponent().getClassName());
        assertEquals(EMAIL, challenge.getStringExtra(DirectSalesPinChallengeActivity.INTENT_KEY_EMAIL));
        assertNotNull(challenge.getStringExtra(DirectSalesPinChallengeActivity.INTENT_KEY_PIN_HASH));
        // `server.lastMailTo` returns the last mail the test server sent to that address, so a
        // non-null value shows a PIN mail went out.
        assertNotNull(server.lastMailTo(EMAIL));
    }

    @Test
    public void malformedEmailOnlySaysInvalid() throws Exception {
        DirectSalesPinRequestActivity request = Robolectric.buildActivity(DirectSalesPinRequestActivity.class).setup().get();
        ((EditText) request.findViewById(R.id.email_edit_text)).setText("may@");
        request.findViewById(R.id.submitButton).performClick();
        // The toast appears as soon as submit is clicked, before any network step.
        assertTrue(ShadowToast.showedToast("Invalid email"));
        // The pause gives any stray background request time to finish, so the two null checks
        // below would catch a screen that opened or a mail that went out late.
        Thread.sleep(200);
        assertNull(shadowOf(request).getNextStartedActivity());
        assertNull(server.lastMailTo("may@"));
    }

    private DirectSalesPinChallengeActivity challengeFor(String email) throws Exception {
        PinRequestRep pinRequest = new PinRequestRep();
        pinRequest.contactType = "email";
        pinRequest.contactDetail = email;
        // `execute` runs the call synchronously on the test thread, and the hash is taken from the
        // response body just as the request screen would pass it on.
        String hash = app.getSingleOperatorRestApi().postPinRequest(pinRequest).execute().body().pinHash;
        Intent intent = new Intent(app, DirectSalesPinChallengeActivity.class)
                .putExtra(DirectSalesPinChallengeActivity.INTENT_KEY_EMAIL, email)
                .putExtra(DirectSalesPinChallengeActivity.INTENT_KEY_PIN_HASH, hash);
        return Robolectric.buildActivity(DirectSalesPinChallengeActivity.class, intent).setup().get();
    }

    private static void enterPin(DirectSalesPinChallengeActivity activity, String pin) {
        ((EditText) activity.findViewById(R.id.pin_edit_text)).setText(pin);
        activity.findViewById(R.id.submitButton).performClick();
    }

    @Test
    public void rightPinKeepsTokenAndEmailAndOpensMain() throws Exception {
        DirectSalesPinChallengeActivity activity = challengeFor(EMAIL);
        String mail = server.lastMailTo(EMAIL);
        // This takes the PIN as the last six characters of the mail, so the test depends on the
        // mail text ending with the PIN.
        enterPin(activity, mail.substring(mail.length() - 6));
        Intent main = waitForStartedActivity(activity);
        assertEquals(DirectSalesMainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(app.hasDirectSalesAuthToken());
        assertEquals(EMAIL, app.getDirectSalesUserEmail());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPinStaysAndEmptyPinSendsNothing() throws Exception {
        DirectSalesPinChallengeActivity activity = challengeFor(EMAIL);
        String mail = server.lastMailTo(EMAIL);
        // This picks a six-digit PIN that cannot match the mail's ending: 000000 normally, or
        // 111111 when the mail ends in 000000.
        enterPin(activity, mail.endsWith("000000") ? "111111" : "000000");
        waitForToast("PIN success: false");
        assertFalse(app.hasDirectSalesAuthToken());
        assertFalse(activity.isFinishing());

        // From here on any request goes to a fresh mock. A request count of 0 shows that a PIN of
        // only spaces is rejected before anything is sent.
        MockWebServer mock = replaceServerWithMock();
        enterPin(activity, "  ");
        Thread.sleep(300);
        assertEquals(0, mock.getRequestCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
