/*
 * Builds the text summary of a bookable trip shown to the user. The first line gives the departure
 * time, source name, morning or night description and bus type. The second line gives the route
 * name, bus number, optional seat list and total price. MainApplication's language flag decides
 * whether Myanmar fields are used (passed through getCorrectedMyanmarEncoding) or English ones.
 */
package com.ixdadex.busapp.utilities;

import android.app.Activity;

import com.ixdadex.busapp.MainApplication;
import com.ixdadex.busapp.rest.models.BookableOptionRep;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ViewHelper {

    public static String getTripSummary(Activity activity, BookableOptionRep bookableOptionRep,
        ArrayList<String> seatNumbers) {
        // The English locale keeps month names and AM/PM in English even in Myanmar mode; a 7:30
        // evening departure prints "7:30 PM".
        DateFormat dateFormat = new SimpleDateFormat("MMM dd, h:mm a", Locale.ENGLISH);
        // Groups thousands and drops decimals, so 25000 prints as "25,000".
        DecimalFormat priceFormat = new DecimalFormat("###,###");
        boolean setMMLang = ((MainApplication) activity.getApplication()).isSetMyanmarLanguage();

        String busType = "";
        String sourceName = "";

        if (setMMLang) {
            busType = bookableOptionRep.busType;
            // The Myanmar bus type is used only when it is non-empty; otherwise the English
            // busType set above remains.
            if (bookableOptionRep.busTypeMM != null && !bookableOptionRep.busTypeMM.isEmpty()) {
                busType = ((MainApplication) activity.getApplication())
                    .getCorrectedMyanmarEncoding(bookableOptionRep.busTypeMM);
            }
            // Unlike busType, the Myanmar source name has no fallback to English.
            sourceName = ((MainApplication) activity.getApplication())
                .getCorrectedMyanmarEncoding(bookableOptionRep.source.nameMM);
        } else {
            busType = bookableOptionRep.busType;
            sourceName = bookableOptionRep.source.nameEN;
        }

        Date departureDateTime = bookableOptionRep.scheduleRep.subRouteDepartureDateTime;
        // Formats the epoch milliseconds, which DateFormat accepts as a Number.
        String summary = dateFormat.format(departureDateTime.getTime());
        summary += " (" + sourceName + ")";
        summary += " - " + DateTimeUtils.getMorningNightBusDescription(activity, departureDateTime);
        summary += " - " + busType;
        summary += "\n";
        if (setMMLang) {
            summary += ((MainApplication) activity.getApplication()).getCorrectedMyanmarEncoding(bookableOptionRep.routeNameMM);
        }
        else {
            summary += bookableOptionRep.routeNameEN;
        }
        // A null or empty bus number shows "N/A" rather than leaving the field out.
        if (bookableOptionRep.busNo != null && !bookableOptionRep.busNo.isEmpty()) {
            summary += " | Bus No. " + bookableOptionRep.busNo;
        }
        else {
            summary += " | Bus No. N/A";
        }

        // A null list leaves out the seat segment entirely, while an empty list prints the label
        // with no numbers.
        if (seatNumbers != null) {
            StringBuilder seatNumbersStr = new StringBuilder();
            for (String seatNo : seatNumbers) {
                // Separators go only between entries, so ["A1", "A2"] becomes "A1, A2".
                if (seatNumbersStr.length() > 0) {
                    seatNumbersStr.append(", ");
                }
                seatNumbersStr.append(seatNo);
            }
            summary += " | Seat Number: " + seatNumbersStr.toString();
        }
        summary += " | Total: " + priceFormat.format(bookableOptionRep.totalprice.amount);

        return summary;
    }
}
