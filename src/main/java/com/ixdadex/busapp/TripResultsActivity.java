/*
 * Shows the bus trips that match the search criteria held in MainApplication and lets the user
 * pick one. onCreate titles the screen from the source and destination names in the intent, sets
 * up a date strip and starts a load. Changing the date rebuilds the criteria with the new date and
 * loads again. Each load calls getBookableOptions through an AuthHttpCallAsyncTask; on success
 * populateRows sorts the options by departure time, turns each into a map of display strings and
 * binds them to the list with a SimpleAdapter. Tapping a row stores that option in MainApplication
 * and opens SeatAssignmentActivity with its trip, sub-route and ticket count.
 */
package com.ixdadex.busapp;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixdadex.busapp.dtos.BusSearchCriteria;
import com.ixdadex.busapp.rest.models.BookableOptionRep;
import com.ixdadex.busapp.tasks.AuthHttpCallAsyncTask;
import com.ixdadex.busapp.utilities.DateTimeUtils;
import com.ixdadex.busapp.utilities.FontCache;
import com.ixdadex.busapp.widgets.BlockDateWidgetHelper;

import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TripResultsActivity extends BaseLocaleAppCompactActivity {

    /**
     * Extra keys for the place names, used only to build the title, for example "Yangon -
     * Mandalay".
     */
    public static final String INTENT_KEY_SOURCE_NAME = "INTENT_KEY_SOURCE_NAME";
    public static final String INTENT_KEY_DESTINATION_NAME = "INTENT_KEY_DESTINATION_NAME";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_results);

        // Toolbar will now take on default Action Bar characteristics
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setSubtitle(Html.fromHtml("<small>" + getString(R.string.app_name) + "</small>"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String sourcePlacename = getIntent().getStringExtra(INTENT_KEY_SOURCE_NAME);
        String destPlacename = getIntent().getStringExtra(INTENT_KEY_DESTINATION_NAME);
        // If either extra is missing, string concatenation puts "null" into the title.
        setTitle(sourcePlacename + " - " + destPlacename);

        final TextView dateMonthDayView = (TextView) findViewById(R.id.dateMonthDay);
        final TextView dateDayNameView = (TextView) findViewById(R.id.dateDayName);
        final TextView statusMessageView = (TextView) findViewById(R.id.statusMessage);

        final MainApplication mainApplication = (MainApplication) getApplication();
        final BusSearchCriteria busSearchCriteria = mainApplication.getCurrentBusSearchCriteria();

        // This Calendar object is handed to the date widget helper and read again in dateChanged,
        // so both work on the same selected date.
        final Calendar selectedCalendar = Calendar.getInstance();
        selectedCalendar.setTime(busSearchCriteria.getDate());

        // The helper reports each date change through this listener, which rebuilds the criteria
        // and reloads the list.
        BlockDateWidgetHelper.setUpDateWidget(this, selectedCalendar, dateMonthDayView, dateDayNameView, statusMessageView, new BlockDateWidgetHelper.DateChangeListener() {
            @Override
            public void dateChanged() {
                BusSearchCriteria busSearchCriteria = mainApplication.getCurrentBusSearchCriteria();
                // The criteria object is rebuilt rather than edited: every field is copied from
                // the current criteria except the date, which comes from the shared Calendar.
                BusSearchCriteria updatedCriteria = new BusSearchCriteria(
                        busSearchCriteria.getFromLocationId(),
                        busSearchCriteria.getToLocationId(),
                        selectedCalendar.getTime(),
                        busSearchCriteria.getNumPersons(),
                        busSearchCriteria.isForeigner());
                // Must be stored before reloading, because startLoadingResults reads the criteria
                // back from MainApplication.
                mainApplication.setCurrentBusSearchCriteria(updatedCriteria);

                TripResultsActivity.this.startLoadingResults();
            }
        });

        // The first load uses the date already in the criteria.
        startLoadingResults();
    }

    private void startLoadingResults() {
        // Shown at the start of every load and hidden again in both the success and error
        // handlers.
        final View progressBar = findViewById(R.id.progressBarWrapper);
        progressBar.setVisibility(View.VISIBLE);

        final MainApplication mainApplication = (MainApplication) this.getApplication();
        final BusSearchCriteria busSearchCriteria = mainApplication.getCurrentBusSearchCriteria();
        // A fixed pattern with the English locale makes the date sent to the server a four-digit
        // year, two-digit month and two-digit day in Latin digits, whatever the app language.
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        AuthHttpCallAsyncTask task = new AuthHttpCallAsyncTask(this, mainApplication,
                mainApplication.getRestApi().getBookableOptions(busSearchCriteria.getFromLocationId(),
                        busSearchCriteria.getToLocationId(),
                        formatter.format(busSearchCriteria.getDate()),
                        busSearchCriteria.getNumPersons(),
                        busSearchCriteria.isForeigner()));

        task.setHandler(new AuthHttpCallAsyncTask.Handler<List<BookableOptionRep>>() {
            @Override
            public void onSuccess(List<BookableOptionRep> bookableOptions) {
                progressBar.setVisibility(View.GONE);
                // Rows are bound before the status is decided, so an empty list yields an empty
                // adapter that replaces earlier results.
                TripResultsActivity.this.populateRows(bookableOptions);

                View returnView = TripResultsActivity.this.findViewById(R.id.statusMessageLayout);
                // The status area is hidden when there are trips; otherwise it shows the localised
                // no-trip label in the Myanmar typeface.
                if (bookableOptions.size() > 0) {
                    returnView.setVisibility(View.GONE);
                } else {
                    returnView.setVisibility(View.VISIBLE);
                    TextView statusMessageView = (TextView) TripResultsActivity.this.findViewById(R.id.statusMessage);
                    statusMessageView.setText(TripResultsActivity.this.getResources().getString(R.string.label_no_trip_found));
                    statusMessageView.setTypeface(FontCache.getMyanmarTypeface(TripResultsActivity.this, Typeface.NORMAL));
                }
            }

            @Override
            public void onError(Exception ex) {
                progressBar.setVisibility(View.GONE);

                ListView lv = (ListView) TripResultsActivity.this.findViewById(R.id.tripResultsListView);
                // Clears the previous date's rows so stale trips do not appear next to the error.
                lv.setAdapter(null);

                TripResultsActivity.this.findViewById(R.id.statusMessageLayout).setVisibility(View.VISIBLE);
                TextView statusMessageView = (TextView) TripResultsActivity.this.findViewById(R.id.statusMessage);
                String message = ex.getMessage();
                // Any IOException, such as a failed connection, gets a fixed message; other errors
                // show the exception's own message.
                if (ex instanceof IOException) {
                    message = "Internet Connection Error";
                }
                statusMessageView.setText(message);
                statusMessageView.setTypeface(FontCache.getMyanmarTypeface(TripResultsActivity.this, Typeface.NORMAL));
            }
        });
        task.execute();
    }

    private void populateRows(List<BookableOptionRep> bookableOptions) {
        final MainApplication mainApplication = (MainApplication) getApplication();
        // The language flag is read once and applied to the bus type, route name and source name
        // in every row.
        boolean myanLangSelected = mainApplication.isSetMyanmarLanguage();

        // Sort by depature datetime
        Collections.sort(bookableOptions, new Comparator<BookableOptionRep>() {
            @Override
            public int compare(BookableOptionRep lhs, BookableOptionRep rhs) {
                // Puts earlier whole-trip departures first; the sort reorders the given list
                // itself, so the click listener's indexes follow the displayed row order.
                long diffInSecs = (lhs.scheduleRep.departureDateTime.getTime() - rhs.scheduleRep.departureDateTime.getTime());
                return (int) diffInSecs;
            }
        });

        // The arrival format includes month and day because arrival may fall on a later day; the
        // departure format shows only the time.
        DateFormat arrivalDateFormatter = new SimpleDateFormat("h:mm a, MMM d", Locale.ENGLISH);
        DateFormat departureDateFormatter = new SimpleDateFormat("h:mm a", Locale.ENGLISH);
        // Groups thousands and shows no fraction digits, so 15000 becomes "15,000" in an English
        // locale.
        DecimalFormat priceFormatter = new DecimalFormat("###,###");

        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (BookableOptionRep bookableOption : bookableOptions) {
            Map<String, String> row = new HashMap<String, String>();

            String busTypeNameEn = bookableOption.busType;
            // The Myanmar bus type is used only when Myanmar is selected and that text is
            // non-empty; otherwise the English name is used, so a null busTypeMM falls back to
            // busType.
            String busTypeDescription = (myanLangSelected && bookableOption.busTypeMM != null && !bookableOption.busTypeMM.isEmpty()) ?
                    mainApplication.getCorrectedMyanmarEncoding(bookableOption.busTypeMM) : busTypeNameEn;

            // Departure time
            Date subRouteDepartureDateTime = bookableOption.scheduleRep.subRouteDepartureDateTime;
            // The heading uses the sub-route departure, the time the bus leaves the searched
            // source, for example "8:00 PM (label) - VIP".
            String rowMainHeading = departureDateFormatter.format(subRouteDepartureDateTime) +
                    " (" + DateTimeUtils.getMorningNightDescription(this, subRouteDepartureDateTime) + ")" +
                    " - " + busTypeDescription;
            row.put("name", rowMainHeading);

            // Second row
            String secondRowHeading = DateTimeUtils.getMorningNightBusDescription(this, subRouteDepartureDateTime) + " | Arrives " +
                    arrivalDateFormatter.format(bookableOption.scheduleRep.arrivalDateTime);
            row.put("arrival_descr", secondRowHeading);

            // Route name
            String routeNamecomputed = null;
            // Myanmar route names go through getCorrectedMyanmarEncoding; unlike the bus type,
            // there is no fallback to the English name when the Myanmar text is empty.
            if (myanLangSelected) {
                routeNamecomputed = mainApplication.getCorrectedMyanmarEncoding(bookableOption.routeNameMM);
            } else {
                routeNamecomputed = bookableOption.routeNameEN;
            }
            if (bookableOption.busNo != null && !bookableOption.busNo.isEmpty()) {
                // Puts the bus number on a second line, for example "Yangon-Mandalay\nBus No# 12".
                routeNamecomputed += "\nBus No# " + bookableOption.busNo;
            }
            row.put("departure_descr", routeNamecomputed);

            // Takes the route text before its first hyphen as the starting place and joins it to
            // the whole trip's departure time: "Yangon-Mandalay" at 8:00 PM gives "Yangon-8:00
            // PM"; with no hyphen, the whole route text, including any bus number line, is used.
            String sourceDepartureDescription = routeNamecomputed.split("-")[0] +
                    "-" + departureDateFormatter.format(bookableOption.scheduleRep.departureDateTime);
            // When boarding is at a later stop, the stop name and its own time are appended, for
            // example "Yangon-8:00 PM, Bago-9:30 PM".
            if (!bookableOption.scheduleRep.departureDateTime.equals(subRouteDepartureDateTime)) {
                sourceDepartureDescription += ", " + (myanLangSelected ? mainApplication.getCorrectedMyanmarEncoding(bookableOption.source.nameMM) : bookableOption.source.nameEN) +
                        "-" + departureDateFormatter.format(subRouteDepartureDateTime);
            }
            row.put("source_descr", sourceDepartureDescription);

            // Departure image
            int morningNightBusImageId = DateTimeUtils.getMorningNightDrawableResourceId(this, subRouteDepartureDateTime);
            // Stored as a string resource id; SimpleAdapter parses it back to an int and sets it
            // as the ImageView's image resource.
            row.put("departure_image", String.valueOf(morningNightBusImageId));

            // Price
            String perTicketInfo = priceFormatter.format(bookableOption.unitprice.amount) + " per ticket x " + bookableOption.numberOfTicket;
            row.put("price_amount", priceFormatter.format(bookableOption.totalprice.amount));
            // For example, a unit price of 15000 and 2 tickets give "15,000 per ticket x 2"; the
            // larger amount above comes from the server's totalprice, not from multiplying these.
            row.put("per_ticket", perTicketInfo);
            // The currency code is upper-cased for display.
            row.put("price_currency", bookableOption.totalprice.currency.toUpperCase());

            rows.add(row);
        }

        ListView listView = (ListView) findViewById(R.id.tripResultsListView);
        // from and to must line up index by index: each map key is bound to the view id at the
        // same position in item_bookable_option.
        String[] from = {"name", "source_descr", "departure_descr", "departure_image", "arrival_descr", "price_amount", "per_ticket", "price_currency"};
        int[] to = {
                R.id.listview_item_event_name,
                R.id.listview_item_event_source_description,
                R.id.listview_item_event_departure_description,
                R.id.listview_item_event_departure_image,
                R.id.listview_item_event_arrival_description,
                R.id.price_amount,
                R.id.per_ticket,
                R.id.price_currency };
        SimpleAdapter adapter = new SimpleAdapter(TripResultsActivity.this, rows, R.layout.item_bookable_option,
                from, to);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against a position beyond the option list before indexing into it.
                if (position < bookableOptions.size()) {
                    BookableOptionRep bookableOption = bookableOptions.get(position);
                    // Stored in MainApplication so later screens, such as the traveller info
                    // summary, can read the chosen option.
                    mainApplication.setCurrentBookableOption(bookableOption);

                    Intent i = new Intent(TripResultsActivity.this, SeatAssignmentActivity.class);
                    // The extra key strings here must match the keys the seat assignment screen
                    // reads.
                    i.putExtra("INTENT_TRIP_ID", bookableOption.tripId);
                    i.putExtra("INTENT_SUBROUTE_ID", bookableOption.subRouteId);
                    i.putExtra("INTENT_NUMBER_OF_TICKETS", bookableOption.numberOfTicket);
                    startActivity(i);
                }
            }
        });
    }

    /**
     * Returns the on-screen row when pos is visible; otherwise asks the adapter for a fresh view
     * with no recycled view, which is not attached to the list. For example, with first visible 3
     * and 5 children the visible range is 3 to 7, so pos 5 returns child 2 and pos 9 builds a new
     * view.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_common, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only delegates, so the Up button is left to the base class behaviour.
        return super.onOptionsItemSelected(item);
    }
}
