/*
 * Lets the user pick seats on one trip's bus and reserve them. onCreate first shows a progress
 * layout and asks the REST API for the trip's buses for the requested ticket count. On success it
 * replaces that layout with a seat grid built from the first bus only. The seat buttons and the
 * continue button share two selection sets that are created when the grid is built. Continue sends
 * the chosen seat ids as a reservation and then opens TravellerInfoActivity with the returned
 * reservation id and the matching seat numbers.
 */
package com.ixdadex.busapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixdadex.busapp.rest.models.BusRep;
import com.ixdadex.busapp.rest.models.ReservedSeatRep;
import com.ixdadex.busapp.rest.models.SeatRep;
import com.ixdadex.busapp.rest.models.SeatStatusRep;
import com.ixdadex.busapp.rest.models.TravellerGroupType;
import com.ixdadex.busapp.tasks.AuthHttpCallAsyncTask;
import com.ixdadex.busapp.utilities.FontCache;
import com.ixdadex.busapp.utilities.ViewHelper;
import com.ixdadex.busapp.widgets.AlertDialogHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;

public class SeatAssignmentActivity extends  BaseLocaleAppCompactActivity {

    public static final String INTENT_NUMBER_OF_TICKETS = "INTENT_NUMBER_OF_TICKETS";
    public static final String INTENT_TRIP_ID = "INTENT_TRIP_ID";
    public static final String INTENT_SUBROUTE_ID = "INTENT_SUBROUTE_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_progress);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        final String tripId = getIntent().getStringExtra(INTENT_TRIP_ID);
        // If the caller passes no ticket count, one ticket is assumed, and the same value is
        // passed to the seat grid as the selection limit.
        final int numberOfTickets = getIntent().getIntExtra(INTENT_NUMBER_OF_TICKETS, 1);

