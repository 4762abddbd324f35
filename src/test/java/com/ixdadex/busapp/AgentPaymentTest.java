/*
 * Exercises the agent's payment screen on a one-seat booking of tomorrow's first bus, which
 * openPayment creates before it opens the screen. Paying from the account is confirmed through a
 * dialog, which answerConfirmation reads and answers. Card payment opens a Chrome Custom Tab,
 * whose service openPayment installs first. While either payment is running, the other choice is
 * disabled, and both become enabled again after a cancel, a refusal or a failed call. The failure
 * test swaps in a MockWebServer whose queued answers are consumed in request order.
 */
package com.ixdadex.busapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.ixdadex.busapp.rest.models.BookingStatus;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AgentPaymentTest extends AppTestSupport {

    /**
     * Checks that the latest dialog is the payment confirmation and presses the given button. It
     * then idles the main looper so the button's handler runs before the caller checks the screen.
     */
    private static void answerConfirmation(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Confirm Payment.", shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void payingFromTheAccountOpensTheConfirmedBooking() throws Exception {
        PaymentMethodActivity payment = openPayment("agent1", "agent123");
        String summary = textOf(payment, R.id.bookingSummaryTextView);
        assertTrue(summary, summary.startsWith("Yangon-Mandalay\n"));
        // The total at the end of the summary is written without digit grouping, while the balance
        // below is grouped.
        assertTrue(summary, summary.endsWith("\nTraveller: Aung Aung | Seat Numbers: [A1]\nTotal: 28000 MMK"));
        assertTrue(textOf(payment, R.id.paylater).contains("available balance: 1,500,000 MMK"));
        payment.findViewById(R.id.paylater).performClick();
        answerConfirmation(DialogInterface.BUTTON_POSITIVE);
        Intent next = waitForStartedActivity(payment);
        assertEquals(BookingDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(app.getCurrentBooking().id, next.getStringExtra(BookingDetailsActivity.INTENT_KEY_BOOKING_ID));
        // The confirmation flag is set, so the details screen opens in its confirmed form.
        assertTrue(next.getBooleanExtra(BookingDetailsActivity.INTENT_KEY_SHOW_CONFIRMATION, false));
        assertEquals(BookingStatus.CONFIRMED,
                app.getRestApi().getBookingById(app.getCurrentBooking().id).execute().body().bookingStatus);
    }

    @Test
    public void refusalShowsTheMessageInPlaceOfTheBalanceAndEnablesBothChoices() throws Exception {
        // agent2 has a much smaller balance than agent1, and the server refuses this payment.
        PaymentMethodActivity payment = openPayment("agent2", "mandalay2");
        assertTrue(textOf(payment, R.id.paylater).contains("available balance: 20,000 MMK"));
        payment.findViewById(R.id.paylater).performClick();
        // While the confirmation dialog is open, the card choice is disabled.
        assertFalse(payment.findViewById(R.id.debit2).isEnabled());
        answerConfirmation(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(payment.findViewById(R.id.paylater).isEnabled() && payment.findViewById(R.id.debit2).isEnabled());
        payment.findViewById(R.id.paylater).performClick();
        answerConfirmation(DialogInterface.BUTTON_POSITIVE);
        // After the refusal, the server's message takes the place of the balance text on the
        // account button.
        waitForText(payment, R.id.paylater, app.getString(R.string.PS_BS_00001));
        assertTrue(payment.findViewById(R.id.paylater).isEnabled() && payment.findViewById(R.id.debit2).isEnabled());
    }

    @Test
    public void cardPaymentOpensThePortalInACustomTab() throws Exception {
        PaymentMethodActivity payment = openPayment("agent1", "agent123");
        payment.findViewById(R.id.debit2).performClick();
        Intent tab = waitForStartedActivity(payment);
        String url = tab.getDataString();
        // The portal URL is the payment endpoint plus reviewbooking with a token, and the Intent
        // is sent to the Chrome package.
        assertTrue(url, url.startsWith(app.getPaymentEndPoint() + "reviewbooking?token="));
        assertEquals("com.android.chrome", tab.getPackage());
    }

    @Test
    public void failedInvoiceOrTokenEnablesBothChoicesAgain() throws Exception {
        final PaymentMethodActivity payment = openPayment("agent1", "agent123");
        // The mock only takes over after the screen has opened, so it answers just the
        // card-payment calls that follow.
        MockWebServer mock = replaceServerWithMock();
        mock.enqueue(new MockResponse().setResponseCode(500));
        // A minimal invoice body, so that the second click gets past the invoice step to the token
        // request.
        mock.enqueue(new MockResponse().setBody("{\"invoiceId\":\"9\",\"invoiceRefNumber\":\"INV-9\","
                + "\"invoiceType\":\"BOOKING\",\"totalNetAmount\":{\"amount\":26600}}"));
        mock.enqueue(new MockResponse().setResponseCode(500));
        // The first click's invoice fails, the second one's payment token.
        for (int click = 0; click < 2; click++) {
            payment.findViewById(R.id.debit2).performClick();
            // The account choice is disabled while the card request is running.
            assertFalse(payment.findViewById(R.id.paylater).isEnabled());
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return payment.findViewById(R.id.paylater).isEnabled() && payment.findViewById(R.id.debit2).isEnabled();
                }
            });
        }
        // Three requests in all: one failed invoice, then one invoice that succeeded and one
        // failed token. No call is retried.
        assertEquals(3, mock.getRequestCount());
    }
}
