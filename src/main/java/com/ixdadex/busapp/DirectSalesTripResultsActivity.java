/*
 * Lists the bus trips that can be booked for the search criteria held in MainApplication, lets the
 * user move the travel date, and opens seat assignment for the trip they tap. onCreate titles the
 * screen from two name extras, starts a date widget at the criteria's date and runs the first
 * load. Each date change replaces the shared criteria with a copy that carries the new date, then
 * loads again. startLoadingResults sends the criteria to the REST API through an
 * HttpCallAsyncTask, whose handler either passes the list to populateRows or shows an error.
 * populateRows sorts the options, turns each one into a string map for a SimpleAdapter, and stores
 * the tapped option back in MainApplication before starting the next activity.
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixdadex.busapp.dtos.BusSearchCriteria;
import com.ixdadex.busapp.rest.models.BookableOptionRep;
import com.ixdadex.busapp.tasks.HttpCallAsyncTask;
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

import okhttp3.Headers;

import retrofit2.Call;

public class DirectSalesTripResultsActivity extends BaseLocaleAppCompactActivity {
    /**
     * Extra keys the caller must set. onCreate joins their two values as "source - destination" to
     * make the screen title.
     */
    public final static String INTENT_KEY_SOURCE_NAME = "INTENT_KEY_SOURCE_NAME";
    public final static String INTENT_KEY_DESTINATION_NAME = "INTENT_KEY_DESTINATION_NAME";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trip_results);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setSubtitle(Html.fromHtml("<small>" + getString(R.string.app_name) + "</small>"));
        setSupportActionBar(toolbar);
        // Must come after setSupportActionBar, because that call installs the toolbar that
        // getSupportActionBar returns here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        String actionBarTitle = getIntent().getStringExtra(INTENT_KEY_SOURCE_NAME) + " - " +
                getIntent().getStringExtra(INTENT_KEY_DESTINATION_NAME);
        setTitle(actionBarTitle);


        TextView dateMonthDayTextView = (TextView) findViewById(R.id.dateMonthDay);
        TextView dateDayNameTextView = (TextView) findViewById(R.id.dateDayName);
        TextView statusMessageTextView = (TextView) findViewById(R.id.statusMessage);
        final MainApplication mainApplication = (MainApplication) this.getApplication();

        // The widget starts at the date already in the shared search criteria, not at the current
        // time.
        final Date dateNow = mainApplication.getCurrentBusSearchCriteria().getDate();
        final Calendar selectedCalendar = Calendar.getInstance();
        // The widget helper and the change listener below share this calendar. The listener reads
        // its time, so the picked date reaches the new criteria only through this object.
        selectedCalendar.setTime(dateNow);

        BlockDateWidgetHelper.setUpDateWidget(this, selectedCalendar, dateMonthDayTextView, dateDayNameTextView
                , statusMessageTextView, new BlockDateWidgetHelper.DateChangeListener() {
                    @Override
                    public void dateChanged() {
                        BusSearchCriteria currentBusSearchCriteria = mainApplication.getCurrentBusSearchCriteria();
                        // The criteria are replaced with a new instance rather than changed in
                        // place. Every field except the date is copied from the current criteria.
                        BusSearchCriteria newBusSearchCriteria = new BusSearchCriteria(
                                currentBusSearchCriteria.getFromLocationId(),
                                currentBusSearchCriteria.getToLocationId(),
                                selectedCalendar.getTime(),
                                currentBusSearchCriteria.getNumPersons(),
                                currentBusSearchCriteria.isForeigner()
                        );
                        mainApplication.setCurrentBusSearchCriteria(newBusSearchCriteria);
                        // Reloads with the new date. Rows from the previous date stay visible
                        // until the success or error callback replaces them.
                        startLoadingResults();
                    }
                });

        startLoadingResults();
    }

    /**
     * Shows the progress overlay, then queries bookable options for the current criteria. Both
     * callbacks hide the overlay again, so it stays up until the call has finished one way or the
     * other.
     */
    private void startLoadingResults() {
        final View progressBarWrapper = findViewById(R.id.progressBarWrapper);
        progressBarWrapper.setVisibility(View.VISIBLE);

        final MainApplication application = (MainApplication) getApplication();
        BusSearchCriteria criteria = application.getCurrentBusSearchCriteria();
        // The fixed pattern with Locale.ENGLISH gives a zero-padded year-month-day string with
        // ASCII digits, whatever the device locale is.
        final String dateInString = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(criteria.getDate());
        Call<List<BookableOptionRep>> bookableOptionsCall = application.getSingleOperatorRestApi()
            .getBookableOptions(criteria.getFromLocationId(), criteria.getToLocationId(), dateInString, criteria.getNumPersons(), criteria.isForeigner());
        HttpCallAsyncTask<List<BookableOptionRep>> asyncTask = new HttpCallAsyncTask<List<BookableOptionRep>>(this, bookableOptionsCall);

        // The handler is attached before execute() so that it is in place when the call completes.
        asyncTask.setHandler(new HttpCallAsyncTask.Handler<List<BookableOptionRep>>() {
            @Override
            public void onSuccess(List<BookableOptionRep> bookableOptions, Headers headers) {
                progressBarWrapper.setVisibility(View.GONE);
                populateRows(bookableOptions);

                View statusMessageLayout = findViewById(R.id.statusMessageLayout);
                // An empty list still goes through populateRows, which leaves an empty adapter.
                // The only difference is that the "no trip found" message is shown in the Myanmar
                // typeface.
                if(bookableOptions.size() > 0) {
                    statusMessageLayout.setVisibility(View.GONE);
                } else {
                    statusMessageLayout.setVisibility(View.VISIBLE);
                    TextView statusMessage = (TextView)findViewById(R.id.statusMessage);
                    statusMessage.setText(getResources().getString(R.string.label_no_trip_found));
                    statusMessage.setTypeface(FontCache.getMyanmarTypeface(DirectSalesTripResultsActivity.this, Typeface.NORMAL));
                }
            }

            @Override
            public void onError(Exception exception) {
                progressBarWrapper.setVisibility(View.GONE);
                ListView tripResultListView = (ListView)findViewById(R.id.tripResultsListView);
                // Clears the rows so that results for an earlier date do not stay visible under
                // the error message.
                tripResultListView.setAdapter(null);

                View statusMessageLayout = findViewById(R.id.statusMessageLayout);
                statusMessageLayout.setVisibility(View.VISIBLE);
                TextView statusMessage = (TextView)findViewById(R.id.statusMessage);
                String errorMessage = exception.getMessage();
                // Any IOException, such as a network failure, is replaced with fixed text. Other
                // exceptions show their own message.
                if(exception instanceof IOException) {
                    errorMessage = "Internet Connection Error";
                }
                statusMessage.setText(errorMessage);
                statusMessage.setTypeface(FontCache.getMyanmarTypeface(DirectSalesTripResultsActivity.this, Typeface.NORMAL));
            }
        });

        asyncTask.execute();
    }

    /**
     * The list is sorted in place before the row maps are built. This keeps row i matched to
     * bookableOptions.get(i), which the click listener relies on.
     */
    private void populateRows(final List<BookableOptionRep> bookableOptions) {
        final MainApplication mainApplication = (MainApplication) this.getApplication();
        boolean isSetMyanmarLanguage = mainApplication.isSetMyanmarLanguage();
        Collections.sort(bookableOptions, new Comparator<BookableOptionRep>() {
            @Override
            public int compare(BookableOptionRep bookableOption1
                    , BookableOptionRep bookableOption2) {
                // Orders rows by the whole trip's departure time, earliest first, not by the
                // sub-route's departure time.
                return (int)(bookableOption1.scheduleRep.departureDateTime.getTime() - bookableOption2.scheduleRep.departureDateTime.getTime());
            }
        });

        DateFormat arrivalDateFormatter = new SimpleDateFormat("h:mm a, MMM d", Locale.ENGLISH);
        DateFormat timeFormatter = new SimpleDateFormat("h:mm a", Locale.ENGLISH);
        // Groups thousands and drops any fraction, so 15000 becomes "15,000".
        DecimalFormat decimalFormat = new DecimalFormat("###,###");

        List<Map<String, String>> eventMapList = new ArrayList<Map<String, String>>();
        for (BookableOptionRep bookableOption : bookableOptions) {
            Map<String, String> eventMap = new HashMap<String, String>();
            String busTypeName = bookableOption.busType;
            // The Myanmar bus type is used only when Myanmar is the chosen language and busTypeMM
            // is non-empty. In every other case the English busType stays.
            if(isSetMyanmarLanguage && bookableOption.busTypeMM != null && !bookableOption.busTypeMM.isEmpty()) {
                busTypeName = mainApplication.getCorrectedMyanmarEncoding(bookableOption.busTypeMM);
            }

            Date subRouteDepartureDateTime = bookableOption.scheduleRep.subRouteDepartureDateTime;
            // The title line shows the sub-route's departure time, the morning/night description
            // and the bus type, for example "7:30 PM (…) - busTypeName".
            eventMap.put("name", timeFormatter.format(subRouteDepartureDateTime) + " (" +
                    DateTimeUtils.getMorningNightDescription(this, subRouteDepartureDateTime) + ") - " + busTypeName);
            String arrivalDescription = DateTimeUtils.getMorningNightBusDescription(this, subRouteDepartureDateTime)
                + " | Arrives " + arrivalDateFormatter.format(bookableOption.scheduleRep.arrivalDateTime);

            String routeName = "";
            // Unlike the bus type, the route name takes the Myanmar field whenever Myanmar is
            // selected, without an emptiness check.
            if(isSetMyanmarLanguage) {
                routeName = mainApplication.getCorrectedMyanmarEncoding(bookableOption.routeNameMM);
            } else {
                routeName = bookableOption.routeNameEN;
            }

            // The bus number goes on a second line of routeName. The split below also works on
            // this text.
            if(bookableOption.busNo != null && !bookableOption.busNo.isEmpty()) {
                routeName += "\nBus No# " + bookableOption.busNo;
            }

            eventMap.put("departure_descr", routeName);

            // The text before the first "-" is taken as the trip's origin. For example, route
            // "A-B" with a 7:00 PM trip departure gives "A-7:00 PM". If there is no "-", the whole
            // routeName is used.
            String[] splitNames =  routeName.split("-");
            String sourceDescription = splitNames[0] + "-" + timeFormatter.format(bookableOption.scheduleRep.departureDateTime);
            // the sub route departs at a different time than the trip itself
            if(!bookableOption.scheduleRep.departureDateTime.equals(subRouteDepartureDateTime)) {
                // When the boarding point differs from the trip origin, its name and time are
                // added. For example, "A-7:00 PM" becomes "A-7:00 PM, C-9:30 PM".
                String sourceName = isSetMyanmarLanguage ? mainApplication.getCorrectedMyanmarEncoding(bookableOption.source.nameMM) : bookableOption.source.nameEN;
                sourceDescription += ", "  + sourceName+ "-" + timeFormatter.format(subRouteDepartureDateTime);
            }
            eventMap.put("source_descr", sourceDescription);
            // The drawable id is stored as a string. SimpleAdapter binds a string to an ImageView
            // by parsing it as a resource id.
            eventMap.put("departure_image", String.valueOf(DateTimeUtils.getMorningNightDrawableResourceId(this, subRouteDepartureDateTime)));

            eventMap.put("arrival_descr", arrivalDescription );

            // For example, a unit price of 5000 and 3 tickets give "5,000 per ticket x 3". The
            // total shown next to it comes from totalprice and is not computed here.
            String pricePerTicket = decimalFormat.format(bookableOption.unitprice.amount) + " per ticket x " + bookableOption.numberOfTicket;
            eventMap.put("price_amount", decimalFormat.format(bookableOption.totalprice.amount));
            eventMap.put("per_ticket", pricePerTicket);

            eventMap.put("price_currency", bookableOption.totalprice.currency.toUpperCase());

            eventMapList.add(eventMap);
        }

        ListView tripResultsListView = (ListView)findViewById(R.id.tripResultsListView);
        // The keys and the view ids are parallel arrays: key i fills view i. Reordering one array
        // without the other puts data in the wrong views.
        ListAdapter adapter = new SimpleAdapter(this, eventMapList, R.layout.item_bookable_option,
                new String[] { "name","source_descr","departure_descr", "departure_image", "arrival_descr", "price_amount", "per_ticket", "price_currency" },
                new int[] { R.id.listview_item_event_name,
                        R.id.listview_item_event_source_description,
                        R.id.listview_item_event_departure_description, R.id.listview_item_event_departure_image,
                        R.id.listview_item_event_arrival_description,
                        R.id.price_amount, R.id.per_ticket, R.id.price_currency } //Make a TextView for each element
        );
        tripResultsListView.setAdapter(adapter);
        tripResultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Guards against a position outside the option list. The rows and the options are
                // built one for one.
                if(position < bookableOptions.size()) {
                    BookableOptionRep resultItem = bookableOptions.get(position);
                    // The chosen option is stored in MainApplication before the next activity
                    // starts. The intent also carries the trip id, sub-route id and ticket count
                    // under literal keys, which the receiver must read with the same names.
                    mainApplication.setCurrentBookableOption(resultItem);
                    Intent intent = new Intent(DirectSalesTripResultsActivity.this, DirectSalesSeatAssignmentActivity.class);
                    intent.putExtra("INTENT_TRIP_ID", resultItem.tripId);
                    intent.putExtra("INTENT_SUBROUTE_ID", resultItem.subRouteId);
                    intent.putExtra("INTENT_NUMBER_OF_TICKETS", resultItem.numberOfTicket);
                    startActivity(intent);
                }
            }
        });

    }

    /**
     * Returns the on-screen row view when pos is visible, and otherwise a fresh, unattached view
     * from the adapter. For example, if the first visible row is 10 and there are 5 children, the
     * visible range is 10 to 14: pos 12 gives child 2, while pos 20 gives a new view that is not
     * on screen, so changes to it are not displayed.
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
        // Returning true makes the inflated menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, including the up arrow, is passed to the superclass.
        return super.onOptionsItemSelected(item);

    }
}
