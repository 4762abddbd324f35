/*
 * Wires a date picker to two labels that show a selected day. Tapping either label, or an optional
 * extra view, opens one DatePickerDialog seeded from selectedCalendar. Choosing a date changes
 * that same Calendar object in place, rewrites both labels and then calls the DateChangeListener.
 * The caller keeps a reference to the Calendar and reads it after the callback fires.
 */
package com.ixdadex.busapp.widgets;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class BlockDateWidgetHelper {

    /**
     * These static formatters are shared by every widget, in English, producing for example "Mar
     * 05" and a full weekday name that is shown in parentheses.
     */
    private static SimpleDateFormat dateMonthDayFormatter = new SimpleDateFormat("MMM dd", Locale.ENGLISH);
    private static SimpleDateFormat dateDayNameFormatter = new SimpleDateFormat("EEEE", Locale.ENGLISH);

    public static void setUpDateWidget(Context context, final Calendar selectedCalendar,
            final TextView dateMonthDayTextView, final TextView dateDayNameTextView,
            final TextView extraButtonToBeClicked, final DateChangeListener dateChangedListener) {
        DatePickerDialog.OnDateSetListener dateSelectListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int month,
                    int day) {
                // Only year, month and day change, so the calendar's time of day is kept. Month is
                // zero-based in both DatePicker and Calendar, so no conversion is needed.
                selectedCalendar.set(year, month, day);

                dateMonthDayTextView
                        .setText(dateMonthDayFormatter.format(selectedCalendar.getTime()));
                dateDayNameTextView
                        .setText("(" + dateDayNameFormatter.format(selectedCalendar.getTime()) + ")");

                // The listener runs after the labels update, so it sees the new date both in the
                // Calendar and on screen.
                dateChangedListener.dateChanged();
            }
        };

        // The dialog is built once, and its initial date is the calendar's date at setup time.
        final DatePickerDialog datePickerDialog = new DatePickerDialog(context, dateSelectListener,
                selectedCalendar.get(Calendar.YEAR), selectedCalendar.get(Calendar.MONTH),
                selectedCalendar.get(Calendar.DAY_OF_MONTH));

        // Set minimum date
        Calendar minCalendar = Calendar.getInstance();
        // Minimum date is now with hour and minute fields reset, so days before today cannot be
        // picked.
        minCalendar.set(Calendar.HOUR, 0);
        minCalendar.set(Calendar.MINUTE, 0);
        datePickerDialog.getDatePicker().setMinDate(minCalendar.getTimeInMillis());

        // Hide the calendar view
        datePickerDialog.getDatePicker().setCalendarViewShown(false);

        // Button click listener
        View.OnClickListener dateButtonClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                datePickerDialog.show();
            }
        };

        // Initialize text fields
        dateMonthDayTextView.setText(dateMonthDayFormatter.format(selectedCalendar.getTime()));
        dateDayNameTextView
                .setText("(" + dateDayNameFormatter.format(selectedCalendar.getTime()) + ")");

        // Assign listeners to text fields
        dateMonthDayTextView.setOnClickListener(dateButtonClickListener);
        dateDayNameTextView.setOnClickListener(dateButtonClickListener);
        // The extra view is optional; null simply leaves it unwired.
        if (extraButtonToBeClicked != null) {
            extraButtonToBeClicked.setOnClickListener(dateButtonClickListener);
        }
    }

    public interface DateChangeListener {
        void dateChanged();
    }
}
