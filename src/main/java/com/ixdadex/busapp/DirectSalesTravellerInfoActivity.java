/*
 * Collects the primary traveller's name, phone, group type and an optional note for seats already
 * reserved on the previous screen, then submits the booking. Every text change and every group
 * pick runs one validation check, which enables submit only when all fields pass. Submitting sends
 * the reservation id from the intent together with the installation id and the direct sales user
 * email. On success it opens the payment method screen with the booking attempt id and integrity
 * hash. Back and the up arrow both ask for confirmation before the screen closes.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdadex.busapp.rest.models.BookingAttemptDescriptorRep;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.TravellerGroupType;
import com.ixdadex.busapp.rest.models.TravellerRep;
import com.ixdadex.busapp.tasks.HttpCallAsyncTask;
import com.ixdadex.busapp.utilities.FontCache;
import com.ixdadex.busapp.utilities.ViewHelper;
import com.ixdadex.busapp.widgets.AlertDialogHelper;
import com.ixdadex.busapp.widgets.CustomFontTextView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Headers;

import retrofit2.Call;

public class DirectSalesTravellerInfoActivity extends BaseLocaleAppCompactActivity {

    /**
     * Both keys are filled by the seat assignment screen: the reservation id returned by the
     * server and the chosen seat numbers.
     */
    public static final String SEATS_RESERVATION_ID = "SEATS_RESERVATION_ID";
    public static final String INTENT_KEY_SEAT_NUMBERS = "INTENT_KEY_SEAT_NUMBERS";
    public static final String TAG = "TravellerInfoActivity";

    /**
     * Stays null until the user picks from the group dialog, and submit cannot be enabled while it
     * is null.
     */
    private TravellerGroupType selectedTravellerGroupType = null;
    /**
     * When true, the note must be longer than one character to pass validation; when false, the
     * note is ignored by the check.
     */
    private boolean isCommentRequired = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_traveller_info);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setSubtitle(
                Html.fromHtml("<small>" + getString(R.string.app_name) + "</small>"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final Button submitReservationButton = (Button)findViewById(R.id.submitReservation);
        submitReservationButton.setEnabled(false);
        final MainApplication application = (MainApplication) getApplication();

        // The seat numbers are only used to add the selected seats to the trip summary text.
        ArrayList<String> selectedSeats = getIntent().getStringArrayListExtra(INTENT_KEY_SEAT_NUMBERS);
        TextView tripSummaryTextView = (TextView)findViewById(R.id.tripSummaryTextView);
        tripSummaryTextView.setTypeface(FontCache.getMyanmarTypeface(this, Typeface.NORMAL));
        tripSummaryTextView.setText(
                ViewHelper.getTripSummary(this, application.getCurrentBookableOption(), selectedSeats));

        final EditText travellerTextView = (EditText) findViewById(R.id.primaryTravellerNameEditText);
        // Input fields use the Zawgyi typeface, while the summary and the dialog rows use the
        // Myanmar typeface.
        travellerTextView.setTypeface(FontCache.getZawgyiTypeface(this, Typeface.NORMAL));

        final EditText phoneTextView = (EditText) findViewById(R.id.phoneEditText);
        phoneTextView.setTypeface(FontCache.getZawgyiTypeface(this, Typeface.NORMAL));

        final EditText specialNoteView = (EditText) findViewById(R.id.noteEditText);
        specialNoteView.setTypeface(FontCache.getZawgyiTypeface(this, Typeface.NORMAL));

        final FormValidationChecker validationChecker = new FormValidationChecker() {
            @Override
            public void check() {
                // The rules are: name length of 3 to 69 characters, phone length of 6 to 49, and a
                // note of at least 2 characters only when one is required. For example, "Al" fails
                // the name rule and "12345" fails the phone rule, so submit stays disabled.
                boolean validName = false, validPhone = false, validNote = false;
                if ( travellerTextView.getText().length() >= 3 && travellerTextView.getText().length() < 70)
                    validName = true;
                if ( phoneTextView.getText().length() >= 6 && phoneTextView.getText().length() < 50 )
                    validPhone = true;
                if ( isCommentRequired ) {
                    if ( specialNoteView.getText().length() > 1 ) validNote = true;
                } else validNote = true;
                // All field rules must pass and a group type must be chosen; otherwise submit is
                // disabled again, even if it was enabled before.
                if ( validName && validPhone && validNote && selectedTravellerGroupType != null)
                    submitReservationButton.setEnabled(true);
                else
                    submitReservationButton.setEnabled(false);
            }
        };

        // One watcher is shared by all three fields, and only afterTextChanged does any work.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                validationChecker.check();
            }
        };

        travellerTextView.addTextChangedListener(watcher);
        phoneTextView.addTextChangedListener(watcher);
        specialNoteView.addTextChangedListener(watcher);
        final CustomFontTextView groupTypeTextView = (CustomFontTextView) findViewById(R.id.travellerGroupType);

        // Tapping the group board opens the choice dialog. The pick updates the field and the
        // label, then runs validation again, since the group type is part of the rules.
        View groupNameView = findViewById(R.id.travellerGroupTypeBoard);
        groupNameView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showTravellerGroupTypeSelectionDialog("Select Group Type",
                        new TravellerGroupTypeSelectionListener() {
                            @Override
                            public void onSelected(TravellerGroupType selectedType, String selectedLabel) {
                                selectedTravellerGroupType = selectedType;
                                groupTypeTextView.setText(selectedLabel);
                                validationChecker.check();
                            }
                        });
            }
        });

        submitReservationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled to prevent duplicate bookings. The error path does not re-enable it, so
                // it comes back only when a later edit or group pick runs the check again.
                submitReservationButton.setEnabled(false);
                final ProgressDialog progressDialog = ProgressDialog.show(
                        DirectSalesTravellerInfoActivity.this,
                        "Reserving Seats","Please wait...", true);

                TravellerRep primaryTraveller = new TravellerRep();
                primaryTraveller.name = travellerTextView.getText().toString();
                primaryTraveller.primaryPhone = phoneTextView.getText().toString();
                primaryTraveller.travellerGroupType = selectedTravellerGroupType;

                BookingInfoRep bookingInfo = new BookingInfoRep();
                // This id links the traveller details to the seats reserved on the previous
                // screen.
                bookingInfo.reservedSeatId = getIntent().getStringExtra(SEATS_RESERVATION_ID);
                bookingInfo.primaryTraveller = primaryTraveller;
                bookingInfo.deviceNumber = application.getInstallationID();
                bookingInfo.specialRequest = specialNoteView.getText().toString();
                bookingInfo.userEmail = application.getDirectSalesUserEmail();

                Call<BookingAttemptDescriptorRep> call = application.getSingleOperatorRestApi().submitBooking(bookingInfo);
                HttpCallAsyncTask<BookingAttemptDescriptorRep> task = new HttpCallAsyncTask<BookingAttemptDescriptorRep>(DirectSalesTravellerInfoActivity.this, call);
                task.setHandler(new HttpCallAsyncTask.Handler<BookingAttemptDescriptorRep>() {
                    @Override
                    public void onSuccess(BookingAttemptDescriptorRep result, Headers responseHeaders) {
                        progressDialog.dismiss();

                        Intent intent1 = new Intent(DirectSalesTravellerInfoActivity.this, DirectSalesPaymentMethodActivity.class);
                        // The attempt id and integrity hash from the server response are passed on
                        // under these literal keys.
                        intent1.putExtra("BOOKING_ATTEMPT_ID", result.id);
                        intent1.putExtra("INTENT_KEY_BOOKING_INTEGRITY_HASH", result.integrityHash);
                        startActivity(intent1);
                    }

                    @Override
                    public void onError(Exception error) {
                        progressDialog.dismiss();
                        AlertDialogHelper.showErrorDialog(DirectSalesTravellerInfoActivity.this,
                                "Traveller Info Error", error.getMessage());
                        error.printStackTrace();
                    }
                });
                task.execute();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.menu_common, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow follows the same confirm-then-finish path as the back button.
                confirmDismissCurrentSelection();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // The superclass is not called, so the screen only closes through the confirmation
        // dialog's yes button.
        confirmDismissCurrentSelection();
    }

    private void showTravellerGroupTypeSelectionDialog(String title, final TravellerGroupTypeSelectionListener listener) {
        MainApplication app = (MainApplication) getApplication();
        // A single traveller gets two choices; any other count gets three, including the mixed
        // group.
        int numOfTravellers = app.getCurrentBusSearchCriteria().getNumPersons();

        final List<String> itemsStringList = new ArrayList<>();
        if ( numOfTravellers == 1 ) {
            itemsStringList.add(getString(R.string.label_male));
            itemsStringList.add(getString(R.string.label_female));
        } else {
            itemsStringList.add(getString(R.string.label_male_only));
            itemsStringList.add(getString(R.string.label_female_only));
            itemsStringList.add(getString(R.string.label_coed));
        }
        // This list runs parallel to itemsStringList, so the tapped index picks both the enum and
        // its label. For one traveller, index 0 gives the male label with MALE_ONLY.
        final List<TravellerGroupType> enumValueList = new ArrayList<>();
        if ( numOfTravellers == 1 ) {
            enumValueList.add(TravellerGroupType.MALE_ONLY);
            enumValueList.add(TravellerGroupType.FEMALE_ONLY);
        } else {
            enumValueList.add(TravellerGroupType.MALE_ONLY);
            enumValueList.add(TravellerGroupType.FEMALE_ONLY);
            enumValueList.add(TravellerGroupType.MIXED);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                DirectSalesTravellerInfoActivity.this,
                android.R.layout.select_dialog_item,
                android.R.id.text1,
                itemsStringList.toArray(new String[0])) {
            // Each row from the system item layout gets the Myanmar typeface so the localized
            // labels render with it.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView text1 = (TextView) view.findViewById(android.R.id.text1);
                text1.setTypeface(FontCache.getMyanmarTypeface(getContext(), Typeface.NORMAL));
                return view;
            }
        };

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onSelected( enumValueList.get(which), itemsStringList.get(which));
            }
        });

        // Cancel has no listener, so it only closes the dialog and leaves the previous choice
        // unchanged.
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    private void confirmDismissCurrentSelection() {
        // Yes finishes this activity, and no just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Dismiss the current selection?")
                .setMessage("Your current selection will be dismissed.")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * A single-method callback, so the one anonymous checker in onCreate can be shared by the text
     * watcher and the group selection listener.
     */
    public interface FormValidationChecker {
        void check();
    }

    /**
     * Receives both the chosen enum and its displayed label, so the caller can store the value and
     * show the text without another lookup.
     */
    public interface TravellerGroupTypeSelectionListener {
        void onSelected(TravellerGroupType selectedType, String selectedLabel);
    }
}
