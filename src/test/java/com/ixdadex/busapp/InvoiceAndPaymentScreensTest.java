/*
 * Robolectric tests of the invoice details, payment confirmation and card web-payment screens.
 * `PostRecordingWebView` replaces the `WebView` shadow so the form posted to the bank can be
 * checked. `createInvoice` books a seat as an agent and asks the server for its invoice. `row`
 * flattens a line-item row into pipe-separated text. The confirmation tests either talk to the
 * app's test server or swap in a `MockWebServer` with a canned answer. The web-payment tests feed
 * `onPageFinished` by hand and step the main looper's clock to see whether the bookings screen
 * opens.
 */
package com.ixdadex.busapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixdadex.busapp.rest.models.InvoiceLineItemRep;
import com.ixdadex.busapp.rest.models.InvoiceRep;
import com.ixdadex.busapp.rest.models.MoneyRep;
import com.ixdadex.busapp.rest.models.PaymentInfoRep;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registering the shadow here makes every `WebView` built in these tests use
 * `PostRecordingWebView`.
 */
@Config(shadows = InvoiceAndPaymentScreensTest.PostRecordingWebView.class)
public class InvoiceAndPaymentScreensTest extends AppTestSupport {

    /** ShadowWebView does not keep what postUrl sends; this one does. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * These are static, so they hold the last `postUrl` call from any `WebView`. Each call
         * overwrites them, and nothing here resets them between tests.
         */
        static String url;
        static String data;

