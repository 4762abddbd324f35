/*
 * exportToExcelFile writes HEADERS into row 0, then walks the list in order and fills one row per
 * booking from its nested fields, using getSeatNumbers for the seat column. jxl's WriteException
 * is rethrown as IOException, so callers handle one exception type. Each booking needs
 * primaryTraveller, subRouteRep with both locations, tripRep.scheduleRep, totalAmount and
 * ticketRepList set, because they are read without null checks.
 */
package com.ixdadex.busapp.helpers;

import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.TicketRep;
import com.ixdadex.busapp.utilities.MyanmarFontConverter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.Number;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * Writes bookings to an Excel 97 (.xls) workbook, one sheet with a header row and one row per
 * booking.
 */
public class BookingExcelExportHelper {

    /**
     * Index i is column i, and the per-booking addCell calls use the same column numbers, so
     * reordering here means reordering them too.
     */
    private static final String[] HEADERS = {
            "Reference Number", "Status", "Traveller", "Phone", "Route", "Departure", "Seats",
            "Total (MMK)"
    };

    /**
     * The file goes to java.io.tmpdir, which Android points at the app's cache directory; an
     * existing file of that name is replaced. Traveller names are converted from Zawgyi to Unicode; place names are the English ones.
     */
    public static File exportToExcelFile(List<BookingInfoRep> bookings, String fileName)
            throws IOException {
        File file = new File(System.getProperty("java.io.tmpdir"), fileName);

        WritableWorkbook workbook = Workbook.createWorkbook(file);
        try {
            WritableSheet sheet = workbook.createSheet("Bookings", 0);
            for (int column = 0; column < HEADERS.length; column++) {
                sheet.addCell(new Label(column, 0, HEADERS[column]));
            }

            SimpleDateFormat departureFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
            // Row 0 holds the headers, so bookings start at row 1; an empty list gives a sheet
            // with only the header row.
            int row = 1;
            for (BookingInfoRep booking : bookings) {
                sheet.addCell(new Label(0, row, booking.bookingReferenceNumber));
                // String concatenation gives the enum constant's name, e.g. CONFIRMED, or "null"
                // when no status is set.
                sheet.addCell(new Label(1, row, booking.bookingStatus + ""));
                sheet.addCell(new Label(2, row, MyanmarFontConverter.toMyanmarUnicode(booking.primaryTraveller.name)));
                sheet.addCell(new Label(3, row, booking.primaryTraveller.primaryPhone));
                sheet.addCell(new Label(4, row, booking.subRouteRep.source.nameEN + " - "
                        + booking.subRouteRep.destination.nameEN));
                sheet.addCell(new Label(5, row, departureFormat.format(
                        booking.tripRep.scheduleRep.subRouteDepartureDateTime)));
                sheet.addCell(new Label(6, row, getSeatNumbers(booking)));
                // A numeric cell lets the column be summed; the currency code is not written, and
                // the header assumes MMK.
                sheet.addCell(new Number(7, row, booking.totalAmount.amount));
                row++;
            }

            workbook.write();
        } catch (WriteException e) {
            throw new IOException("Cannot write " + file, e);
        } finally {
            try {
                // Closing in finally releases the file even when adding a cell fails; an exception
                // thrown here replaces one already in flight.
                workbook.close();
            } catch (WriteException e) {
                throw new IOException("Cannot close " + file, e);
            }
        }
        return file;
    }

    /**
     * The booking's seat numbers joined by ", ".
     */
    public static String getSeatNumbers(BookingInfoRep booking) {
        StringBuilder seats = new StringBuilder();
        for (TicketRep ticket : booking.ticketRepList) {
            // The separator goes before every seat but the first, so seats A1 and A2 give "A1, A2"
            // and no tickets give an empty string.
            if (seats.length() > 0) {
                seats.append(", ");
            }
            seats.append(ticket.seatTemplate.seatNo);
        }
        return seats.toString();
    }
}
