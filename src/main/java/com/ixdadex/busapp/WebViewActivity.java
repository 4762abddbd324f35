package com.ixdadex.busapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.util.EncodingUtils;

/**
 * Posts a payment request for the invoice to a payment page in a WebView. Once a confirmation page
 * finishes loading, it moves to the bookings list.
 */
public class WebViewActivity extends BaseLocaleAppCompactActivity {
    public static final String INTENT_KEY_BOOKING_ID = "BOOKING_ID";
    public static final String INTENT_KEY_INVOICE_ID = "INVOICE_ID";
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        String invoiceId = getIntent().getStringExtra(INTENT_KEY_INVOICE_ID);
        // Left-pads the invoice id with zeros to 20 characters, so "123" becomes 17 zeros then
        // "123". Longer ids are kept as they are. The padded id serves as both reference and
        // invoice number.
        final String invoiceIdPadded = StringUtils.leftPad(invoiceId, 20, '0');

        String postData = "REQUEST[1].MERCHANTID=MERCHANT_ID_PLACEHOLDER"
                + "&REQUEST[1].REFERENCEID=" + invoiceIdPadded
                + "&REQUEST[1].INVOICENO=" + invoiceIdPadded
                + "&REQUEST[1].CURRENCY=MMK"
                + "&REQUEST[1].AMOUNT=15000"
                + "&REQUEST[1].ITEMNAME=Booking"
                + "&REQUEST[1].ITEMDESC=Description";

        WebView webView =(WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs on every finished page, and both substrings must appear in the URL.
                if (url.contains("confirmation")&& url.contains("examplevendor")){
                    final Intent i = new Intent(WebViewActivity.this, MyBookingsActivity.class);

                    // Open the bookings screen once, after a short delay; a later confirmation
                    // page starts the wait again, and leaving the screen cancels it.
                    handler.removeCallbacksAndMessages(null);
                    // Waits 4000 ms so the confirmation page stays on screen before the bookings
                    // list opens.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            WebViewActivity.this.startActivity(i);
                        }
                    }, 4000);
                }
                super.onPageFinished(view, url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.postUrl("https://online.cbbank.com.mm/CBPay/servletcontroller", EncodingUtils.getBytes(postData, "UTF-8"));
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_web_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
