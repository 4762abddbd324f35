/*
 * Part of the stand-in for the bus operator's booking server (the real server is unavailable
 * here): the operator's fixed data, read from stubs/data.json - locations with their bus stations,
 * bus types with seat grids, routes with stops, daily departures and fares, agent accounts - and
 * the trips and buses that follow from it for a given day.
 */
package stubs;

import com.google.gson.Gson;
import com.ixdadex.busapp.rest.models.BusTypeRep;
import com.ixdadex.busapp.rest.models.LocationRep;
import com.ixdadex.busapp.rest.models.MoneyRep;
import com.ixdadex.busapp.rest.models.RouteRep;
import com.ixdadex.busapp.rest.models.ScheduleRep;
import com.ixdadex.busapp.rest.models.SubRouteRep;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class Catalog {

    static final String CURRENCY = "MMK";
    private static final DateTimeFormatter TRIP_DATE = DateTimeFormatter.ofPattern("yyyyMMdd");

    int checkInMinutes;
    int holdMinutes;
    double cardFeePercent;
    Merchant merchant;
    List<Location> locations;
    List<BusType> busTypes;
    List<Route> routes;
    List<Agent> agents;

    static class Merchant { String merchantId; String merchantKey; }
    static class Location { String id; String nameEN; String nameMM; String gateEN; String gateMM; }
    static class Stop { String location; int minutes; }
    static class Departure { String time; String busType; String busNo; }
    static class Fare { String from; String to; String busType; double local; double foreign; }
    static class Route {
        String id; String nameEN; String nameMM; List<Stop> stops; List<Departure> departures; List<Fare> fares;

        /** Minutes from the route's start to a stop, or -1 when the route does not stop there. */
        int minutesAt(String locationId) {
            for (Stop s : stops) if (s.location.equals(locationId)) return s.minutes;
            return -1;
        }
    }
    static class Agent { String id; String username; String password; String locationId;
        double deposit; double creditLimit; double used; double commissionPercent; }

    static class BusType {
        String id; String nameEN; String nameMM; String seatType; List<String> grid;

        int rows() { return grid.size(); }

        int columns() {
            int max = 0;
            for (String row : grid) max = Math.max(max, row.trim().split("\\s+").length);
            return max;
        }

        /** The seat number at a 1-based row and column, or null for an aisle or a gap. */
        String seatAt(int row, int column) {
            String[] cells = grid.get(row - 1).trim().split("\\s+");
            if (column > cells.length || ".".equals(cells[column - 1])) return null;
            return cells[column - 1];
        }
    }

    /** One departure of a route on one day; its id is "routeId-departureIndex-yyyyMMdd". */
    static class Trip {
        String id; Route route; Departure departure; BusType busType; LocalDateTime start;

        /** When the bus leaves or reaches a stop of the route. */
        LocalDateTime at(String locationId) {
            return start.plusMinutes(route.minutesAt(locationId));
        }

        List<String> seatNumbers() {
            List<String> seats = new ArrayList<>();
            for (int r = 1; r <= busType.rows(); r++)
                for (int c = 1; c <= busType.columns(); c++)
                    if (busType.seatAt(r, c) != null) seats.add(busType.seatAt(r, c));
            return seats;
        }

        String seatId(String seatNo) { return id + "-" + seatNo; }
    }

    /** The part of a route from one stop to a later one; its id is "routeId-fromId-toId". */
    static class SubRoute {
        String id; Route route; String from; String to;
    }

    static Catalog load(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, Catalog.class);
        }
    }

    static Date toDate(LocalDateTime time) {
        return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }

    Location location(String id) {
        for (Location l : locations) if (l.id.equals(id)) return l;
        return null;
    }

    LocationRep locationRep(String id) {
        Location l = location(id);
        LocationRep rep = new LocationRep();
        rep.id = l.id;
        rep.nameEN = l.nameEN;
        rep.nameMM = l.nameMM;
        return rep;
    }

    /** The bus station of a location, as the departure gate of trips leaving from there. */
    LocationRep gateRep(String locationId) {
        Location l = location(locationId);
        LocationRep rep = new LocationRep();
        rep.id = "G" + l.id;
        rep.nameEN = l.gateEN;
        rep.nameMM = l.gateMM;
        return rep;
    }

    List<LocationRep> locationReps() {
        List<LocationRep> reps = new ArrayList<>();
        for (Location l : locations) reps.add(locationRep(l.id));
        return reps;
    }

    Route route(String id) {
        for (Route r : routes) if (r.id.equals(id)) return r;
        return null;
    }

    BusType busType(String id) {
        for (BusType b : busTypes) if (b.id.equals(id)) return b;
        return null;
    }

    Agent agentByUsername(String username) {
        for (Agent a : agents) if (a.username.equals(username)) return a;
        return null;
    }

    Agent agent(String id) {
        for (Agent a : agents) if (a.id.equals(id)) return a;
        return null;
    }

    Trip trip(Route route, int departureIndex, LocalDate date) {
        Trip trip = new Trip();
        trip.route = route;
        trip.departure = route.departures.get(departureIndex);
        trip.busType = busType(trip.departure.busType);
        trip.start = LocalDateTime.of(date, LocalTime.parse(trip.departure.time));
        trip.id = route.id + "-" + departureIndex + "-" + date.format(TRIP_DATE);
        return trip;
    }

    /** The trip an id names, or null when the id names none. */
    Trip trip(String tripId) {
        String[] parts = tripId == null ? new String[0] : tripId.split("-");
        if (parts.length != 3) return null;
        Route route = route(parts[0]);
        try {
            int index = Integer.parseInt(parts[1]);
            if (route == null || index < 0 || index >= route.departures.size()) return null;
            return trip(route, index, LocalDate.parse(parts[2], TRIP_DATE));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The trip a seat id belongs to, or null. */
    Trip tripOfSeat(String seatId) {
        int dash = seatId == null ? -1 : seatId.lastIndexOf('-');
        if (dash < 0) return null;
        Trip trip = trip(seatId.substring(0, dash));
        return trip != null && trip.seatNumbers().contains(seatId.substring(dash + 1)) ? trip : null;
    }

    static String seatNoOf(String seatId) {
        return seatId.substring(seatId.lastIndexOf('-') + 1);
    }

    SubRoute subRoute(Route route, String from, String to) {
        SubRoute s = new SubRoute();
        s.id = route.id + "-" + from + "-" + to;
        s.route = route;
        s.from = from;
        s.to = to;
        return s;
    }

    /** The sub-route an id names, or null when its stops are not on the route in that order. */
    SubRoute subRoute(String subRouteId) {
        String[] parts = subRouteId == null ? new String[0] : subRouteId.split("-");
        Route route = parts.length == 3 ? route(parts[0]) : null;
        if (route == null) return null;
        int from = route.minutesAt(parts[1]);
        int to = route.minutesAt(parts[2]);
        return from >= 0 && to > from ? subRoute(route, parts[1], parts[2]) : null;
    }

    /** The fare of one ticket on a sub-route in a bus type, or null when it is not sold. */
    Fare fare(SubRoute subRoute, String busTypeId) {
        for (Fare f : subRoute.route.fares)
            if (f.from.equals(subRoute.from) && f.to.equals(subRoute.to) && f.busType.equals(busTypeId)) return f;
        return null;
    }

    static MoneyRep money(double amount) {
        MoneyRep money = new MoneyRep();
        money.amount = amount;
        money.currency = CURRENCY;
        return money;
    }

    ScheduleRep scheduleRep(Trip trip, SubRoute subRoute) {
        ScheduleRep schedule = new ScheduleRep();
        schedule.departureDateTime = toDate(trip.start);
        schedule.subRouteDepartureDateTime = toDate(trip.at(subRoute.from));
        schedule.arrivalDateTime = toDate(trip.at(subRoute.to));
        return schedule;
    }

    RouteRep routeRep(Route route) {
        RouteRep rep = new RouteRep();
        rep.routeNameEN = route.nameEN;
        rep.routeNameMM = route.nameMM;
        return rep;
    }

    SubRouteRep subRouteRep(SubRoute subRoute) {
        SubRouteRep rep = new SubRouteRep();
        rep.id = subRoute.id;
        rep.source = locationRep(subRoute.from);
        rep.destination = locationRep(subRoute.to);
        return rep;
    }

    BusTypeRep busTypeRep(BusType busType) {
        BusTypeRep rep = new BusTypeRep();
        rep.numOfRow = busType.rows();
        rep.numOfColumn = busType.columns();
        return rep;
    }
}
