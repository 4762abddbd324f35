/*
 * Collects the primary traveller's name, phone, group type and an optional note for seats already
 * chosen, then submits them as a booking and moves on to payment. In onCreate one shared checker
 * re-evaluates every rule after each text edit and each group-type choice, and it is the only code
 * that enables the submit button. Seat numbers and the seat reservation id come from the launching
 * intent, and the trip summary comes from the bookable option held by MainApplication. On submit a
 * BookingInfoRep is built and sent through an AuthHttpCallAsyncTask. On success the saved booking
 * is stored in MainApplication before PaymentMethodActivity starts with its id, amount and the
 * same seat numbers, and back and Up both ask for confirmation before closing.
 */
package com.ixdadex.busapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdadex.busapp.dtos.BusSearchCriteria;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.TravellerGroupType;
import com.ixdadex.busapp.rest.models.TravellerRep;
import com.ixdadex.busapp.tasks.AuthHttpCallAsyncTask;
import com.ixdadex.busapp.utilities.FontCache;
import com.ixdadex.busapp.utilities.ViewHelper;
import com.ixdadex.busapp.widgets.AlertDialogHelper;
import com.ixdadex.busapp.widgets.CustomFontTextView;

import java.util.ArrayList;
import java.util.List;

public class TravellerInfoActivity extends BaseLocaleAppCompactActivity {
    public static final String TAG = "TravellerInfoActivity";
    /**
     * Intent extra key for the ArrayList of seat numbers; onCreate reads it and the success
     * handler forwards the same list to PaymentMethodActivity.
     */
    public static final String INTENT_KEY_SEAT_NUMBERS = "INTENT_KEY_SEAT_NUMBERS";

    /**
     * Intent extra key for the seat reservation id; it is read only when the booking is submitted
     * and is sent as reservedSeatId.
     */
    public static final String SEATS_RESERVATION_ID = "SEATS_RESERVATION_ID";

    /**
     * Set by the group-type dialog; it stays null until the user picks one, and while it is null
     * the submit button cannot be enabled.
     */
    private TravellerGroupType selectedTravellerGroupType = null;