        MainApplication app = (MainApplication) getApplication();
        Call<List<BusRep>> busListCall = app.getRestApi().getBusesForTrip(tripId, numberOfTickets);
        // The task runs the call, then reports the result through the handler set below, so the
        // handler must be set before execute is called.
        AuthHttpCallAsyncTask<List<BusRep>> callTask = new AuthHttpCallAsyncTask<List<BusRep>>(this, app, busListCall);
        callTask.setHandler(new AuthHttpCallAsyncTask.Handler<List<BusRep>>() {
            @Override
            public void onSuccess(List<BusRep> result) {
                // An empty bus list leaves the progress layout on screen and shows no message.
                if ( result.size() > 0 ) {
                    populateBusLayoutView(result.get(0),numberOfTickets);
                }
            }
            @Override
            public void onError(Exception error) {
                AlertDialogHelper.showErrorDialog(SeatAssignmentActivity.this,
                        "Bus Error",error.getMessage() );
            }
        });
        callTask.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.menu_common,menu);
        return true;
    }

    private void populateBusLayoutView(BusRep bus, final int numberOfTickets) {
        // Replacing the content view drops the progress layout's toolbar, so the new one is looked
        // up and set as the support action bar again before the Up button is enabled.
        setContentView(R.layout.activity_seat_assignment);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setSubtitle(
                Html.fromHtml("<small>" + getString(R.string.app_name) + "</small>"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        MainApplication app = (MainApplication)getApplication();
        TextView tripSummaryTextView = (TextView)findViewById(R.id.tripSummaryTextView);
        tripSummaryTextView.setTypeface(FontCache.getMyanmarTypeface(this, Typeface.NORMAL));
        tripSummaryTextView.setText(
                ViewHelper.getTripSummary(this, app.getCurrentBookableOption(), null));

        // selectedButtons and selectedSeatIds change together in the seat click listener. The
        // button set gives the count that gates continue; the id set is what gets submitted.
        final Set<Button> selectedButtons = new HashSet<>();
        final Set<String> selectedSeatIds = new HashSet<>();
        // Seats are keyed by row*10 + column, so row 3 column 2 becomes 32. Keys stay distinct
        // only while columns stay within 0 to 9.
        final SparseArray<SeatRep> seatIndex = new SparseArray<SeatRep>();
        // Starts at 4, so a row's weight sum is never below 4 even when every seat column is
        // smaller.
        int maxCol = 4;
        for ( SeatRep s : bus.seatRepList) {
            seatIndex.put( s.row*10 + s.column, s );
            if ( s.column > maxCol ) maxCol = s.column;
        }
        final TextView seatSelectionInfo = (TextView) findViewById(R.id.seat_selection_info);
        seatSelectionInfo.setText("Selected: 0/" + numberOfTickets);
        final Button continueButton = (Button)findViewById(R.id.continue_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ProgressDialog progressDialog = ProgressDialog.show(SeatAssignmentActivity.this,
                        "Seats","Submitting seats. Please wait...");
                // Continue stays disabled while the request is in flight and is re-enabled in both
                // callbacks, so the same selection cannot be submitted twice at once.
                continueButton.setEnabled(false);
                ReservedSeatRep newSeats = new ReservedSeatRep();
                newSeats.subRouteId = getIntent().getStringExtra(INTENT_SUBROUTE_ID);
                // The id list follows HashSet iteration order, not the order in which seats were
                // tapped.
                newSeats.reservedSeatIdList = new ArrayList<String>(selectedSeatIds);

                MainApplication app = (MainApplication)getApplication();
                // The foreign flag is set only when search criteria exist; otherwise the request
                // keeps the field's default.
                if ( app.getCurrentBusSearchCriteria() != null )
                    newSeats.foreign = app.getCurrentBusSearchCriteria().isForeigner();

                Call<ReservedSeatRep> call = app.getRestApi().reserveSeats(newSeats);
                AuthHttpCallAsyncTask<ReservedSeatRep> task = new AuthHttpCallAsyncTask<ReservedSeatRep>(SeatAssignmentActivity.this, app, call);
                task.setHandler(new AuthHttpCallAsyncTask.Handler<ReservedSeatRep>() {
                    @Override
                    public void onSuccess(ReservedSeatRep result) {
                        progressDialog.dismiss();
                        continueButton.setEnabled(true);

                        // Each selected id is matched against the bus's seat list to get its
                        // printed seat number, so the numbers passed on follow the id set's
                        // iteration order.
                        ArrayList<String> selectedSeatNumbers = new ArrayList<String>();
                        for ( String strId : selectedSeatIds ) {
                            for ( SeatRep seat : bus.seatRepList ) {
                                if ( strId.equals(seat.id) ) {
                                    selectedSeatNumbers.add(seat.seatNo);
                                }
                            }
                        }

                        Intent newIntent = new Intent(SeatAssignmentActivity.this, TravellerInfoActivity.class);
                        newIntent.putExtra(TravellerInfoActivity.SEATS_RESERVATION_ID, result.id);
                        newIntent.putStringArrayListExtra(TravellerInfoActivity.INTENT_KEY_SEAT_NUMBERS, selectedSeatNumbers);
                        startActivity(newIntent);
                    }
                    @Override
                    public void onError(Exception error) {
                        progressDialog.dismiss();
                        continueButton.setEnabled(true);
                        AlertDialogHelper.showErrorDialog(
                                SeatAssignmentActivity.this,
                                "Seat Assign Error",error.getMessage() );
                    }
                });
                task.execute();
            }
        });
        // Continue starts disabled and is enabled only by the seat listener once the selection
        // count equals the ticket count.
        continueButton.setEnabled(false);
        TableLayout busTableLayout = (TableLayout)findViewById(R.id.seatsTableLayout);
        busTableLayout.setStretchAllColumns(true);
        // Rows and columns run from 1 to the counts in busTypeRep, not from the seat list. Every
        // grid position must therefore have a SeatRep in seatIndex, or the lookup below returns
        // null and the isSeat check throws.
        for ( int j =1; j<=bus.busTypeRep.numOfRow; j++) {
            TableRow tableRow = new TableRow(this);
            tableRow.setGravity(Gravity.CENTER);
            tableRow.setPadding(0, 10, 0, 10);
            TableRow.LayoutParams rowParams = new TableRow.LayoutParams(
                    TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT);
            rowParams.topMargin = 0;
            rowParams.rightMargin = 30; rowParams.leftMargin = 30;
            tableRow.setLayoutParams(rowParams);
            // Each button has weight 1 against a sum of maxCol. With 5 columns, each cell takes a
            // fifth of the row.
            tableRow.setWeightSum(maxCol);

            for ( int k=1; k<=bus.busTypeRep.numOfColumn; k++) {
                SeatRep seat = seatIndex.get( j*10+k );
                // Non-seat positions become disabled, invisible buttons that still take a cell's
                // width, so aisles keep the seats in each column aligned.
                if ( !seat.isSeat ) {
                    Button emptySeat = new Button(this);

                    TableRow.LayoutParams buttonParam = new TableRow.LayoutParams(
                            TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT);
                    buttonParam.weight = 1;
                    emptySeat.setLayoutParams(buttonParam);
                    emptySeat.setText("");
                    emptySeat.setBackgroundResource(R.drawable.shape_aisle);
                    emptySeat.setEnabled(false);
                    emptySeat.setVisibility(View.INVISIBLE);
                    tableRow.addView(emptySeat);
                } else {
                    final Button button = new Button(this);

                    TableRow.LayoutParams buttonParam = new TableRow.LayoutParams(
                            TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT);
                    buttonParam.weight = 1;
                    button.setLayoutParams(buttonParam);
                    button.setText(seat.seatNo);
                    button.setTextSize(14f);
                    // Only available seats get the selectable style and a toggle listener.
                    if ( seat.seatStatusType == SeatStatusRep.AVAILABLE) {
                        final String seatId = seat.id;
                        button.setBackgroundResource(R.drawable.shape_seat);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Tapping a selected seat always frees it. Tapping an unselected
                                // seat selects it only while fewer than numberOfTickets are
                                // chosen. With 2 tickets and 2 chosen, a third tap changes nothing
                                // and the label stays at 2/2.
                                if ( selectedButtons.contains(button)) {
                                    button.setBackgroundResource(R.drawable.shape_seat);
                                    selectedButtons.remove(button);
                                    selectedSeatIds.remove(seatId);
                                } else {
                                    if ( selectedButtons.size() < numberOfTickets) {
                                        button.setBackgroundResource(R.drawable.shape_seat_selected);
                                        selectedButtons.add(button);
                                        selectedSeatIds.add(seatId);
                                    }
                                }
                                seatSelectionInfo.setText("Selected: " + selectedButtons.size() + "/" + numberOfTickets);
                                // Continue needs exactly numberOfTickets seats, so dropping from
                                // 2/2 to 1/2 disables it again.
                                if ( selectedButtons.size() == numberOfTickets) continueButton.setEnabled(true);
                                else continueButton.setEnabled(false);
                            }
                        });
                    } else {
                        // A taken seat with a traveller group shows a larger symbol instead of its
                        // seat number. FEMALE_ONLY and MALE_ONLY each get their own symbol, and
                        // any other group gets a third one.
                        if ( seat.travellerGroupType != null ) {
                            button.setTextSize(18f);
                            if ( seat.travellerGroupType == TravellerGroupType.FEMALE_ONLY)
                                button.setText("\uD83D\uDC69");
                            else if ( seat.travellerGroupType == TravellerGroupType.MALE_ONLY)
                                button.setText("\uD83D\uDC68");
                            else
                                button.setText("\uD83D\uDC6A");
                        }
                        // A pending seat replaces any group symbol set above with its own symbol
                        // and explains the temporary hold when tapped. Every other status gets the
                        // disabled style and no listener.
                        if ( seat.seatStatusType == SeatStatusRep.PENDING) {
                            button.setBackgroundResource(R.drawable.shape_seat_pending);
                            button.setText("\uD83D\uDD58");
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AlertDialog.Builder builder1 = new AlertDialog.Builder(SeatAssignmentActivity.this);
                                    builder1.setTitle("Temporarily Hold");
                                    builder1.setMessage("This seat is currently being viewed by another user.\n\n" +
                                            "It may be free 10 minutes later if that user does not complete the booking.");


                                    builder1.show();
                                }
                            });
                        } else {
                            button.setBackgroundResource(R.drawable.shape_seat_disabled);
                        }
                    }
                    tableRow.addView(button);
                }
            }
            busTableLayout.addView(tableRow);
        }
        // An empty padded row is added after the seats, leaving space below the last row of the
        // grid.
        TableRow lastRowSpace = new TableRow(this);
        lastRowSpace.setGravity(Gravity.CENTER);
        lastRowSpace.setPadding(0,40,0,40);

        busTableLayout.addView(lastRowSpace);
    }
}
