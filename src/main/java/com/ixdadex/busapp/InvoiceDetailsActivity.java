/*
 * Shows the invoice stored in MainApplication: its reference number, status, optional payment
 * reference and a table of line items in a RecyclerView. onCreate builds the table as a header
 * row, then one row per invoice line with net amount, commission and total, then bank-fee and
 * net-amount rows from the payment info. It passes the rows to LineItemListViewAdapter.
 * getDescription shortens each line's comma-separated description for the first column, and the
 * full text travels as the row's last field.
 */
package com.ixdadex.busapp;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.ixdadex.busapp.rest.models.InvoiceLineItemRep;
import com.ixdadex.busapp.rest.models.InvoiceRep;
import com.ixdadex.busapp.widgets.LineItemListViewAdapter;
import com.ixdadex.busapp.widgets.LineItemListViewAdapter.LineItem;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InvoiceDetailsActivity extends BaseLocaleAppCompactActivity {
    /**
     * Groups thousands and drops any fraction, as in "10,000".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("###,###");
    private final SimpleDateFormat dateMonthDayFormatter = new SimpleDateFormat("MMM dd", Locale.ENGLISH);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice_details);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final MainApplication mainApplication = (MainApplication) this.getApplication();
        // The invoice must already be set in MainApplication before this screen starts. It is read
        // once, here.
        InvoiceRep invoice = mainApplication.getCurrentInvoice();
        TextView invoiceNumberTextView = (TextView)findViewById(R.id.invoice_number);
        invoiceNumberTextView.setText("Invoice # " + invoice.invoiceRefNumber);

        TextView invoiceStatusTextView = (TextView)findViewById(R.id.invoice_status);
        String invoiceStatus = invoice.invoiceStatus;
        // The literal comes first so that a null status does not throw. Any status other than
        // "PAID" is shown as received.
        if("PAID".equals(invoice.invoiceStatus)) {
            invoiceStatus = "Paid on " + dateMonthDayFormatter.format(invoice.paidDateInString);
        }
        invoiceStatusTextView.setText(invoiceStatus);

        TextView invoicePaymentReferenceTextView = (TextView)findViewById(R.id.invoice_payment_reference);
        // With a null reference, the view keeps whatever text the layout gives it.
        if(invoice.paymentReference != null) {
            invoicePaymentReferenceTextView.setText("Payment Ref: " + invoice.paymentReference);
        }

        List<LineItem> lineItems = new ArrayList<LineItem>();
        // The header reuses LineItem with column titles as its values. Its flag is FALSE like the
        // summary rows, while the item rows pass TRUE.
        LineItem headerLineItem = new LineItem("Description", "Qty", "Net Amt", "Comm", "Amt", Boolean.FALSE, "");
        lineItems.add(headerLineItem);
        for(InvoiceLineItemRep invoiceLineItem : invoice.invoiceItemRepList) {
            String description = getDescription(invoiceLineItem.itemDescription);
            String quantity =  String.valueOf(invoiceLineItem.numberOfItem);
            String netAmount =  decimalFormat.format(invoiceLineItem.netAmount.amount);
            // Commission is the gross amount minus the net amount. For example, 10500 minus 10000
            // shows as "500".
            String commission = decimalFormat.format(invoiceLineItem.amount.amount - invoiceLineItem.netAmount.amount);
            String totalAmount = decimalFormat.format(invoiceLineItem.amount.amount);

            LineItem lineItem = new LineItem(description, quantity, netAmount, commission, totalAmount, Boolean.TRUE, invoiceLineItem.itemDescription);
            lineItems.add(lineItem);
        }
        // The summary rows put their single figure in the net-amount column and leave the other
        // columns empty.
        LineItem bankFeeLineItem = new LineItem("Bank Fees", "", decimalFormat.format(invoice.paymentInfoRep.paymentFee.amount), "", "", Boolean.FALSE, "");
        lineItems.add(bankFeeLineItem);
        LineItem netAmountLineItem = new LineItem("Net Amount", "", decimalFormat.format(invoice.paymentInfoRep.netAmount.amount), "", "", Boolean.FALSE, "");
        lineItems.add(netAmountLineItem);

        RecyclerView listView = (RecyclerView)findViewById(R.id.invoiceLineItemListView);
        LineItemListViewAdapter adapter = new LineItemListViewAdapter(mainApplication, this, lineItems);
        listView.setAdapter(adapter);
        // The RecyclerView lays out no rows until a layout manager is set.
        listView.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Builds one description/quantity/amount map, with the amount formatted by the shared
     * decimalFormat.
     */
    private Map<String, String> createElementMap(String description, String quantity, double amount) {
        Map<String, String> elementMap = new HashMap<String, String>();
        elementMap.put("description", description);
        elementMap.put("quantity", quantity);
        elementMap.put("amount", decimalFormat.format(amount));
        return elementMap;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_invoice_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is reported as handled without doing anything.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps the first comma-separated part, drops parts two to four, and appends the fifth part
     * onward, each trimmed. For example, "A, B, C, D, E, F" gives "A, E, F". "A, B" gives "A", and
     * null gives an empty string.
     */
    public String getDescription(final String itemDescription) {
        String description = "";
        if(itemDescription != null) {
            final String[] split = itemDescription.split(",");
            if(split != null) {
               if(split[0] != null) {
                   description = split[0].trim();
               }
               // the first part plus every part from the fifth on
               if(split.length >= 5 && split[4] != null) {
                   description = description + ", " + split[4].trim();
                   if(split.length >= 5) {
                       for(int i = 5; i < split.length; i ++) {
                           description = description + ", " + split[i].trim();
                       }
                   }
               }
            }
        }

        return description;
    }
}
