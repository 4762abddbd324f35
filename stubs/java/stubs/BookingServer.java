/*
 * Stand-in for the bus operator's booking server and its payment services, which are unavailable
 * here. It serves on one port what the app's endpoint settings name: the booking API under /api/
 * (for direct-sales customers and for agents), the payment portal's token API under /payment/,
 * the operator's payment page under /web/ and the portal's review page under /portal/. State is
 * kept in memory; the fixed data comes from stubs/data.json (see Catalog). The payment stand-ins
 * take no money: invoices and card-paid bookings stay unpaid. PINs for the email sign-in are
 * printed on the console in place of the mail. An agent's token lapses after -Dstubs.tokenSeconds
 * (default 1800); a lapsed token is answered 401, as the app expects.
 *
 * Run: java -cp <test classpath> stubs.BookingServer [port]   (default 127.0.0.1:8089)
 * Tests: BookingServer server = BookingServer.start(0); ... server.getPort(); ... server.stop();
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.ixdadex.busapp.rest.SingleOperatorRestApiBuilder;
import com.ixdadex.busapp.rest.models.AccountRep;
import com.ixdadex.busapp.rest.models.AgentRep;
import com.ixdadex.busapp.rest.models.AuthenticationTokenRep;
import com.ixdadex.busapp.rest.models.BookableOptionRep;
import com.ixdadex.busapp.rest.models.BookingAttemptDescriptorRep;
import com.ixdadex.busapp.rest.models.BookingInfoListRep;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.BookingStatus;
import com.ixdadex.busapp.rest.models.BusRep;
import com.ixdadex.busapp.rest.models.CredentialsRep;
import com.ixdadex.busapp.rest.models.CreditPaymentInfoRep;
import com.ixdadex.busapp.rest.models.InvoiceLineItemRep;
import com.ixdadex.busapp.rest.models.InvoiceRep;
import com.ixdadex.busapp.rest.models.PaymentInfoRep;
import com.ixdadex.busapp.rest.models.PaymentInfoType;
import com.ixdadex.busapp.rest.models.PaymentType;
import com.ixdadex.busapp.rest.models.PinChallengeRep;
import com.ixdadex.busapp.rest.models.PinRequestRep;
import com.ixdadex.busapp.rest.models.ReservedSeatRep;
import com.ixdadex.busapp.rest.models.SeatRep;
import com.ixdadex.busapp.rest.models.SeatStatusRep;
import com.ixdadex.busapp.rest.models.SeatTemplateRep;
import com.ixdadex.busapp.rest.models.TicketRep;
import com.ixdadex.busapp.rest.models.TokenGenerateRep;
import com.ixdadex.busapp.rest.models.TokenRep;
import com.ixdadex.busapp.rest.models.TravellerRep;
import com.ixdadex.busapp.rest.models.TripRep;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookingServer {

    public static final int DEFAULT_PORT = 8089;
    private static final long PIN_MILLIS = 15 * 60 * 1000L;
    private static final Pattern TRIP_BUS = Pattern.compile("trip/([^/]+)/bus");
    private static final Pattern BOOKING = Pattern.compile("bookingdetail/([^/]+)");
    private static final Pattern AGENT = Pattern.compile("agent/([^/]+)");
    private static final Pattern PAYMENT_SELECTION = Pattern.compile("/web/paymentselection/([0-9]{1,18})");

    private final Catalog catalog;
    private final long tokenMillis;
    private final HttpServer http;
    private final ExecutorService executor;
    private final Gson gson = SingleOperatorRestApiBuilder.getGsonBuilder().create();
    private final SecureRandom random = new SecureRandom();
    private final String secret = newToken();

    // Everything below is guarded by this server's monitor; each request holds it while it runs.
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, PinRequest> pinRequests = new HashMap<>();
    private final Map<String, String> mailbox = new HashMap<>();
    private final Map<String, Hold> holds = new LinkedHashMap<>();
    private final Map<String, Booking> bookings = new LinkedHashMap<>();
    private final Map<Long, Booking> bookingAttempts = new HashMap<>();
    private final Map<String, Invoice> invoices = new LinkedHashMap<>();
    private final Map<String, String> paymentTokens = new HashMap<>();
    private long nextId = 1001;
    private long nextAttemptId = 500001;

    /** Who a token belongs to: an agent, or a direct-sales customer known by email. */
    private static class Session {
        String agentId;
        String email;
        long expiresAt;

        boolean isAgent() { return agentId != null; }

        String owner() { return isAgent() ? "agent:" + agentId : "email:" + email; }
    }

    private static class PinRequest { String email; String pin; long expiresAt; }

    /** Seats held for a sub-route of a trip until they are booked or the hold expires. */
    private static class Hold {
        String id; Catalog.Trip trip; Catalog.SubRoute subRoute; List<String> seatIds; boolean foreign;
        String owner; long expiresAt; Booking booking;

        boolean holdsSeats(long now) {
            return booking != null || now < expiresAt;
        }
    }

    private static class Booking { BookingInfoRep rep; String owner; Long attemptId; String integrityHash; }

    private static class Invoice { InvoiceRep rep; String agentId; }

    /** A refused request: the status plus the errorCode and errorMessage headers the app reads. */
    private static class ApiError extends RuntimeException {
        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private BookingServer(Catalog catalog, int port, long tokenMillis) throws IOException {
        this.catalog = catalog;
        this.tokenMillis = tokenMillis;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                BookingServer.this.handle(exchange);
            }
        });
        http.start();
    }

    /** Starts a server on 127.0.0.1 with the data of stubs/data.json (or -Dstubs.data) and the token
     * lifetime of -Dstubs.tokenSeconds; port 0 picks a free port. */
    public static BookingServer start(int port) throws IOException {
        String data = System.getProperty("stubs.data");
        Path file = data != null ? Paths.get(data) : Paths.get("stubs", "data.json");
        return new BookingServer(Catalog.load(file), port, Long.getLong("stubs.tokenSeconds", 1800) * 1000);
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The last mail "sent" to an address (the PIN mail), or null; the console shows the same text. */
    public synchronized String lastMailTo(String email) {
        return mailbox.get(email.trim().toLowerCase(Locale.ROOT));
    }

    public static void main(String[] args) throws IOException {
        BookingServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Booking server stand-in listening on " + server.baseUrl() + "/");
        for (Catalog.Agent a : server.catalog.agents) {
            System.out.println("  agent " + a.username + " / " + a.password);
        }
    }

    private String baseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        int status = 500;
        try {
            synchronized (this) {
                if (path.startsWith("/api/")) {
                    status = send(ex, 200, api(ex, path.substring("/api/".length())));
                } else if (path.equals("/payment/token")) {
                    status = send(ex, 200, paymentToken(ex, read(ex, TokenGenerateRep.class)));
                } else if (PAYMENT_SELECTION.matcher(path).matches() || path.equals("/portal/reviewbooking")) {
                    status = page(ex, path);
                } else {
                    throw new ApiError(404, "GN_00404", "Nothing is served at " + path);
                }
            }
        } catch (ApiError e) {
            status = e.status;
            sendError(ex, e);
        } catch (Exception e) {
            e.printStackTrace();
            sendError(ex, new ApiError(500, "GN_00500", String.valueOf(e)));
        } finally {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
            ex.close();
        }
    }

    private Object api(HttpExchange ex, String path) throws IOException {
        Map<String, String> q = query(ex);
        switch (path) {
            case "auth/authenticate":
                return authenticate(read(ex, CredentialsRep.class), ex.getResponseHeaders());
            case "auth/pinrequest":
                return pinRequest(read(ex, PinRequestRep.class));
            case "auth/pinchallenge":
                return pinChallenge(read(ex, PinChallengeRep.class));
            default:
                break;
        }
        Session s = session(bearer(ex));
        if (s == null) {
            throw new ApiError(401, "AU_00002", "Sign-in needed: no valid access token.");
        }
        Matcher m;
        if (path.equals("locations")) {
            return catalog.locationReps();
        } else if (path.equals("bookableoption")) {
            return bookableOptions(q);
        } else if ((m = TRIP_BUS.matcher(path)).matches()) {
            return busesForTrip(m.group(1));
        } else if (path.equals("reservedseat")) {
            return reserveSeats(s, read(ex, ReservedSeatRep.class));
        } else if (path.equals("bookingdetail") && ex.getRequestMethod().equals("POST")) {
            return submitBooking(s, read(ex, BookingInfoRep.class));
        } else if (path.equals("bookingdetail")) {
            return bookingsOf(s, q);
        } else if ((m = BOOKING.matcher(path)).matches()) {
            return ownBooking(s, m.group(1)).rep;
        } else if (path.equals("account/password")) {
            return changePassword(agentOf(s), read(ex, AccountRep.class), ex.getResponseHeaders());
        } else if ((m = AGENT.matcher(path)).matches()) {
            return agentAccount(agentOf(s), m.group(1));
        } else if (path.equals("payment/credit")) {
            return payFromAccount(s, read(ex, CreditPaymentInfoRep.class));
        } else if (path.equals("payment/confirm")) {
            return confirmPayment(s, read(ex, PaymentInfoRep.class));
        } else if (path.equals("invoice")) {
            return createInvoice(s, read(ex, InvoiceRep.class));
        }
        throw new ApiError(404, "GN_00404", "Nothing is served at /api/" + path);
    }

    // ---------------------------------------------------------------- sign-in

    private AuthenticationTokenRep authenticate(CredentialsRep credentials, Headers headers) {
        Catalog.Agent agent = credentials == null || credentials.username == null ? null
                : catalog.agentByUsername(credentials.username.trim());
        if (agent == null || !agent.password.equals(credentials.password)) {
            throw new ApiError(401, "AU_00001", "Invalid username or password.");
        }
        Session session = new Session();
        session.agentId = agent.id;
        session.expiresAt = System.currentTimeMillis() + tokenMillis;
        userHeaders(headers, agent);
        return signedIn(session);
    }

    private AuthenticationTokenRep signedIn(Session session) {
        String token = newToken();
        sessions.put(token, session);
        AuthenticationTokenRep rep = new AuthenticationTokenRep();
        rep.authenticated = true;
        rep.authenticationToken = token;
        return rep;
    }

    private void userHeaders(Headers headers, Catalog.Agent agent) {
        headers.set("Userid", agent.id);
        headers.set("username", agent.username);
        headers.set("Locationid", agent.locationId);
    }

    private PinRequestRep pinRequest(PinRequestRep request) {
        PinRequest pin = new PinRequest();
        pin.email = request.contactDetail.trim().toLowerCase(Locale.ROOT);
        pin.pin = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        pin.expiresAt = System.currentTimeMillis() + PIN_MILLIS;
        String pinHash = sha256(pin.email + ":" + pin.pin + ":" + newToken());
        pinRequests.put(pinHash, pin);
        String mail = "PIN for " + pin.email + ": " + pin.pin;
        mailbox.put(pin.email, mail);
        System.out.println(mail);

        PinRequestRep rep = new PinRequestRep();
        rep.contactType = request.contactType;
        rep.contactDetail = request.contactDetail;
        rep.pinHash = pinHash;
        return rep;
    }

    private AuthenticationTokenRep pinChallenge(PinChallengeRep challenge) {
        PinRequest pin = challenge == null || challenge.pinHash == null ? null : pinRequests.get(challenge.pinHash);
        boolean valid = pin != null && System.currentTimeMillis() < pin.expiresAt
                && challenge.contactDetail != null
                && pin.email.equals(challenge.contactDetail.trim().toLowerCase(Locale.ROOT))
                && challenge.pinNumber != null && pin.pin.equals(challenge.pinNumber.trim());
        if (valid) {
            pinRequests.remove(challenge.pinHash);
            Session session = new Session();
            session.email = pin.email;
            return signedIn(session);
        }
        AuthenticationTokenRep rep = new AuthenticationTokenRep();
        rep.authenticated = false;
        return rep;
    }

    // ---------------------------------------------------------------- trips and seats

    private List<BookableOptionRep> bookableOptions(Map<String, String> q) {
        String source = q.get("sourceid");
        String destination = q.get("destinationid");
        LocalDate date = LocalDate.parse(q.get("departuredate"));
        int tickets = intParam(q, "numberofticket", 1);
        boolean foreign = Boolean.parseBoolean(q.get("foreign"));
        LocalDateTime now = LocalDateTime.now();

        List<BookableOptionRep> options = new ArrayList<>();
        for (Catalog.Route route : catalog.routes) {
            int from = route.minutesAt(source);
            if (from < 0 || route.minutesAt(destination) <= from) {
                continue;
            }
            Catalog.SubRoute subRoute = catalog.subRoute(route, source, destination);
            for (int i = 0; i < route.departures.size(); i++) {
                Catalog.Trip trip = catalog.trip(route, i, date);
                Catalog.Fare fare = catalog.fare(subRoute, trip.busType.id);
                // Buses that have left the source, fares not sold and buses too full are not offered.
                if (fare == null || trip.at(source).isBefore(now) || freeSeats(trip) < tickets) {
                    continue;
                }
                BookableOptionRep option = new BookableOptionRep();
                option.tripId = trip.id;
                option.subRouteId = subRoute.id;
                option.scheduleRep = catalog.scheduleRep(trip, subRoute);
                option.routeNameEN = route.nameEN;
                option.routeNameMM = route.nameMM;
                option.busType = trip.busType.nameEN;
                option.busTypeMM = trip.busType.nameMM;
                option.busNo = trip.departure.busNo;
                option.source = catalog.locationRep(source);
                option.destination = catalog.locationRep(destination);
                double unitPrice = foreign ? fare.foreign : fare.local;
                option.unitprice = Catalog.money(unitPrice);
                option.totalprice = Catalog.money(unitPrice * tickets);
                option.numberOfTicket = tickets;
                options.add(option);
            }
        }
        return options;
    }

    /** The taken seats of a trip by seat number: PENDING while held, BOOKED once booked. */
    private Map<String, SeatRep> takenSeats(Catalog.Trip trip) {
        long now = System.currentTimeMillis();
        Map<String, SeatRep> taken = new HashMap<>();
        for (Hold hold : holds.values()) {
            if (!hold.trip.id.equals(trip.id) || !hold.holdsSeats(now)) {
                continue;
            }
            for (String seatId : hold.seatIds) {
                SeatRep seat = new SeatRep();
                seat.seatStatusType = hold.booking == null ? SeatStatusRep.PENDING : SeatStatusRep.BOOKED;
                seat.travellerGroupType = hold.booking == null ? null
                        : hold.booking.rep.primaryTraveller.travellerGroupType;
                taken.put(Catalog.seatNoOf(seatId), seat);
            }
        }
        return taken;
    }

    private int freeSeats(Catalog.Trip trip) {
        return trip.seatNumbers().size() - takenSeats(trip).size();
    }

    private List<BusRep> busesForTrip(String tripId) {
        Catalog.Trip trip = catalog.trip(tripId);
        if (trip == null) {
            throw new ApiError(404, "TK_TR_00001", "No such trip: " + tripId);
        }
        Map<String, SeatRep> taken = takenSeats(trip);
        BusRep bus = new BusRep();
        bus.busNo = trip.departure.busNo;
        bus.busTypeRep = catalog.busTypeRep(trip.busType);
        bus.seatRepList = new ArrayList<>();
        for (int row = 1; row <= bus.busTypeRep.numOfRow; row++) {
            for (int column = 1; column <= bus.busTypeRep.numOfColumn; column++) {
                String seatNo = trip.busType.seatAt(row, column);
                SeatRep seat = new SeatRep();
                seat.row = row;
                seat.column = column;
                seat.isSeat = seatNo != null;
                if (seat.isSeat) {
                    seat.id = trip.seatId(seatNo);
                    seat.seatNo = seatNo;
                    seat.seatType = trip.busType.seatType;
                    SeatRep taker = taken.get(seatNo);
                    seat.seatStatusType = taker == null ? SeatStatusRep.AVAILABLE : taker.seatStatusType;
                    seat.travellerGroupType = taker == null ? null : taker.travellerGroupType;
                }
                bus.seatRepList.add(seat);
            }
        }
        return Collections.singletonList(bus);
    }

    private ReservedSeatRep reserveSeats(Session s, ReservedSeatRep request) {
        Catalog.SubRoute subRoute = request == null ? null : catalog.subRoute(request.subRouteId);
        if (subRoute == null) {
            throw new ApiError(400, "TK_RS_00003", "Unknown sub-route.");
        }
        if (request.reservedSeatIdList == null || request.reservedSeatIdList.isEmpty()) {
            throw new ApiError(400, "TK_RS_00004", "No seats were chosen.");
        }
        List<String> seatIds = request.reservedSeatIdList;
        Catalog.Trip trip = catalog.tripOfSeat(seatIds.get(0));
        Map<String, SeatRep> taken = takenSeats(trip);
        List<String> unavailable = new ArrayList<>();
        for (String seatId : seatIds) {
            if (taken.containsKey(Catalog.seatNoOf(seatId))) {
                unavailable.add(Catalog.seatNoOf(seatId));
            }
        }
        if (!unavailable.isEmpty()) {
            throw new ApiError(409, "TK_RS_00002", "Seats no longer available: " + String.join(", ", unavailable));
        }
        Hold hold = new Hold();
        hold.id = String.valueOf(nextId++);
        hold.trip = trip;
        hold.subRoute = subRoute;
        hold.seatIds = new ArrayList<>(seatIds);
        hold.foreign = request.foreign;
        hold.owner = s.owner();
        hold.expiresAt = System.currentTimeMillis() + catalog.holdMinutes * 60 * 1000L;
        holds.put(hold.id, hold);

        ReservedSeatRep rep = new ReservedSeatRep();
        rep.id = hold.id;
        rep.subRouteId = subRoute.id;
        rep.reservedSeatIdList = new ArrayList<>(hold.seatIds);
        rep.foreign = hold.foreign;
        return rep;
    }

    // ---------------------------------------------------------------- bookings

    private Object submitBooking(Session s, BookingInfoRep request) {
        Hold hold = request == null || request.reservedSeatId == null ? null : holds.get(request.reservedSeatId);
        if (hold == null || !hold.owner.equals(s.owner())) {
            throw new ApiError(404, "TK_BS_00021", "No such seat reservation.");
        }
        if (hold.booking != null) {
            throw new ApiError(409, "TK_BS_00013", "These seats are already booked.");
        }
        if (System.currentTimeMillis() >= hold.expiresAt) {
            throw new ApiError(409, "TK_BS_00010", "The seat reservation has expired; choose the seats again.");
        }
        TravellerRep traveller = request.primaryTraveller;
        if (traveller == null || isBlank(traveller.name) || isBlank(traveller.primaryPhone)) {
            throw new ApiError(400, "TK_BS_00024", "The traveller's name and phone are needed.");
        }
        Booking booking = book(s, hold, request);
        if (s.isAgent()) {
            return booking.rep;
        }
        // A direct-sales customer pays on the operator's payment page, opened with these two values.
        booking.attemptId = nextAttemptId++;
        booking.integrityHash = sha256(booking.attemptId + ":" + booking.rep.id + ":" + secret);
        bookingAttempts.put(booking.attemptId, booking);
        BookingAttemptDescriptorRep attempt = new BookingAttemptDescriptorRep();
        attempt.id = booking.attemptId;
        attempt.integrityHash = booking.integrityHash;
        return attempt;
    }

    private Booking book(Session s, Hold hold, BookingInfoRep request) {
        Catalog.Trip trip = hold.trip;
        Catalog.SubRoute subRoute = hold.subRoute;
        Catalog.Fare fare = catalog.fare(subRoute, trip.busType.id);
        int tickets = hold.seatIds.size();
        double total = (hold.foreign ? fare.foreign : fare.local) * tickets;
        double commission = s.isAgent()
                ? Math.round(total * catalog.agent(s.agentId).commissionPercent / 100) : 0;

        BookingInfoRep rep = new BookingInfoRep();
        rep.id = String.valueOf(nextId++);
        rep.bookingReferenceNumber = newReference();
        rep.bookingStatus = BookingStatus.PROCESSING;
        rep.reservedSeatId = hold.id;
        rep.primaryTraveller = request.primaryTraveller;
        rep.specialRequest = isBlank(request.specialRequest) ? null : request.specialRequest;
        rep.deviceNumber = request.deviceNumber;
        rep.userEmail = s.email;
        rep.tripRep = new TripRep();
        rep.tripRep.id = trip.id;
        rep.tripRep.scheduleRep = catalog.scheduleRep(trip, subRoute);
        rep.tripRep.routeRep = catalog.routeRep(trip.route);
        rep.tripRep.source = catalog.locationRep(trip.route.stops.get(0).location);
        rep.tripRep.destination = catalog.locationRep(trip.route.stops.get(trip.route.stops.size() - 1).location);
        rep.tripRep.departureGate = catalog.gateRep(subRoute.from);
        rep.tripRep.checkInTime = Catalog.toDate(trip.at(subRoute.from).minusMinutes(catalog.checkInMinutes));
        rep.subRouteRep = catalog.subRouteRep(subRoute);
        rep.ticketRepList = new ArrayList<>();
        for (String seatId : hold.seatIds) {
            TicketRep ticket = new TicketRep();
            ticket.busNo = trip.departure.busNo;
            ticket.seatTemplate = new SeatTemplateRep();
            ticket.seatTemplate.seatNo = Catalog.seatNoOf(seatId);
            ticket.seatTemplate.seatType = trip.busType.seatType;
            rep.ticketRepList.add(ticket);
        }
        rep.numberOfTicket = tickets;
        rep.busNo = trip.departure.busNo;
        rep.totalAmount = Catalog.money(total);
        rep.totalAgentCommissionAmount = Catalog.money(commission);
        rep.totalNetAmount = Catalog.money(total - commission);
        rep.bookingDate = new Date();

        Booking booking = new Booking();
        booking.rep = rep;
        booking.owner = s.owner();
        hold.booking = booking;
        bookings.put(rep.id, booking);
        return booking;
    }

    private BookingInfoListRep bookingsOf(Session s, Map<String, String> q) {
        int offset = intParam(q, "offset", 0);
        int rows = intParam(q, "numofrow", 10);
        final boolean byDeparture = "departuredate".equals(q.get("sortby"));
        Comparator<BookingInfoRep> order = new Comparator<BookingInfoRep>() {
            @Override
            public int compare(BookingInfoRep a, BookingInfoRep b) {
                return byDeparture ? a.tripRep.scheduleRep.subRouteDepartureDateTime
                        .compareTo(b.tripRep.scheduleRep.subRouteDepartureDateTime) : a.bookingDate.compareTo(b.bookingDate);
            }
        };
        List<BookingInfoRep> own = new ArrayList<>();
        for (Booking booking : bookings.values()) {
            if (booking.owner.equals(s.owner())) {
                own.add(booking.rep);
            }
        }
        // Latest first; bookings are kept in the order they were made, which breaks ties.
        Collections.reverse(own);
        Collections.sort(own, Collections.reverseOrder(order));
        BookingInfoListRep page = new BookingInfoListRep();
        page.totalRowCount = own.size();
        page.bookingInfoRepList = new ArrayList<>(
                own.subList(Math.min(offset, own.size()), Math.min(offset + rows, own.size())));
        return page;
    }

    private Booking ownBooking(Session s, String bookingId) {
        Booking booking = bookingId == null ? null : bookings.get(bookingId);
        if (booking == null || !booking.owner.equals(s.owner())) {
            throw new ApiError(404, "TK_BS_00025", "No such booking: " + bookingId);
        }
        return booking;
    }

    // ---------------------------------------------------------------- agent accounts and payments

    private Catalog.Agent agentOf(Session s) {
        if (!s.isAgent()) {
            throw new ApiError(403, "AG_00001", "Only agents may do this.");
        }
        return catalog.agent(s.agentId);
    }

    private AccountRep changePassword(Catalog.Agent agent, AccountRep request, Headers headers) {
        AccountRep rep = new AccountRep();
        rep.setUserId(agent.id);
        boolean valid = request != null
                && (request.getUserId() == null || request.getUserId().equals(agent.id))
                && agent.password.equals(request.getCurrentPassword())
                && request.getPassword() != null && request.getPassword().length() >= 5
                && request.getPassword().equals(request.getConfirmedPassword());
        if (valid) {
            agent.password = request.getPassword();
            rep.setPassword(agent.password);
        }
        rep.setResult(valid);
        userHeaders(headers, agent);
        return rep;
    }

    private AgentRep agentAccount(Catalog.Agent agent, String agentId) {
        if (!agent.id.equals(agentId)) {
            throw new ApiError(403, "AG_00002", "An agent may only see its own account.");
        }
        AgentRep rep = new AgentRep();
        rep.id = agent.id;
        rep.depositAmount = Catalog.money(agent.deposit);
        rep.creditLimit = Catalog.money(agent.creditLimit);
        rep.usedAmount = Catalog.money(agent.used);
        return rep;
    }

    private CreditPaymentInfoRep payFromAccount(Session s, CreditPaymentInfoRep request) {
        Catalog.Agent agent = agentOf(s);
        Booking booking = ownBooking(s, request == null ? null : request.bookingId);
        if (booking.rep.bookingStatus != BookingStatus.PROCESSING) {
            throw new ApiError(409, "PS_CP_00002", "Booking " + booking.rep.bookingReferenceNumber + " is not awaiting payment.");
        }
        double amount = booking.rep.totalNetAmount.amount;
        double available = agent.deposit + agent.creditLimit - agent.used;
        if (available < amount) {
            throw new ApiError(409, "PS_BS_00001", String.format(Locale.ENGLISH,
                    "The account's balance of %,.0f MMK does not cover %,.0f MMK.", available, amount));
        }
        agent.used += amount;
        booking.rep.bookingStatus = BookingStatus.CONFIRMED;
        CreditPaymentInfoRep rep = new CreditPaymentInfoRep();
        rep.bookingId = booking.rep.id;
        rep.amount = Catalog.money(amount);
        return rep;
    }

    private InvoiceRep createInvoice(Session s, InvoiceRep request) {
        agentOf(s);
        if (request == null || request.bookingIdList == null || request.bookingIdList.isEmpty()) {
            throw new ApiError(400, "PS_IV_00001", "No bookings to invoice.");
        }
        SimpleDateFormat time = new SimpleDateFormat(SingleOperatorRestApiBuilder.DATE_FORMAT, Locale.ENGLISH);
        InvoiceRep rep = new InvoiceRep();
        rep.invoiceId = String.valueOf(nextId++);
        rep.invoiceRefNumber = "INV-" + new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date()) + "-" + rep.invoiceId;
        rep.invoiceStatus = "UNPAID";
        rep.invoiceType = "BOOKING";
        rep.bookingIdList = new ArrayList<>();
        rep.invoiceItemRepList = new ArrayList<>();
        double net = 0;
        for (String bookingId : new LinkedHashSet<>(request.bookingIdList)) {
            BookingInfoRep booking = ownBooking(s, bookingId).rep;
            if (booking.bookingStatus != BookingStatus.PROCESSING) {
                throw new ApiError(409, "PS_IV_00002", "Booking " + booking.bookingReferenceNumber + " is not awaiting payment.");
            }
            List<String> seats = new ArrayList<>();
            for (TicketRep ticket : booking.ticketRepList) {
                seats.add(ticket.seatTemplate.seatNo);
            }
            // Reference, trip, sub-route, bus, then what a person reads: places, time and seats.
            InvoiceLineItemRep item = new InvoiceLineItemRep();
            item.itemDescription = booking.bookingReferenceNumber + "," + booking.tripRep.id + ","
                    + booking.subRouteRep.id + "," + booking.busNo + ","
                    + booking.subRouteRep.source.nameEN + " - " + booking.subRouteRep.destination.nameEN + ","
                    + time.format(booking.tripRep.scheduleRep.subRouteDepartureDateTime) + ","
                    + "Seats " + String.join(" ", seats);
            item.numberOfItem = booking.numberOfTicket;
            item.amount = Catalog.money(booking.totalAmount.amount);
            item.netAmount = Catalog.money(booking.totalNetAmount.amount);
            net += booking.totalNetAmount.amount;
            rep.bookingIdList.add(booking.id);
            rep.invoiceItemRepList.add(item);
        }
        double fee = Math.round(net * catalog.cardFeePercent / 100);
        PaymentInfoRep payment = new PaymentInfoRep();
        payment.invoiceId = rep.invoiceId;
        payment.paymentType = request.paymentInfoRep != null && request.paymentInfoRep.paymentType != null
                ? request.paymentInfoRep.paymentType : PaymentType.CB_DD;
        payment.paymentInfoType = PaymentInfoType.PAY_NOW;
        payment.merchantId = catalog.merchant.merchantId;
        payment.merchantKey = catalog.merchant.merchantKey;
        payment.paymentUrl = baseUrl() + "/portal/";
        payment.paymentFee = Catalog.money(fee);
        payment.netAmount = Catalog.money(net + fee);
        rep.paymentInfoRep = payment;
        rep.totalNetAmount = Catalog.money(net + fee);

        Invoice invoice = new Invoice();
        invoice.rep = rep;
        invoice.agentId = s.agentId;
        invoices.put(rep.invoiceId, invoice);
        return rep;
    }

    private Invoice ownInvoice(Session s, String invoiceId) {
        Invoice invoice = invoiceId == null ? null : invoices.get(invoiceId);
        if (invoice == null || !invoice.agentId.equals(s.agentId)) {
            throw new ApiError(404, "PS_IV_00003", "No such invoice: " + invoiceId);
        }
        return invoice;
    }

    /** The bank's answer: no money reaches this stand-in, so every invoice is still unpaid. */
    private PaymentInfoRep confirmPayment(Session s, PaymentInfoRep request) {
        agentOf(s);
        Invoice invoice = ownInvoice(s, request == null ? null : request.invoiceId);
        throw new ApiError(402, "PS_PC_00001", "No payment has been received for invoice "
                + invoice.rep.invoiceRefNumber + "; it is " + invoice.rep.invoiceStatus.toLowerCase(Locale.ROOT) + ".");
    }

    /** The payment portal's token for an invoice; the token only opens the review page. */
    private TokenRep paymentToken(HttpExchange ex, TokenGenerateRep request) {
        if (request == null) {
            throw new ApiError(400, "PS_TK_00001", "No token request.");
        }
        Session s = session(bearer(ex));
        if (s == null) {
            s = session(request.getAccessToken());
        }
        if (s == null || !s.isAgent()) {
            throw new ApiError(401, "PS_TK_00002", "No valid agent access token.");
        }
        Invoice invoice = ownInvoice(s, request.getInvoiceId());
        String token = newToken();
        paymentTokens.put(token, invoice.rep.invoiceId);
        TokenRep rep = new TokenRep();
        rep.setToken(token);
        return rep;
    }

    // ---------------------------------------------------------------- web pages

    private int page(HttpExchange ex, String path) throws IOException {
        Map<String, String> q = query(ex);
        Matcher m = PAYMENT_SELECTION.matcher(path);
        if (m.matches()) {
            Booking booking = bookingAttempts.get(Long.parseLong(m.group(1)));
            if (booking == null || !booking.integrityHash.equals(q.get("integrity"))) {
                return write(ex, 403, "text/plain; charset=utf-8", "This payment link is not valid.");
            }
            return write(ex, 200, "text/plain; charset=utf-8", "Booking " + booking.rep.bookingReferenceNumber
                    + ": " + money(booking.rep.totalAmount.amount) + ", unpaid; no money is taken here.");
        }
        String invoiceId = q.get("token") == null ? null : paymentTokens.get(q.get("token"));
        if (invoiceId == null) {
            return write(ex, 404, "text/plain; charset=utf-8", "Unknown payment token.");
        }
        InvoiceRep invoice = invoices.get(invoiceId).rep;
        return write(ex, 200, "text/plain; charset=utf-8", "Invoice " + invoice.invoiceRefNumber
                + ": " + money(invoice.totalNetAmount.amount) + ", unpaid; no money is taken here.");
    }

    private static String money(double amount) {
        return String.format(Locale.ENGLISH, "%,.0f MMK", amount);
    }

    // ---------------------------------------------------------------- HTTP helpers

    private <T> T read(HttpExchange ex, Class<T> type) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
            return gson.fromJson(reader, type);
        } catch (JsonParseException e) {
            throw new ApiError(400, "GN_00400", "The request body is not valid JSON for " + type.getSimpleName() + ".");
        }
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                q.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static int intParam(Map<String, String> q, String name, int fallback) {
        return q.containsKey(name) ? Integer.parseInt(q.get(name)) : fallback;
    }

    private static String bearer(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring("Bearer ".length()).trim() : null;
    }

    /** The session of a token, or null; an agent's lapsed token is forgotten. */
    private Session session(String token) {
        Session s = token == null ? null : sessions.get(token);
        if (s != null && s.isAgent() && System.currentTimeMillis() >= s.expiresAt) {
            sessions.remove(token);
            return null;
        }
        return s;
    }

    private int send(HttpExchange ex, int status, Object body) throws IOException {
        return write(ex, status, "application/json; charset=utf-8", gson.toJson(body));
    }

    private void sendError(HttpExchange ex, ApiError error) {
        try {
            ex.getResponseHeaders().set("errorCode", error.code);
            // Header values must stay printable ASCII; the JSON body keeps the message as it is.
            ex.getResponseHeaders().set("errorMessage", error.getMessage().replaceAll("[^\\x20-\\x7e]", "?"));
            Map<String, String> body = new LinkedHashMap<>();
            body.put("errorCode", error.code);
            body.put("errorMessage", error.getMessage());
            send(ex, error.status, body);
        } catch (IOException e) {
            // The client has gone; there is no one left to tell.
        }
    }

    private static int write(HttpExchange ex, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        return status;
    }

    // ---------------------------------------------------------------- ids and hashes

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** A booking reference like "BK7QH2MX", unique among the bookings made. */
    private String newReference() {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        while (true) {
            StringBuilder ref = new StringBuilder("BK");
            for (int i = 0; i < 6; i++) {
                ref.append(letters.charAt(random.nextInt(letters.length())));
            }
            boolean used = false;
            for (Booking booking : bookings.values()) {
                used |= booking.rep.bookingReferenceNumber.equals(ref.toString());
            }
            if (!used) {
                return ref.toString();
            }
        }
    }

    private static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
