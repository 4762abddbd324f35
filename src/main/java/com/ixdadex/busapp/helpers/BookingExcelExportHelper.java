package com.ixdadex.busapp.helpers;

import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.TicketRep;
import com.ixdadex.busapp.utilities.MyanmarFontConverter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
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

    private static final String[] HEADERS = {
            "Reference Number", "Status", "Traveller", "Phone", "Route", "Departure", "Seats",
            "Total (MMK)"
    };

    /**
     * The file goes to java.io.tmpdir, which Android points at the app's cache directory. Only the
     * last path segment of fileName is used, and an existing file of that name is replaced.
     * Traveller names are converted from Zawgyi to Unicode; place names are the English ones.
     */
    public static File exportToExcelFile(List<BookingInfoRep> bookings, String fileName)
            throws IOException {
        File directory = new File(System.getProperty("java.io.tmpdir"));
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create directory " + directory);
        }
        File file = new File(directory, new File(fileName).getName());

        SimpleDateFormat departureFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        WritableWorkbook workbook = Workbook.createWorkbook(file);
        try {
            WritableSheet sheet = workbook.createSheet("Bookings", 0);
            for (int column = 0; column < HEADERS.length; column++) {
                sheet.addCell(new Label(column, 0, HEADERS[column]));
            }

            int row = 1;
            if (bookings != null) {
                for (BookingInfoRep booking : bookings) {
                    sheet.addCell(new Label(0, row, text(booking.bookingReferenceNumber)));
                    sheet.addCell(new Label(1, row,
                            booking.bookingStatus == null ? "" : booking.bookingStatus.toString()));
                    if (booking.primaryTraveller != null) {
                        sheet.addCell(new Label(2, row,
                                text(MyanmarFontConverter.toMyanmarUnicode(booking.primaryTraveller.name))));
                        sheet.addCell(new Label(3, row, text(booking.primaryTraveller.primaryPhone)));
                    }
                    sheet.addCell(new Label(4, row, getRoute(booking)));
                    Date departure = getDeparture(booking);
                    sheet.addCell(new Label(5, row,
                            departure == null ? "" : departureFormat.format(departure)));
                    sheet.addCell(new Label(6, row, getSeats(booking)));
                    if (booking.totalAmount != null) {
                        sheet.addCell(new Number(7, row, booking.totalAmount.amount));
                    }
                    row++;
                }
            }

            workbook.write();
        } catch (WriteException e) {
            throw new IOException("Cannot write " + file, e);
        } finally {
            try {
                workbook.close();
            } catch (WriteException e) {
                throw new IOException("Cannot close " + file, e);
            }
        }
        return file;
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    /**
     * "Source - Destination" of the booked sub-route, or the trip's route name without one.
     */
    private static String getRoute(BookingInfoRep booking) {
        if (booking.subRouteRep != null && booking.subRouteRep.source != null
                && booking.subRouteRep.destination != null) {
            return text(booking.subRouteRep.source.nameEN) + " - "
                    + text(booking.subRouteRep.destination.nameEN);
        }
        if (booking.tripRep != null && booking.tripRep.routeRep != null) {
            return text(booking.tripRep.routeRep.routeNameEN);
        }
        return "";
    }

    private static Date getDeparture(BookingInfoRep booking) {
        if (booking.tripRep == null || booking.tripRep.scheduleRep == null) {
            return null;
        }
        if (booking.tripRep.scheduleRep.subRouteDepartureDateTime != null) {
            return booking.tripRep.scheduleRep.subRouteDepartureDateTime;
        }
        return booking.tripRep.scheduleRep.departureDateTime;
    }

    /**
     * Seat numbers joined by ", "; without tickets, the number of tickets.
     */
    private static String getSeats(BookingInfoRep booking) {
        StringBuilder seats = new StringBuilder();
        if (booking.ticketRepList != null) {
            for (TicketRep ticket : booking.ticketRepList) {
                if (ticket.seatTemplate == null || ticket.seatTemplate.seatNo == null) {
                    continue;
                }
                if (seats.length() > 0) {
                    seats.append(", ");
                }
                seats.append(ticket.seatTemplate.seatNo);
            }
        }
        if (seats.length() == 0) {
            return String.valueOf(booking.numberOfTicket);
        }
        return seats.toString();
    }
}
