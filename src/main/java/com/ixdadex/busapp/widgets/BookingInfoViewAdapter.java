package com.ixdadex.busapp.widgets;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdadex.busapp.MainApplication;
import com.ixdadex.busapp.R;
import com.ixdadex.busapp.helpers.BookingExcelExportHelper;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.LocationRep;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Rows of a bookings list: one per BookingInfoRep, optionally followed by a single "load more"
 * row or, while the next page loads, a progress row in its place. Booking rows and the load-more
 * row report clicks with their position in getContentList().
 */
public class BookingInfoViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_BOOKING = 0;
    private static final int VIEW_TYPE_LOAD_MORE = 1;
    private static final int VIEW_TYPE_PROGRESS = 2;

    private final MainApplication mainApplication;
    private final Activity activity;
    private final List<Object> contentList;
    private OnItemClickListener onItemClickListener;

    /**
     * contentList is used as the adapter's own list, not copied.
     */
    public BookingInfoViewAdapter(MainApplication mainApplication, Activity activity,
                                  List<Object> contentList) {
        this.mainApplication = mainApplication;
        this.activity = activity;
        this.contentList = contentList;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * The live list behind the rows: BookingInfoRep objects, then possibly one LoadMoreItem or
     * one progress row.
     */
    public List<Object> getContentList() {
        return contentList;
    }

    /**
     * Replaces every row with the given bookings.
     */
    public void updateContentList(List<BookingInfoRep> bookings) {
        contentList.clear();
        contentList.addAll(bookings);
        notifyDataSetChanged();
    }

    /**
     * Drops the progress row that stands in for load more, then adds the bookings after the ones
     * already shown.
     */
    public void appendContentList(List<BookingInfoRep> bookings) {
        contentList.remove(contentList.size() - 1);
        contentList.addAll(bookings);
        notifyDataSetChanged();
    }

    /**
     * Ends the list with a load-more row.
     */
    public void showLoadMore() {
        contentList.add(new LoadMoreItem());
        notifyItemInserted(contentList.size() - 1);
    }

    /**
     * Puts a progress row in the load-more row's place, so the list still holds one row besides
     * the bookings: size() - 1 is the number of bookings loaded.
     */
    public void showProgress() {
        int lastIndex = contentList.size() - 1;
        contentList.set(lastIndex, new ProgressItem());
        notifyItemChanged(lastIndex);
    }

    @Override
    public int getItemCount() {
        return contentList.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object item = contentList.get(position);
        if (item instanceof LoadMoreItem) {
            return VIEW_TYPE_LOAD_MORE;
        } else if (item instanceof ProgressItem) {
            return VIEW_TYPE_PROGRESS;
        }
        return VIEW_TYPE_BOOKING;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        if (viewType == VIEW_TYPE_LOAD_MORE) {
            return new ClickableViewHolder(inflater.inflate(R.layout.item_load_more, parent, false));
        } else if (viewType == VIEW_TYPE_PROGRESS) {
            return new ProgressViewHolder(inflater.inflate(R.layout.item_progress, parent, false));
        }
        return new BookingViewHolder(inflater.inflate(R.layout.item_booking_info, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BookingViewHolder) {
            ((BookingViewHolder) holder).bind((BookingInfoRep) contentList.get(position));
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Marks the row that asks for the next page.
     */
    public static class LoadMoreItem {
    }

    /**
     * Marks the row shown while the next page loads.
     */
    private static class ProgressItem {
    }

    private class ClickableViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ClickableViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // A row removed after the tap but before this runs has no position any more.
            if (position != RecyclerView.NO_POSITION && onItemClickListener != null) {
                onItemClickListener.onItemClick(view, position);
            }
        }
    }

    private static class ProgressViewHolder extends RecyclerView.ViewHolder {
        ProgressViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class BookingViewHolder extends ClickableViewHolder {

        private final TextView referenceNumberView;
        private final TextView statusView;
        private final TextView routeView;
        private final TextView departureView;
        private final TextView travellerView;
        private final TextView seatsView;
        private final TextView totalView;

        BookingViewHolder(View itemView) {
            super(itemView);
            referenceNumberView = (TextView) itemView.findViewById(R.id.itemBookingRefNumber);
            statusView = (TextView) itemView.findViewById(R.id.itemBookingStatus);
            routeView = (TextView) itemView.findViewById(R.id.itemBookingRoute);
            departureView = (TextView) itemView.findViewById(R.id.itemBookingDeparture);
            travellerView = (TextView) itemView.findViewById(R.id.itemBookingTraveller);
            seatsView = (TextView) itemView.findViewById(R.id.itemBookingSeats);
            totalView = (TextView) itemView.findViewById(R.id.itemBookingTotal);
        }

        void bind(BookingInfoRep booking) {
            // Month and AM/PM stay in English, as on the booking details screen.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, h:mm a", Locale.ENGLISH);
            DecimalFormat priceFormat = new DecimalFormat("###,###");

            referenceNumberView.setText("Booking Ref# " + booking.bookingReferenceNumber);
            statusView.setText(booking.bookingStatus + "");
            routeView.setText(getLocationName(booking.subRouteRep.source) + " - "
                    + getLocationName(booking.subRouteRep.destination));
            departureView.setText(dateFormat.format(booking.tripRep.scheduleRep.subRouteDepartureDateTime));
            travellerView.setText(mainApplication.getCorrectedMyanmarEncoding(booking.primaryTraveller.name));
            seatsView.setText("Seats: " + BookingExcelExportHelper.getSeatNumbers(booking));
            totalView.setText(priceFormat.format(booking.totalAmount.amount) + " MMK");
        }
    }

    private String getLocationName(LocationRep location) {
        return mainApplication.isSetMyanmarLanguage()
                ? mainApplication.getCorrectedMyanmarEncoding(location.nameMM) : location.nameEN;
    }
}
