package com.ixdadex.busapp.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixdadex.busapp.BaseLocaleAppCompactActivity;

import java.util.Locale;

/**
 * Reads and writes the language, Myanmar font and device label settings. A change of language or
 * font raises an in-memory flag that open screens check to recreate themselves; the flag is not
 * persisted, since a restarted app starts with the saved settings anyway.
 */
public class LocaleFontPreferenceHelper {

    public static final String LANGUAGE_ENGLISH = "en";
    public static final String LANGUAGE_MYANMAR = "my";

    private static final String PREF_KEY_LANGUAGE = "preferredLanguage";
    private static final String PREF_KEY_ZAWGYI_FONT = "zawgyiFontPreferred";
    private static final String PREF_KEY_DEVICE_LABEL = "deviceLabel";

    private static volatile boolean localeChangeAcknowledgementRequired = false;

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(BaseLocaleAppCompactActivity.PREF_NAMESPACE,
                Context.MODE_PRIVATE);
    }

    public static Locale getPreferredLocale(Context context) {
        return new Locale(getPreferredLanguage(context));
    }

    /**
     * LANGUAGE_MYANMAR when Myanmar was chosen, LANGUAGE_ENGLISH otherwise (also by default).
     */
    public static String getPreferredLanguage(Context context) {
        String language = getPreferences(context).getString(PREF_KEY_LANGUAGE, LANGUAGE_ENGLISH);
        return LANGUAGE_MYANMAR.equals(language) ? LANGUAGE_MYANMAR : LANGUAGE_ENGLISH;
    }

    /**
     * Takes LANGUAGE_ENGLISH or LANGUAGE_MYANMAR. Choosing a different language than the saved one
     * asks open screens to recreate.
     */
    public static void setPreferredLanguage(Context context, String language) {
        if (!language.equals(getPreferredLanguage(context))) {
            getPreferences(context).edit().putString(PREF_KEY_LANGUAGE, language).commit();
            localeChangeAcknowledgementRequired = true;
        }
    }

    /**
     * False by default, meaning Myanmar text is shown in Unicode.
     */
    public static boolean isZawgyiFontPreferred(Context context) {
        return getPreferences(context).getBoolean(PREF_KEY_ZAWGYI_FONT, false);
    }

    public static void setZawgyiFontPreferred(Context context, boolean zawgyiPreferred) {
        if (zawgyiPreferred != isZawgyiFontPreferred(context)) {
            getPreferences(context).edit().putBoolean(PREF_KEY_ZAWGYI_FONT, zawgyiPreferred).commit();
            localeChangeAcknowledgementRequired = true;
        }
    }

    /**
     * Null when no label was saved.
     */
    public static String getDeviceLabel(Context context) {
        return getPreferences(context).getString(PREF_KEY_DEVICE_LABEL, null);
    }

    /**
     * The label is trimmed; null or blank removes it.
     */
    public static void setDeviceLabel(Context context, String deviceLabel) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (deviceLabel == null || deviceLabel.trim().isEmpty()) {
            editor.remove(PREF_KEY_DEVICE_LABEL);
        } else {
            editor.putString(PREF_KEY_DEVICE_LABEL, deviceLabel.trim());
        }
        editor.commit();
    }

    public static boolean isLocaleChangeAcknowledgementRequired() {
        return localeChangeAcknowledgementRequired;
    }

    public static void setLocaleChangeAcknowledgementDone() {
        localeChangeAcknowledgementRequired = false;
    }
}
