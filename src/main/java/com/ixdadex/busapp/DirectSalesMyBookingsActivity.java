/*
 * Shows the signed-in direct-sales user's bookings as a paged list, fetched ten at a time from the
 * operator REST API through HttpCallAsyncTask. onCreate wires the RecyclerView adapter and loads
 * the first page. Tapping the load-more row fetches the next page, and tapping a booking stores it
 * on MainApplication and opens its details. The sort menu replaces currentOrderBy and reloads from
 * offset zero, and the export menu writes the loaded bookings to a spreadsheet file and hands it
 * to a send intent. Both fetch paths react to an AuthException by clearing the stored token and
 * going to the login screen.
 */
package com.ixdadex.busapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.ixdadex.busapp.helpers.BookingExcelExportHelper;
import com.ixdadex.busapp.rest.models.BookingInfoListRep;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.tasks.AuthException;
import com.ixdadex.busapp.tasks.HttpCallAsyncTask;
import com.ixdadex.busapp.widgets.BookingInfoViewAdapter;
import com.ixdadex.busapp.widgets.ListSelectorDialog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import okhttp3.Headers;

import retrofit2.Call;

public class DirectSalesMyBookingsActivity extends BaseLocaleAppCompactActivity {

    /**
     * Values sent as the orderBy argument of the bookings call; the sort dialog maps its two
     * labels onto them.
     */
    private static final String SORT_BY_DEPARTURE_DATE = "departuredate";
    private static final String SORT_BY_BOOKING_DATE = "bookingdate";
    private static final int INITIAL_OFFSET = 0;
    /**
     * Page size for every fetch; the first page starts at INITIAL_OFFSET and later pages start at
     * the number of bookings already loaded.
     */
    private static final int NUMBER_OF_ROWS_PER_FETCH = 10;

    private BookingInfoViewAdapter bookingInfoViewAdapter;