        @Implementation
        protected void postUrl(String postedUrl, byte[] postData) {
            url = postedUrl;
            // `new String(byte[])` decodes with the platform default charset.
            data = new String(postData);
        }
    }

    /** Books seat A1 of tomorrow's 08:00 Yangon - Mandalay bus as agent1 and invoices it. */
    private InvoiceRep createInvoice() throws Exception {
        signInAgent("agent1", "agent123");
        InvoiceRep request = new InvoiceRep();
        // This books one seat and puts that booking's id into a one-element list, so the invoice
        // covers exactly that booking.
        request.bookingIdList = Collections.singletonList(agentBooking(agentOptionTomorrow(0, 1), "A1").id);
        return app.getRestApi().generateInvoice(request).execute().body();
    }

    /**
     * Each of the five cells is followed by `|`, so empty cells show as adjacent pipes, as in
     * "Bank Fees||399|||". `getChildAt` counts laid-out rows, and position 0 is the header row.
     */
    private static String row(InvoiceDetailsActivity activity, int position) {
        View row = ((RecyclerView) activity.findViewById(R.id.invoiceLineItemListView)).getChildAt(position);
        StringBuilder cells = new StringBuilder();
        for (int id : new int[]{R.id.lineItemDescription, R.id.lineItemQuantity, R.id.lineItemNetAmount,
                R.id.lineItemCommission, R.id.lineItemAmount}) {
            cells.append(((TextView) row.findViewById(id)).getText()).append('|');
        }
        return cells.toString();
    }

    @Test
    public void invoiceDetailsShowTheInvoiceOfTheCardPayment() throws Exception {
        PaymentMethodActivity payment = openPayment("agent1", "agent123");
        payment.findViewById(R.id.debit2).performClick();
        // The invoice is read from `app` only after the next screen has started, which is when the
        // card choice has produced the current invoice.
        waitForStartedActivity(payment);
        InvoiceRep invoice = app.getCurrentInvoice();
        InvoiceDetailsActivity activity = Robolectric.buildActivity(InvoiceDetailsActivity.class).setup().get();

        assertEquals("Invoice # " + invoice.invoiceRefNumber, textOf(activity, R.id.invoice_number));
        assertEquals("UNPAID", textOf(activity, R.id.invoice_status));
        assertEquals("", textOf(activity, R.id.invoice_payment_reference));
        assertEquals("Description|Qty|Net Amt|Comm|Amt|", row(activity, 0));
        // The booking reference is the description text before its first comma. The row must begin
        // with it.
        String reference = invoice.invoiceItemRepList.get(0).itemDescription.split(",")[0];
        assertTrue(row(activity, 1).startsWith(reference + ", Yangon - Mandalay, "));
        // 26,600 net plus 1,400 commission gives the 28,000 amount.
        assertTrue(row(activity, 1).endsWith(" 08:00, Seats A1|1|26,600|1,400|28,000|"));
        assertEquals("Bank Fees||399|||", row(activity, 2));
        // The 26,600 net item plus the 399 bank fee gives the 26,999 net amount.
        assertEquals("Net Amount||26,999|||", row(activity, 3));
    }

    /**
     * This builds a line item with quantity 2 and the given amount and net amount. It is also used
     * just to make a `MoneyRep` for the fee and net totals below.
     */
    private static InvoiceLineItemRep item(String description, double amount, double net) {
        InvoiceLineItemRep item = new InvoiceLineItemRep();
        item.itemDescription = description;
        item.numberOfItem = 2;
        item.amount = new MoneyRep();
        item.amount.amount = amount;
        item.netAmount = new MoneyRep();
        item.netAmount.amount = net;
        return item;
    }

    @Test
    public void paidInvoiceShowsItsDateReferenceAndEveryItem() {
        InvoiceRep invoice = new InvoiceRep();
        invoice.invoiceRefNumber = "INV-7";
        invoice.invoiceStatus = "PAID";
        Calendar paid = Calendar.getInstance();
        // Only the date is set and the time of day stays as it is, which is enough because the
        // status shows month and day only.
        paid.set(2030, Calendar.MARCH, 5);
        invoice.paidDateInString = paid.getTime();
        invoice.paymentReference = "CB-778";
        invoice.invoiceItemRepList = Arrays.asList(item("A,B,C,D,E,F", 10000, 9500), item("Seat A2,x", 3000, 3000));
        invoice.paymentInfoRep = new PaymentInfoRep();
        invoice.paymentInfoRep.paymentFee = item(null, 150, 0).amount;
        invoice.paymentInfoRep.netAmount = item(null, 12650, 0).amount;
        app.setCurrentInvoice(invoice);
        InvoiceDetailsActivity activity = Robolectric.buildActivity(InvoiceDetailsActivity.class).setup().get();

        assertEquals("Paid on Mar 05", textOf(activity, R.id.invoice_status));
        assertEquals("Payment Ref: CB-778", textOf(activity, R.id.invoice_payment_reference));
        // The commission shown is amount minus net: 10,000 − 9,500 = 500. The six-part description
        // shows as its first, fifth and sixth parts.
        assertEquals("A, E, F|2|9,500|500|10,000|", row(activity, 1));
        assertEquals("Seat A2|2|3,000|0|3,000|", row(activity, 2));
        // Row 4 is the net row, after the header, two items and the fee row: 9,500 + 3,000 + 150 =
        // 12,650.
        assertEquals("Net Amount||12,650|||", row(activity, 4));
        assertEquals("", activity.getDescription(null));
    }

    private PaymentInfoActivity openPaymentInfo(String invoiceId) {
        Intent intent = new Intent(app, PaymentInfoActivity.class)
                .putExtra(PaymentInfoActivity.INTENT_KEY_INVOICE_ID, invoiceId)
                .putExtra(PaymentInfoActivity.INTENT_KEY_PAYMENT_TRANSACTION_ID, "TX-42");
        PaymentInfoActivity activity = Robolectric.buildActivity(PaymentInfoActivity.class, intent).setup().get();
        // Submit is clicked inside the helper, so every caller starts with the confirm request
        // already sent.
        activity.findViewById(R.id.submitPayment).performClick();
        return activity;
    }

    @Test
    public void paymentInfoConfirmsThePaymentAndShowsTheUnpaidAnswer() throws Exception {
        InvoiceRep invoice = createInvoice();
        openPaymentInfo(invoice.invoiceId);
        // The invoice was never paid, so the app's test server's answer comes back as this error
        // toast naming the invoice reference.
        waitForToast("Error: No payment has been received for invoice " + invoice.invoiceRefNumber + "; it is unpaid.");
    }

    @Test
    public void paidAnswerShowsThePaymentIdAndLeavingAsksFirst() throws Exception {
        // From here on requests go to this mock. The single queued answer supplies the payment id
        // shown in the toast.
        MockWebServer bank = replaceServerWithMock();
        bank.enqueue(new MockResponse().setBody("{\"paymentInfoId\":\"PAY-77\"}"));
        // The access token is set directly, and the test expects it back as the Bearer header of
        // the confirm request.
        app.setAccessToken("agent-token");
        PaymentInfoActivity activity = openPaymentInfo("1001");
        waitForToast("Your booking is confirmed. Payment ID : PAY-77");
        RecordedRequest request = bank.takeRequest();
        assertEquals("/api/payment/confirm", request.getPath());
        assertEquals("Bearer agent-token", request.getHeader("Authorization"));
        String body = request.getBody().readUtf8();
        for (String part : new String[]{"\"invoiceId\":\"1001\"", "\"transactionId\":\"TX-42\"",
                "\"paymentType\":\"CB_DD\"", "\"paymentInfoType\":\"PAY_NOW\""}) {
            assertTrue(body, body.contains(part));
        }

        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the work posted by the dialog click before `isFinishing` is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        // The up button asks the same question as back. Only the positive answer finishes the
        // screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Dismiss the current selection?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    private WebViewActivity openWebView(String invoiceId, String finishedUrl) {
        Intent intent = new Intent(app, WebViewActivity.class).putExtra(WebViewActivity.INTENT_KEY_INVOICE_ID, invoiceId);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, finishedUrl);
        return activity;
    }

    @Test
    public void webPaymentPostsTheFormAndOpensBookingsAfterConfirmation() {
        // The page passed in is what the web view client sees as finished. This vendor
        // confirmation URL is one that schedules the bookings screen.
        WebViewActivity activity = openWebView("1234", "https://pay.examplevendor.com/confirmation?id=1");
        assertEquals("https://online.cbbank.com.mm/CBPay/servletcontroller", PostRecordingWebView.url);
        assertTrue(PostRecordingWebView.data, PostRecordingWebView.data.contains(
                "REQUEST[1].REFERENCEID=00000000000000001234&REQUEST[1].INVOICENO=00000000000000001234&"));

        // Nothing has started at 3,900 ms, but it has at 4,000 ms, so the bookings screen opens
        // between those two points.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(MyBookingsActivity.class.getName(),
                started(activity));
    }

    @Test
    public void otherPagesOpenNothing() {
        WebViewActivity activity = openWebView("1234", "https://pay.examplevendor.com/review");
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        // Neither the vendor review page nor a confirmation path on another host starts anything,
        // even after ten seconds.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://bank.example/confirmation");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