    /**
     * When true, the checker requires the note to have at least two characters; when false the
     * note may be empty.
     */
    private boolean isCommentRequired = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traveller_info);

        // Toolbar will now take on default Action Bar characteristics
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        // Wraps the app name in small tags so the subtitle renders smaller than the title.
        toolbar.setSubtitle(Html.fromHtml("<small>" + getString(R.string.app_name) + "</small>"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final Button submitReservationButton = (Button) findViewById(R.id.submitReservation);
        // Starts disabled because all fields are empty and no group type is chosen; after this
        // only the checker and the submit handler change it.
        submitReservationButton.setEnabled(false);

        final MainApplication mainApplication = (MainApplication) getApplication();
        // Kept final so the success handler can pass the same list on to the payment screen.
        final ArrayList<String> seatNumbers = getIntent().getStringArrayListExtra(INTENT_KEY_SEAT_NUMBERS);

        final TextView tripSummaryView = (TextView) findViewById(R.id.tripSummaryTextView);
        tripSummaryView.setTypeface(FontCache.getMyanmarTypeface(this, Typeface.NORMAL));
        // The summary uses the bookable option that the results list stores in MainApplication
        // when a trip is tapped, together with the seat numbers from the intent.
        tripSummaryView.setText(ViewHelper.getTripSummary(this,
                mainApplication.getCurrentBookableOption(), seatNumbers));

        final EditText travellerNameEditText = (EditText) findViewById(R.id.primaryTravellerNameEditText);
        travellerNameEditText.setTypeface(FontCache.getZawgyiTypeface(this, Typeface.NORMAL));
        final EditText phoneEditText = (EditText) findViewById(R.id.phoneEditText);
        phoneEditText.setTypeface(FontCache.getZawgyiTypeface(this, Typeface.NORMAL));
        final EditText specialNoteEditText = (EditText) findViewById(R.id.noteEditText);
        specialNoteEditText.setTypeface(FontCache.getZawgyiTypeface(this, Typeface.NORMAL));

        final FormValidationChecker validationChecker = new FormValidationChecker() {
            @Override
            public void check() {
                // The name must have 3 to 69 characters: "Al" (2) fails, "Aung" (4) passes, and a
                // 70-character name fails the upper bound.
                final boolean nameValid = (travellerNameEditText.getText().length() >= 3 && travellerNameEditText.getText().length() < 70);
                // The phone is checked by length only, 6 to 49 characters, so "12345" fails and
                // "091234" passes; the characters themselves are not checked.
                final boolean phoneValid = (phoneEditText.getText().length() >= 6 && phoneEditText.getText().length() < 50);
                // Fails only when the flag is set and the note has 0 or 1 characters; with the
                // flag clear this is always true.
                final boolean specialNoteValid = !(isCommentRequired && specialNoteEditText.getText().length() <= 1);
                // All four conditions must hold, and any failed check turns the button off again,
                // so it reflects the form state after each edit or group choice.
                submitReservationButton.setEnabled(nameValid && phoneValid && specialNoteValid && selectedTravellerGroupType != null);
            }
        };

        TextWatcher textWatcher = new TextWatcher() {
            // One watcher instance is shared by all three fields, which works because the checker
            // reads every field itself rather than the edited text.
            public void afterTextChanged(Editable s) {
                validationChecker.check();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };

        travellerNameEditText.addTextChangedListener(textWatcher);
        phoneEditText.addTextChangedListener(textWatcher);
        specialNoteEditText.addTextChangedListener(textWatcher);

        final CustomFontTextView groupTypeTextView = (CustomFontTextView) findViewById(R.id.travellerGroupType);
        View infoBoard = findViewById(R.id.travellerGroupTypeBoard);
        infoBoard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTravellerGroupTypeSelectionDialog("Select Group Type", new TravellerGroupTypeSelectionListener() {
                    @Override
                    public void onSelected(TravellerGroupType travellerGroupType, String description) {
                        // The choice is stored before re-checking so the checker sees the new
                        // non-null value; the label shown is the same text the user tapped.
                        selectedTravellerGroupType = travellerGroupType;
                        groupTypeTextView.setText(description);
                        validationChecker.check();
                    }
                });

            }
        });

        submitReservationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first so repeated taps cannot send duplicate bookings while the request
                // runs; after an error it stays off until an edit or a new group choice runs the
                // checker again.
                submitReservationButton.setEnabled(false);

                // This overload is indeterminate and not cancelable, so the user waits until one
                // of the handler methods dismisses it.
                final ProgressDialog progDialog = ProgressDialog.show(TravellerInfoActivity.this, "Reserving Seats",
                        "Please wait...", true);

                final TravellerRep traveller = new TravellerRep();
                // Text is taken as typed, without trimming, so leading and trailing spaces are
                // sent and also count toward the length checks.
                traveller.name = travellerNameEditText.getText().toString();
                traveller.primaryPhone = phoneEditText.getText().toString();
                traveller.travellerGroupType = selectedTravellerGroupType;

                final BookingInfoRep bookingInfoRep = new BookingInfoRep();
                // Read from the intent at submit time; if the extra is missing, this is null.
                bookingInfoRep.reservedSeatId = getIntent().getStringExtra(SEATS_RESERVATION_ID);
                bookingInfoRep.primaryTraveller = traveller;

                // The installation id from MainApplication identifies the device on the booking.
                String deviceNumber = mainApplication.getInstallationID();
                bookingInfoRep.deviceNumber = deviceNumber;
                String specialRequestValue = specialNoteEditText.getText().toString();
                // If the application reports a non-blank device label, it is prefixed to the note
                // in brackets: label "K1" with note "window seat" gives "[K1] window seat", and an
                // empty note gives "[K1] ".
                if (mainApplication.hasDeviceLabel()) {
                    String deviceLabel = mainApplication.getDeviceLabel();
                    if (!(deviceLabel == null || deviceLabel.trim().isEmpty())) {
                        specialRequestValue = "[" + deviceLabel + "] " + specialRequestValue;
                    }
                }
                bookingInfoRep.specialRequest = specialRequestValue;

                // The REST call object is built here and handed to the task, which runs it when
                // execute is called below.
                AuthHttpCallAsyncTask task = new AuthHttpCallAsyncTask(TravellerInfoActivity.this, mainApplication,
                        mainApplication.getRestApi().submitBooking(bookingInfoRep));

                task.setHandler(new AuthHttpCallAsyncTask.Handler<BookingInfoRep>() {
                    @Override
                    public void onSuccess(BookingInfoRep savedBooking) {
                        // Dismissed first so the progress dialog does not outlive the switch to
                        // the next screen.
                        progDialog.dismiss();

                        // The booking is stored in MainApplication before the payment screen
                        // starts so that screen can read it; this activity is not finished, so
                        // back from payment returns here.
                        mainApplication.setCurrentBooking(savedBooking);
                        Intent i = new Intent(TravellerInfoActivity.this, PaymentMethodActivity.class);
                        i.putExtra("BOOKING_ID", savedBooking.id);
                        // Passes the total amount returned by the server, not an amount computed
                        // on the device.
                        i.putExtra("BOOKING_AMOUNT", savedBooking.totalAmount.amount);
                        i.putStringArrayListExtra(INTENT_KEY_SEAT_NUMBERS, seatNumbers);
                        startActivity(i);
                    }

                    @Override
                    public void onError(Exception ex) {
                        // On failure the exception message is shown in an error dialog and the
                        // form keeps its contents so the user can retry.
                        progDialog.dismiss();
                        AlertDialogHelper.showErrorDialog(TravellerInfoActivity.this, "Traveller Info Error", ex.getMessage());
                        ex.printStackTrace();
                    }
                });
                task.execute();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_common, menu);
        // Returning true shows the common menu in the toolbar.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow goes through the same confirmation as back instead of closing at once.
        if (id == android.R.id.home) {
            this.confirmDismissCurrentSelection();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never closes the screen directly; only the Yes button in
        // the confirmation does.
        this.confirmDismissCurrentSelection();
    }


    //#-------------------- Dialog Methods -------------------
    //#-------------------------------------------------------
    private void showTravellerGroupTypeSelectionDialog(String title, TravellerGroupTypeSelectionListener listener) {
        // The person count comes from the search criteria in MainApplication and decides which
        // options the dialog offers.
        final MainApplication mainApplication = (MainApplication) getApplication();
        final BusSearchCriteria busSearchCriteria = mainApplication.getCurrentBusSearchCriteria();
        final int numSeats = busSearchCriteria.getNumPersons();

        final List<String> itemDisplayNames = new ArrayList<String>();
        // One traveller gets two options; two or more also get the mixed-group option.
        if (numSeats == 1) {
            itemDisplayNames.add(getString(R.string.label_male));
            itemDisplayNames.add(getString(R.string.label_female));
        } else {
            itemDisplayNames.add(getString(R.string.label_male_only));
            itemDisplayNames.add(getString(R.string.label_female_only));
            itemDisplayNames.add(getString(R.string.label_coed));
        }

        // Must match itemDisplayNames index by index, because the tapped position is looked up in
        // both lists; for one traveller the Male and Female labels map to MALE_ONLY and
        // FEMALE_ONLY.
        final List<TravellerGroupType> itemValues = new ArrayList<TravellerGroupType>();
        if (numSeats == 1) {
            itemValues.add(TravellerGroupType.MALE_ONLY);
            itemValues.add(TravellerGroupType.FEMALE_ONLY);
        } else {
            itemValues.add(TravellerGroupType.MALE_ONLY);
            itemValues.add(TravellerGroupType.FEMALE_ONLY);
            itemValues.add(TravellerGroupType.MIXED);
        }

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle(title);
        // Uses the standard select-dialog item layout and overrides getView to apply the Myanmar
        // typeface to each row's text.
        final ArrayAdapter<CharSequence> arrayAdapter = new ArrayAdapter<CharSequence>(
                this, android.R.layout.select_dialog_item, android.R.id.text1, itemDisplayNames.toArray(new String[0])) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                tv.setTypeface(FontCache.getMyanmarTypeface(getContext(), Typeface.NORMAL));
                return v;
            }
        };
        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row index; for example, 2 with several travellers gives
                // MIXED and the coed label.
                listener.onSelected(itemValues.get(which), itemDisplayNames.get(which));
            }
        });

        // Cancel has no listener, so closing the dialog leaves the previous selection and the
        // button state unchanged.
        builderSingle.setNegativeButton("Cancel", null);
        builderSingle.show();
    }

    private void confirmDismissCurrentSelection() {
        // Shown for both back and Up; No only closes the dialog and keeps the form as filled.
        new AlertDialog.Builder(this)
                        .setTitle("Dismiss the current selection?")
                        .setMessage("Your current selection will be dismissed.")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Finishing returns to the previous screen; nothing entered here
                                // is kept.
                                TravellerInfoActivity.this.finish();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .show();
    }

    //# -------------------- Interfaces ----------------------------
    //# ------------------------------------------------------------
    public interface TravellerGroupTypeSelectionListener {
        /**
         * Receives the chosen group type and the label shown for it.
         */
        public void onSelected(TravellerGroupType travellerGroupType, String description);
    }

    public interface FormValidationChecker {
        /**
         * A single method so the text watcher and the dialog callback can share one validation
         * routine.
         */
        public void check();
    }
}
