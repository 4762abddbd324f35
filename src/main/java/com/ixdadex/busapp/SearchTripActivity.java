/*
 * Builds the trip search form. onCreate shows a progress layout and fetches the location list
 * through the agent API. On success, renderSearchForm converts the Myanmar names, picks default
 * source and destination, sorts the locations by displayed name, and swaps in the real layout. It
 * then wires dialogs for source, destination, seat count and traveller type. The search button
 * stores a BusSearchCriteria in MainApplication and opens TripResultsActivity. The options menu
 * signs out or opens the change-password screen.
 */
package com.ixdadex.busapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.ixdadex.busapp.dtos.BusSearchCriteria;
import com.ixdadex.busapp.rest.models.LocationRep;
import com.ixdadex.busapp.tasks.AuthHttpCallAsyncTask;
import com.ixdadex.busapp.utilities.FontCache;
import com.ixdadex.busapp.widgets.AlertDialogHelper;
import com.ixdadex.busapp.widgets.BlockDateWidgetHelper;
import com.ixdadex.busapp.widgets.ListSelectorDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Call;

public class SearchTripActivity extends BaseLocaleAppCompactActivity {

    /**
     * These fields hold the form's current choices. The search button reads all of them when it is
     * tapped, not at the moment each choice is made.
     */
    private LocationRep selectedSource;
    private LocationRep selectedDestination;
    private int numberOfSeats = 1;
    private boolean isForeigner = false;
    /**
     * Set in renderSearchForm to the current time and handed to BlockDateWidgetHelper. The search
     * button reads its time as the departure date.
     */
    private Calendar selectedCalendar;

    /**
     * Picks nameMM when the app language is Myanmar and nameEN otherwise. The same choice drives
     * the labels, the dialog rows and the sort order, so the list is sorted by what the user sees.
     */
    private final String getLocationName(LocationRep l) {
        MainApplication ctx = (MainApplication) getApplication();
        String name = ctx.isSetMyanmarLanguage() ? l.nameMM : l.nameEN;
        return name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_progress);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        final MainApplication mainApplication = (MainApplication) getApplication();
        Call<List<LocationRep>> call = mainApplication.getRestApi().getLocations();
        AuthHttpCallAsyncTask<List<LocationRep>> task = new AuthHttpCallAsyncTask<>(this, mainApplication, call);

