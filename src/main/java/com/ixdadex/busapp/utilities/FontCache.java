package com.ixdadex.busapp.utilities;

import android.content.Context;
import android.graphics.Typeface;

import com.ixdadex.busapp.helpers.LocaleFontPreferenceHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces loaded from the app's assets. Each font file is read once and its styled variants are
 * kept, so views can ask for them freely.
 */
public class FontCache {

    public static final String ZAWGYI_FONT_ASSET = "fonts/zawgyi.ttf";
    public static final String MYANMAR_UNICODE_FONT_ASSET = "fonts/myanmar3.ttf";

    private static final Map<String, Typeface> cache = new HashMap<String, Typeface>();

    /**
     * The typeface for Myanmar text under the user's font setting: Zawgyi when chosen, the Unicode
     * font otherwise.
     */
    public static Typeface getMyanmarTypeface(Context context, int style) {
        String asset = LocaleFontPreferenceHelper.isZawgyiFontPreferred(context)
                ? ZAWGYI_FONT_ASSET : MYANMAR_UNICODE_FONT_ASSET;
        return getTypeface(context, asset, style);
    }

    /**
     * The Zawgyi typeface whatever the setting, for text kept in Zawgyi encoding.
     */
    public static Typeface getZawgyiTypeface(Context context, int style) {
        return getTypeface(context, ZAWGYI_FONT_ASSET, style);
    }

    /**
     * style is a Typeface style constant such as Typeface.NORMAL or Typeface.BOLD.
     */
    private static synchronized Typeface getTypeface(Context context, String assetPath, int style) {
        String key = assetPath + "#" + style;
        Typeface typeface = cache.get(key);
        if (typeface == null) {
            Typeface base = cache.get(assetPath);
            if (base == null) {
                base = Typeface.createFromAsset(context.getAssets(), assetPath);
                cache.put(assetPath, base);
            }
            typeface = Typeface.create(base, style);
            cache.put(key, typeface);
        }
        return typeface;
    }
}
