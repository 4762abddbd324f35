package com.ixdadex.busapp.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixdadex.busapp.utilities.FontCache;

/**
 * A titled list dialog. Picking a row reports its value and label; Cancel, back or a touch
 * outside reports a cancel.
 */
public class ListSelectorDialog {

    private final Context context;
    private final String title;

    public ListSelectorDialog(Context context, String title) {
        this.context = context;
        this.title = title;
    }

    /**
     * Each item is both the label shown and the value reported.
     */
    public void show(String[] items, ListSelectorDialogListener listener) {
        show(items, items, listener);
    }

    /**
     * labels[i] is shown and values[i] reported for row i, so both arrays must have the same
     * length. Labels are drawn in the Myanmar typeface, as they may be Myanmar place names.
     */
    public void show(final String[] labels, final String[] values,
                     final ListSelectorDialogListener listener) {

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.select_dialog_item, android.R.id.text1, labels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                textView.setTypeface(FontCache.getMyanmarTypeface(getContext(), Typeface.NORMAL));
                return view;
            }
        };

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.selectedItem(values[which], labels[which]);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel() rather than the default dismiss, so the cancel listener reports it.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.selectorCanceled();
                    }
                })
                .show();
    }

    public interface ListSelectorDialogListener {
        void selectedItem(String value, String label);

        void selectorCanceled();
    }
}
