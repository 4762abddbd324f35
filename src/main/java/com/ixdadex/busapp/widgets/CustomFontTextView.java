package com.ixdadex.busapp.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.ixdadex.busapp.utilities.FontCache;

/**
 * A text view that shows its text in the Myanmar typeface of the user's font setting, keeping the
 * bold or italic style given in the layout.
 */
public class CustomFontTextView extends AppCompatTextView {

    public CustomFontTextView(Context context) {
        super(context);
        applyMyanmarTypeface(context);
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyMyanmarTypeface(context);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyMyanmarTypeface(context);
    }

    private void applyMyanmarTypeface(Context context) {
        // The layout editor has no app assets or preferences, so it keeps the default font.
        if (isInEditMode()) {
            return;
        }
        Typeface current = getTypeface();
        int style = current != null ? current.getStyle() : Typeface.NORMAL;
        setTypeface(FontCache.getMyanmarTypeface(context, style));
    }
}