        // Without locations the form cannot render, so every error closes this screen.
        task.setHandler(new AuthHttpCallAsyncTask.Handler<List<LocationRep>>() {
            @Override
            public void onSuccess(List<LocationRep> response) {
                renderSearchForm(response);
            }

            @Override
            public void onError(Exception e) {
                AlertDialogHelper.showErrorDialog(SearchTripActivity.this, "Error", e.getMessage(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SearchTripActivity.this.finish();
                    }
                });
            }
        });

        task.execute();
    }

    private void renderSearchForm(final List<LocationRep> locations) {

        final MainApplication ctx = (MainApplication) getApplication();
        // nameMM is converted once per fetch, before the defaults, the sort or any label, so every
        // later comparison and display uses the corrected text.
        for (LocationRep l : locations) {
            l.nameMM = ctx.getCorrectedMyanmarEncoding(l.nameMM);
        }
        // Defaults come from the first two entries in server order, taken before sorting and only
        // when nothing is selected yet. At least two locations are needed, because get(1) throws
        // on a shorter list.
        if (selectedSource == null || selectedDestination == null) {
            this.selectedSource = locations.get(0);
            this.selectedDestination = locations.get(1);
        }

        // The sort reorders the very list that the click listeners below capture, so every dialog
        // lists locations in display-name order. The comparison is plain String.compareTo.
        Collections.sort(locations, new Comparator<LocationRep>() {
            @Override
            public int compare(LocationRep l1, LocationRep l2) {
                String name1 = getLocationName(l1);
                String name2 = getLocationName(l2);
                return name1.compareTo(name2);
            }
        });
        // Replacing the progress layout discards its toolbar, so the toolbar is looked up and set
        // as the action bar again.
        setContentView(R.layout.activity_search_trip);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setSubtitle(Html.fromHtml("<small>" + getString(R.string.app_name) + "</small>"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView dateLabel = (TextView) findViewById(R.id.dateLabel);
        dateLabel.setTypeface(FontCache.getMyanmarTypeface(this, Typeface.BOLD));
        dateLabel.setText(getResources().getString(R.string.label_departing_date));

        TextView seatsLabel = (TextView) findViewById(R.id.seatsLabel);
        seatsLabel.setTypeface(FontCache.getMyanmarTypeface(this, Typeface.BOLD));
        seatsLabel.setText(getResources().getString(R.string.label_number_of_seats));

        TextView seatUnitLabel = (TextView) findViewById(R.id.seatUnitLabel);
        seatUnitLabel.setTypeface(FontCache.getMyanmarTypeface(this, Typeface.BOLD));
        seatUnitLabel.setText(getResources().getString(R.string.label_seat_unit));

        final View sourceBoard = findViewById(R.id.sourceBoard);
        final View destinationBoard = findViewById(R.id.destinationBoard);

        final TextView sourceTextView = (TextView) findViewById(R.id.sourceName);
        sourceTextView.setTypeface(FontCache.getMyanmarTypeface(this, Typeface.BOLD));

        final TextView destinationTextView = (TextView) findViewById(R.id.destinationName);
        destinationTextView.setTypeface(FontCache.getMyanmarTypeface(this, Typeface.BOLD));

        sourceTextView.setText(getLocationName(selectedSource));
        destinationTextView.setText(getLocationName(selectedDestination));

        // With the Zawgyi font chosen, the two name views get one extra pixel of line spacing at a
        // multiplier of 1.
        if (ctx.isSetZawgyi()) {
            sourceTextView.setLineSpacing(1, 1);
            destinationTextView.setLineSpacing(1, 1);
        }

        sourceBoard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The old source is saved before the dialog opens so the swap below can restore it
                // as destination.
                final LocationRep prevSelectedSource = selectedSource;
                // The source dialog lists every location, including the current destination. For
                // example, with source A and destination B, picking B makes B the source and A the
                // destination. The identity check works because every choice is an element of the
                // same locations list.
                List<LocationRep> allLocations = new ArrayList();
                allLocations.addAll(locations);

                showLocationSelectionDialog("Travelling From", allLocations, new LocationSelectionListener() {
                    @Override
                    public void onSelected(LocationRep l) {
                        selectedSource = l;
                        sourceTextView.setText(getLocationName(l));

                        // Swap so source and destination never end up the same.
                        if (selectedSource == selectedDestination) {
                            selectedDestination = prevSelectedSource;
                            destinationTextView.setText(getLocationName(selectedDestination));
                        }
                    }
                });
            }
        });

        destinationBoard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                List<LocationRep> allLocations = new ArrayList();
                allLocations.addAll(locations);
                // The destination dialog leaves out the current source, so the destination can
                // never be set equal to it.
                allLocations.remove(selectedSource);

                showLocationSelectionDialog("Travelling To", allLocations, new LocationSelectionListener() {
                    @Override
                    public void onSelected(LocationRep l) {
                        selectedDestination = l;
                        destinationTextView.setText(getLocationName(l));
                    }
                });
            }
        });

        TextView dateMonthDay = (TextView) findViewById(R.id.dateMonthDay);
        TextView dateDayName = (TextView) findViewById(R.id.dateDayName);

        // The date starts at today. The empty dateChanged callback means nothing is recomputed
        // when the date changes; the calendar itself is read at search time.
        selectedCalendar = Calendar.getInstance();
        BlockDateWidgetHelper.setUpDateWidget(this, selectedCalendar, dateMonthDay, dateDayName, null, new BlockDateWidgetHelper.DateChangeListener() {
            @Override
            public void dateChanged() {
            }
        });

        final TextView numSeatsTextView = (TextView) findViewById(R.id.numberOfSeats);
        numSeatsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNumberOfSeatsSelectionDialog(new NumberOfSeatsSelectionListener() {
                    @Override
                    public void onSelected(int i) {
                        // The value is one of 1 to 9, parsed from the seat dialog's labels.
                        numberOfSeats = i;
                        numSeatsTextView.setText("" + i);
                    }
                });
            }
        });

        final TextView travellerTypeTextView = (TextView) findViewById(R.id.travellerType);
        travellerTypeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showTravellerTypeSelectionDialog(new TravellerTypeSelectionListener() {
                    @Override
                    public void onSelected(boolean isForeigner) {
                        // The dialog reports foreigner when its first row is picked, because the
                        // foreigner label is added first in showTravellerTypeSelectionDialog.
                        SearchTripActivity.this.isForeigner = isForeigner;
                        if (SearchTripActivity.this.isForeigner) {
                            travellerTypeTextView.setText(getResources().getString(R.string.label_traveller_foreigner));
                        } else {
                            travellerTypeTextView.setText(getResources().getString(R.string.label_traveller_national));
                        }
                    }
                });
            }
        });

        Button button = (Button) findViewById(R.id.searchButton);
        button.setTypeface(FontCache.getMyanmarTypeface(this, Typeface.BOLD));
        button.setText(getResources().getString(R.string.label_search_now));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The criteria carry the location ids, the selected date, the seat count and the
                // traveller flag. They are stored only in MainApplication's memory, not in the
                // intent.
                BusSearchCriteria criteria = new BusSearchCriteria(selectedSource.id, selectedDestination.id,
                        selectedCalendar.getTime(), numberOfSeats, isForeigner);

                ((MainApplication) getApplication()).setCurrentBusSearchCriteria(criteria);

                Intent nextActivity = new Intent(SearchTripActivity.this, TripResultsActivity.class);
                // The English names are sent whatever the app language is.
                nextActivity.putExtra(TripResultsActivity.INTENT_KEY_SOURCE_NAME, selectedSource.nameEN);
                nextActivity.putExtra(TripResultsActivity.INTENT_KEY_DESTINATION_NAME, selectedDestination.nameEN);
                startActivity(nextActivity);
            }
        });
    }

    private void showLocationSelectionDialog(String title, final List<LocationRep> locations,
                                             final LocationSelectionListener locationSelectionListener) {
        // The labels are built in the same order as locations, so the index the dialog returns
        // maps straight back to a LocationRep.
        List<String> labels = new ArrayList<>();
        for (LocationRep l : locations) {
            labels.add(getLocationName(l));
        }

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle(title);
        CharSequence[] userOptions = labels.toArray(new String[0]);
        ArrayAdapter<CharSequence> arrayAdapter = new ArrayAdapter<CharSequence>(this,
                android.R.layout.select_dialog_item, android.R.id.text1, userOptions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Each row gets the Myanmar typeface, so names in Myanmar script render in that
                // font.
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                tv.setTypeface(FontCache.getMyanmarTypeface(getContext(), Typeface.NORMAL));
                return v;
            }
        };

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LocationRep l = locations.get(which);
                locationSelectionListener.onSelected(l);
            }
        });

        // The Cancel button has no listener and only dismisses the dialog, so the selection stays
        // as it was.
        builderSingle.setNegativeButton("Cancel", null);
        builderSingle.show();
    }

    private void showNumberOfSeatsSelectionDialog(final NumberOfSeatsSelectionListener listener) {
        ListSelectorDialog dialog = new ListSelectorDialog(this, "How many seats?");
        List<String> seats = new ArrayList<>();
        seats.add("1");
        seats.add("2");
        seats.add("3");
        seats.add("4");
        seats.add("5");
        seats.add("6");
        seats.add("7");
        seats.add("8");
        seats.add("9");

        // Only labels are given, and the value handed back is parsed as an int. This works because
        // every label is a digit from 1 to 9.
        dialog.show(seats.toArray(new String[seats.size()]), new ListSelectorDialog.ListSelectorDialogListener() {
            @Override
            public void selectorCanceled() {
                // Do nothing.
            }

            @Override
            public void selectedItem(String id, String selectedItem) {
                int selectedNum = Integer.parseInt(id);
                listener.onSelected(selectedNum);
            }
        });
    }

    private void showTravellerTypeSelectionDialog(final TravellerTypeSelectionListener typeSelectionListener) {
        // The order matters here: index 0 must be the foreigner label for the which == 0 test in
        // the click handler.
        List<String> types = new ArrayList<>();
        types.add(getResources().getString(R.string.label_traveller_foreigner));
        types.add(getResources().getString(R.string.label_traveller_national));

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle("Select Traveller Type");

        CharSequence[] userOptions = types.toArray(new String[0]);
        ArrayAdapter<CharSequence> arrayAdapter = new ArrayAdapter<CharSequence>(this,
                android.R.layout.select_dialog_item, android.R.id.text1, userOptions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                tv.setTypeface(FontCache.getMyanmarTypeface(getContext(), Typeface.BOLD));
                return v;
            }
        };

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                typeSelectionListener.onSelected(which == 0);
            }
        });

        builderSingle.setNegativeButton("Cancel", null);
        builderSingle.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_common, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Sign-out removes only the agent access token. The stored last-user details stay. The
        // search screen is finished, so Back from the login screen does not return to it.
        if (id == R.id.action_logout) {
            MainApplication ctx = (MainApplication) getApplication();
            ctx.unsetAccessToken();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return true;
        } else if (id == R.id.action_change_password) {
            startActivity(new Intent(this, ChangePasswordActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * These callbacks let each selection dialog hand its choice back to renderSearchForm, which
     * updates the fields and the labels.
     */
    interface LocationSelectionListener {
        void onSelected(LocationRep l);
    }

    interface NumberOfSeatsSelectionListener {
        void onSelected(int numOfSeats);
    }

    interface TravellerTypeSelectionListener {
        void onSelected(boolean isForeigner);
    }
}