    /**
     * Order used by every fetch; downloadMoreBookings compares the order it was started with
     * against this field to drop pages that arrive after a re-sort.
     */
    private String currentOrderBy = "bookingdate"; // default

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_bookings);

        // activity UI elements
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setSubtitle(Html.fromHtml("<small>" + getString(R.string.app_name) + "</small>"));
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        final MainApplication application = (MainApplication) getApplication();

        // The adapter starts empty and owns the content list, which mixes BookingInfoRep rows with
        // a load-more row; the other methods read it back through getContentList.
        bookingInfoViewAdapter = new BookingInfoViewAdapter(
                application,
                this,
                new ArrayList<Object>());

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.myBookingListView);
        recyclerView.setAdapter(bookingInfoViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        bookingInfoViewAdapter.setOnItemClickListener(new BookingInfoViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Object object = bookingInfoViewAdapter.getContentList().get(position);
                // The load-more row asks for the next page; with ten bookings plus that row the
                // list size is 11, so the offset passed is 10, the first booking not yet loaded.
                if (object instanceof BookingInfoViewAdapter.LoadMoreItem) {
                    bookingInfoViewAdapter.showProgress();
                    downloadMoreBookings(bookingInfoViewAdapter.getContentList().size() - 1, currentOrderBy);
                } else if (object instanceof BookingInfoRep) {
                    BookingInfoRep bookingInfoRep = (BookingInfoRep) object;
                    MainApplication mainApplication = (MainApplication) getApplication();
                    // The selected booking is set on the application object before the details
                    // screen starts, and its id also travels as the BOOKING_ID extra.
                    mainApplication.setCurrentBooking(bookingInfoRep);

                    Intent intent = new Intent(DirectSalesMyBookingsActivity.this, DirectSalesBookingDetailsActivity.class);
                    intent.putExtra("BOOKING_ID", bookingInfoRep.id);
                    startActivity(intent);
                }
            }
        });

        downloadInitialBookings(currentOrderBy);

    }

    /**
     * Loads the first page for the given order and shows the progress wrapper until the call ends
     * either way; the adapter's list is replaced rather than appended to, so this also serves as
     * the reload after a re-sort.
     */
    private void downloadInitialBookings(String orderBy) {
        final View progressBarWrapper = findViewById(R.id.progressBarWrapper);
        progressBarWrapper.setVisibility(View.VISIBLE);

        final MainApplication mainApplication = (MainApplication) getApplication();
        Call<BookingInfoListRep> call = mainApplication.getSingleOperatorRestApi().getBookingsByCurrentUser(INITIAL_OFFSET, NUMBER_OF_ROWS_PER_FETCH, orderBy);
        HttpCallAsyncTask httpCallAsyncTask = new HttpCallAsyncTask<BookingInfoListRep>(DirectSalesMyBookingsActivity.this, call);
        httpCallAsyncTask.setHandler(new HttpCallAsyncTask.Handler<BookingInfoListRep>() {
            @Override
            public void onSuccess(BookingInfoListRep rep, Headers headers) {
                progressBarWrapper.setVisibility(View.GONE);

                if (rep.bookingInfoRepList != null) {
                    Toast.makeText(DirectSalesMyBookingsActivity.this,
                            String.valueOf(rep.bookingInfoRepList.size()), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(DirectSalesMyBookingsActivity.this,
                            "null list", Toast.LENGTH_SHORT).show();
                }

                // updateContentList replaces the list; the load-more row is added only while the
                // server reports more rows than are loaded, e.g. totalRowCount 25 against 10
                // loaded.
                bookingInfoViewAdapter.updateContentList(rep.bookingInfoRepList);
                if (rep.totalRowCount > bookingInfoViewAdapter.getContentList().size()) {
                    bookingInfoViewAdapter.showLoadMore();
                }

            }

            @Override
            public void onError(Exception ex) {
                Toast.makeText(DirectSalesMyBookingsActivity.this,
                        ex.getMessage(), Toast.LENGTH_SHORT).show();
                progressBarWrapper.setVisibility(View.GONE);

                // An auth failure clears the stored direct-sales token, closes this screen and
                // opens the login screen instead of leaving an empty list.
                if (ex instanceof AuthException) {
                    // clear auth token in preference
                    mainApplication.clearDirectSalesUserToken();
                    finish();

                    // redirect to login page
                    startActivity(new Intent(DirectSalesMyBookingsActivity.this, LoginActivity.class));

                }
            }
        });
        httpCallAsyncTask.execute();
    }

    /**
     * Fetches the page starting at offset under orderBy and appends it; orderBy is captured so the
     * callback can tell whether the sort changed while the call was in flight.
     */
    private void downloadMoreBookings(int offset, final String orderBy) {
        final MainApplication mainApplication = (MainApplication) getApplication();
        Call<BookingInfoListRep> call = mainApplication.getSingleOperatorRestApi().getBookingsByCurrentUser(offset, NUMBER_OF_ROWS_PER_FETCH, orderBy);
        HttpCallAsyncTask httpCallAsyncTask = new HttpCallAsyncTask<BookingInfoListRep>(DirectSalesMyBookingsActivity.this, call);
        httpCallAsyncTask.setHandler(new HttpCallAsyncTask.Handler<BookingInfoListRep>() {
            @Override
            public void onSuccess(BookingInfoListRep rep, Headers headers) {
                // A page asked for under an order that has since been changed is dropped; the
                // list has been reloaded from the start.
                if (!orderBy.equals(currentOrderBy)) {
                    return;
                }
                bookingInfoViewAdapter.appendContentList(rep.bookingInfoRepList);
                // After appending, e.g. 20 of 25 rows loaded, the load-more row is shown again;
                // once the loaded count reaches totalRowCount it is not added again.
                if (rep.totalRowCount > bookingInfoViewAdapter.getContentList().size()) {
                    bookingInfoViewAdapter.showLoadMore();
                }
            }

            @Override
            public void onError(Exception ex) {
                Toast.makeText(DirectSalesMyBookingsActivity.this,
                        ex.getMessage(), Toast.LENGTH_SHORT).show();

                // Same auth handling as the first-page fetch, but there is no progress wrapper to
                // hide on this path.
                if (ex instanceof AuthException) {
                    // clear auth token in preference
                    mainApplication.clearDirectSalesUserToken();
                    finish();

                    // redirect to login page
                    startActivity(new Intent(DirectSalesMyBookingsActivity.this, LoginActivity.class));

                }
            }
        });
        httpCallAsyncTask.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_my_bookings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_sort) {
            final ListSelectorDialog listSelectorDialog = new ListSelectorDialog(this, "Order the list");
            listSelectorDialog.show(
                    new String[] {"By Departure Date", "By Booking Date"},
                    new String[] {SORT_BY_DEPARTURE_DATE, SORT_BY_BOOKING_DATE},
                    new ListSelectorDialog.ListSelectorDialogListener() {
                        @Override
                        public void selectedItem(String value, String label) {
                            // currentOrderBy changes before the reload, so any page still loading
                            // under the old order is dropped when it arrives.
                            currentOrderBy = value;
                            downloadInitialBookings(currentOrderBy);
                        }

                        @Override
                        public void selectorCanceled() {

                        }
                    }
            );

            return true;
        } else if (id == R.id.action_export) {
            exportAndSendViaIntent();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Exports only the bookings loaded so far, skipping the load-more row and any other
     * non-booking entries, and offers the file to apps that handle ACTION_SEND.
     */
    private void exportAndSendViaIntent() {
        List<Object> contentList = bookingInfoViewAdapter.getContentList();

        List<BookingInfoRep> list = new ArrayList<>();
        for(Object item: contentList) {
            if (item instanceof BookingInfoRep) {
                list.add((BookingInfoRep) item);
            }
        }

        //export and send via intent
        String subject = getResources().getString(R.string.app_name) + " - Bookings Exported on " +
                (new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(Calendar.getInstance().getTime()));

        // The subject names the app and the export date as yyyy-MM-dd, formatted with an English
        // locale so it reads the same whatever the app language; an IOException from writing the
        // file ends in a toast and no intent is sent.
        try {
            File file = BookingExcelExportHelper.exportToExcelFile(list, "data-export.xls");
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/plain");

            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

            // The spreadsheet is attached as a file Uri under EXTRA_STREAM, alongside the subject.
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

            startActivity(emailIntent);
        } catch (IOException e) {
            Toast.makeText(this, "Error Occurred", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

}
