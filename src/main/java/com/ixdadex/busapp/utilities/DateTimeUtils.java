package com.ixdadex.busapp.utilities;

import android.content.Context;

import com.ixdadex.busapp.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Labels a departure as a morning or a night departure.
 */
public class DateTimeUtils {

    /**
     * Morning means an hour of day before 12 (00:00 to 11:59) in the default time zone; every
     * later departure counts as night.
     */
    private static boolean isMorning(Date dateTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateTime);
        return calendar.get(Calendar.HOUR_OF_DAY) < 12;
    }

    /**
     * "Morning" or "Night" in the context's language.
     */
    public static String getMorningNightDescription(Context context, Date dateTime) {
        return context.getString(isMorning(dateTime) ? R.string.label_morning : R.string.label_night);
    }

    /**
     * "Morning Bus" or "Night Bus" in the context's language.
     */
    public static String getMorningNightBusDescription(Context context, Date dateTime) {
        return context.getString(isMorning(dateTime) ? R.string.label_morning_bus : R.string.label_night_bus);
    }

    /**
     * R.drawable.ic_morning or R.drawable.ic_night.
     */
    public static int getMorningNightDrawableResourceId(Context context, Date dateTime) {
        return isMorning(dateTime) ? R.drawable.ic_morning : R.drawable.ic_night;
    }
}
