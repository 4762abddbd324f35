/*
 * Binds a caller-built list of ready-formatted LineItem rows to a RecyclerView, one item_line_item
 * view per row. The adapter never changes the list. Each binding goes through
 * LineItemViewHolder.bind, which uses isItem to decide two things: whether the description needs
 * Myanmar encoding correction, and whether the row is drawn normal or bold.
 */
package com.ixdadex.busapp.widgets;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdadex.busapp.MainApplication;
import com.ixdadex.busapp.R;
import com.ixdadex.busapp.utilities.FontCache;

import java.util.List;

/**
 * Rows of the invoice table, five columns each: description, quantity, net amount, commission
 * and amount. Rows that are not invoice items (header, bank fee, net amount) are drawn bold.
 */
public class LineItemListViewAdapter extends RecyclerView.Adapter<LineItemListViewAdapter.LineItemViewHolder> {

    private final MainApplication mainApplication;
    private final Activity activity;
    /**
     * Held as passed, not copied. Changes the caller makes show up only after the caller notifies
     * the adapter.
     */
    private final List<LineItem> lineItems;

    public LineItemListViewAdapter(MainApplication mainApplication, Activity activity,
                                   List<LineItem> lineItems) {
        this.mainApplication = mainApplication;
        this.activity = activity;
        this.lineItems = lineItems;
    }

    @Override
    public int getItemCount() {
        return lineItems.size();
    }

    @Override
    public LineItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. Passing the parent still
        // lets the layout's own params apply.
        View view = LayoutInflater.from(activity).inflate(R.layout.item_line_item, parent, false);
        return new LineItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LineItemViewHolder holder, int position) {
        holder.bind(lineItems.get(position));
    }

    /**
     * A null isItem counts as not an item, like FALSE, so it cannot fail on unboxing. Such a row
     * shows its description unconverted and in bold.
     */
    private boolean isItem(LineItem lineItem) {
        return Boolean.TRUE.equals(lineItem.isItem);
    }

    public class LineItemViewHolder extends RecyclerView.ViewHolder {

        private final TextView descriptionView;
        private final TextView quantityView;
        private final TextView netAmountView;
        private final TextView commissionView;
        private final TextView amountView;

        LineItemViewHolder(View itemView) {
            super(itemView);
            descriptionView = (TextView) itemView.findViewById(R.id.lineItemDescription);
            quantityView = (TextView) itemView.findViewById(R.id.lineItemQuantity);
            netAmountView = (TextView) itemView.findViewById(R.id.lineItemNetAmount);
            commissionView = (TextView) itemView.findViewById(R.id.lineItemCommission);
            amountView = (TextView) itemView.findViewById(R.id.lineItemAmount);
        }

        void bind(LineItem lineItem) {
            boolean item = isItem(lineItem);
            // Item descriptions come from the server and may hold Zawgyi text.
            descriptionView.setText(item
                    ? mainApplication.getCorrectedMyanmarEncoding(lineItem.description)
                    : lineItem.description);
            quantityView.setText(lineItem.quantity);
            netAmountView.setText(lineItem.netAmount);
            commissionView.setText(lineItem.commission);
            amountView.setText(lineItem.amount);

            // Both weights are set on every bind because holders are recycled. A holder that last
            // showed a bold header must be reset to NORMAL for an item row. For example, isItem
            // TRUE gives NORMAL, while FALSE or null gives BOLD.
            int style = item ? Typeface.NORMAL : Typeface.BOLD;
            // The description column alone takes the Myanmar typeface from FontCache, because it
            // may hold Myanmar text. That typeface keeps the chosen weight.
            descriptionView.setTypeface(FontCache.getMyanmarTypeface(activity, style));
            // A null family keeps the view's current font family and only applies the style.
            quantityView.setTypeface(null, style);
            netAmountView.setTypeface(null, style);
            commissionView.setTypeface(null, style);
            amountView.setTypeface(null, style);
        }
    }

    /**
     * One table row; the amounts arrive already formatted. isItem is TRUE for rows built from
     * invoice items, and rawDescription is the item's full description before shortening.
     */
    public static class LineItem {
        public final String description;
        public final String quantity;
        public final String netAmount;
        public final String commission;
        public final String amount;
        /**
         * A Boolean rather than a boolean, so it may be null; isItem treats null as false.
         */
        public final Boolean isItem;
        public final String rawDescription;

        public LineItem(String description, String quantity, String netAmount, String commission,
                        String amount, Boolean isItem, String rawDescription) {
            this.description = description;
            this.quantity = quantity;
            this.netAmount = netAmount;
            this.commission = commission;
            this.amount = amount;
            this.isItem = isItem;
            this.rawDescription = rawDescription;
        }
    }
}
