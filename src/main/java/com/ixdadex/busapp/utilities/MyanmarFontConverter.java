package com.ixdadex.busapp.utilities;

import com.ibm.icu.text.Transliterator;

/**
 * Converts Zawgyi-encoded Myanmar text to standard Unicode with ICU's "Zawgyi-my" transliterator.
 * Text without Myanmar characters comes back unchanged.
 */
public class MyanmarFontConverter {

    private static Transliterator zawgyiToUnicode;

    private static synchronized Transliterator getTransliterator() {
        if (zawgyiToUnicode == null) {
            // Building the transliterator loads ICU rule data, so it is done once.
            zawgyiToUnicode = Transliterator.getInstance("Zawgyi-my");
        }
        return zawgyiToUnicode;
    }

    /**
     * Null gives null.
     */
    public static String toMyanmarUnicode(String zawgyiText) {
        if (zawgyiText == null) {
            return null;
        }
        Transliterator transliterator = getTransliterator();
        // One shared instance serves every thread, so its use is serialized.
        synchronized (transliterator) {
            return transliterator.transliterate(zawgyiText);
        }
    }
}
