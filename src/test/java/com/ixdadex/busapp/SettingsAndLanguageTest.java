/*
 * Robolectric tests of language and font settings and how screens follow them. `openSettings`
 * reaches the settings screen through the direct-sales home menu. `choose` writes a language and
 * font, then marks the change acknowledged so that screens opened next are not recreated for it.
 * The flag read by `isLocaleChangeAcknowledgementRequired` is set when settings save a real
 * change. The home screen clears it by recreating itself once. Trip results, the search screen and
 * trip summaries are then checked for the chosen language and font.
 */
package com.ixdadex.busapp;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.ixdadex.busapp.helpers.LocaleFontPreferenceHelper;
import com.ixdadex.busapp.rest.models.BookableOptionRep;
import com.ixdadex.busapp.utilities.ViewHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsAndLanguageTest extends AppTestSupport {

    /**
     * This captures the JVM default locale when the test instance is built, so `clearLocaleChange`
     * can restore it if a test changes it.
     */
    private final Locale defaultLocale = Locale.getDefault();

    /**
     * Running before and after each test keeps the acknowledgement flag and the default locale
     * from carrying over between tests. The helper sets the flag without a context, so it is not
     * tied to this test's `app`.
     */
    @Before
    @After
    public void clearLocaleChange() {
        LocaleFontPreferenceHelper.setLocaleChangeAcknowledgementDone();
        Locale.setDefault(defaultLocale);
    }

    private void choose(String language, boolean zawgyi) {
        LocaleFontPreferenceHelper.setPreferredLanguage(app, language);
        LocaleFontPreferenceHelper.setZawgyiFontPreferred(app, zawgyi);
        LocaleFontPreferenceHelper.setLocaleChangeAcknowledgementDone();
    }

    private SettingsActivity openSettings() {
        DirectSalesMainActivity home = Robolectric.buildActivity(DirectSalesMainActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.action_font_settings);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    @Test
    public void settingsKeepTheChoicesAndMarkOnlyChanges() {
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.language_myanmar_radio).performClick();
        settings.findViewById(R.id.font_zawgyi_radio).performClick();
        ((EditText) settings.findViewById(R.id.device_label_edit_text)).setText(" Counter 1 ");
        settings.findViewById(R.id.save_settings_button).performClick();

        assertTrue(settings.isFinishing());
        assertEquals("my", app.getSharedPreferences(BaseLocaleAppCompactActivity.PREF_NAMESPACE, Context.MODE_PRIVATE)
                .getString("preferredLanguage", null));
        assertTrue(LocaleFontPreferenceHelper.isZawgyiFontPreferred(app));
        assertEquals("Counter 1", app.getDeviceLabel());
        // Switching to Myanmar counts as a change, so screens are asked to acknowledge it.
        assertTrue(LocaleFontPreferenceHelper.isLocaleChangeAcknowledgementRequired());

        LocaleFontPreferenceHelper.setLocaleChangeAcknowledgementDone();
        settings = openSettings();
        assertEquals(R.id.language_myanmar_radio,
                ((RadioGroup) settings.findViewById(R.id.language_radio_group)).getCheckedRadioButtonId());
        assertEquals(R.id.font_zawgyi_radio,
                ((RadioGroup) settings.findViewById(R.id.font_radio_group)).getCheckedRadioButtonId());
        EditText label = (EditText) settings.findViewById(R.id.device_label_edit_text);
        assertEquals("Counter 1", label.getText().toString());

        label.setText("  ");
        // The language and font are unchanged, so the flag stays off. A label of only spaces
        // removes the device label instead of storing a blank one.
        settings.findViewById(R.id.save_settings_button).performClick();
        assertFalse(LocaleFontPreferenceHelper.isLocaleChangeAcknowledgementRequired());
        assertFalse(app.hasDeviceLabel());

        settings = openSettings();
        settings.findViewById(R.id.language_english_radio).performClick();
        // Navigating up without saving finishes the screen but drops the English choice: the
        // language stays Myanmar and no change is flagged.
        assertTrue(settings.onSupportNavigateUp());
        assertTrue(settings.isFinishing());
        assertTrue(app.isSetMyanmarLanguage());
        assertFalse(LocaleFontPreferenceHelper.isLocaleChangeAcknowledgementRequired());
    }

    @Test
    public void screensUseTheChosenLanguageAndHomeRecreatesOnce() {
        LocaleFontPreferenceHelper.setPreferredLanguage(app, "my");
        ActivityController<DirectSalesMainActivity> home = Robolectric.buildActivity(DirectSalesMainActivity.class);
        // Only `create` has run, yet the resources already use "my", so the locale is applied when
        // the screen is created.
        DirectSalesMainActivity first = home.create().get();
        assertEquals("my", first.getResources().getConfiguration().getLocales().get(0).getLanguage());

        home.start().postCreate(null).resume().visible();
        // The pending change makes the home screen recreate itself once during the looper step,
        // which gives a new instance and clears the flag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        DirectSalesMainActivity second = home.get();
        assertNotSame(first, second);
        assertFalse(LocaleFontPreferenceHelper.isLocaleChangeAcknowledgementRequired());
        assertEquals("my", second.getResources().getConfiguration().getLocales().get(0).getLanguage());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // A second looper step leaves the same instance, so the recreation happens once and does
        // not repeat.
        assertSame(second, home.get());
    }

    private ListView tripResults() throws Exception {
        signInCustomer("rider@example.com");
        searchTomorrow("L01", "L02", 1);
        DirectSalesTripResultsActivity results = Robolectric.buildActivity(DirectSalesTripResultsActivity.class)
                .setup().get();
        // Results arrive in the background, and the progress wrapper going away marks that the
        // list has been filled.
        waitUntilGone(results, R.id.progressBarWrapper);
        return (ListView) results.findViewById(R.id.tripResultsListView);
    }

    /**
     * Adapter items are maps. `String.valueOf` turns a missing key into the text "null", so a
     * missing key fails the match instead of throwing.
     */
    private static String row(ListView list, int position, String key) {
        return String.valueOf(((Map<?, ?>) list.getAdapter().getItem(position)).get(key));
    }

    @Test
    public void resultsShowMyanmarNamesWhenMyanmarIsChosen() throws Exception {
        choose("my", false);
        assertTrue(app.isSetMyanmarLanguage() && !app.isSetZawgyi());
        ListView list = tripResults();
        assertTrue(row(list, 0, "name").endsWith("VIP (၂+၁)"));
        assertTrue(row(list, 0, "departure_descr").startsWith("ရန်ကုန် - မန္တလေး\nBus No# "));
    }

    @Test
    public void searchAndSummaryFollowTheLanguage() throws Exception {
        choose("my", true);
        signInCustomer("rider@example.com");
        DirectSalesSearchTripActivity search = Robolectric.buildActivity(DirectSalesSearchTripActivity.class)
                .setup().get();
        // With the Zawgyi font chosen, the source name is expected in this spelling, which differs
        // from the one the Unicode setting shows in the result rows.
        waitForText(search, R.id.sourceName, "ရန္ကုန္");

        choose("my", false);
        BookableOptionRep option = searchTomorrow("L01", "L02", 1).get(0);
        // With the Myanmar bus type blanked, the Myanmar summary below still shows the bus type as
        // "VIP (2+1)".
        option.busTypeMM = "";
        String summary = ViewHelper.getTripSummary(search, option, null);
        assertTrue(summary, summary.contains("(ရန်ကုန်) - မနက်ကား - VIP (2+1)\nရန်ကုန် - မန္တလေး | Bus No. 1A/4528"));

        choose("en", false);
        // Only the language is switched, and the same option and screen now give English place
        // names.
        summary = ViewHelper.getTripSummary(search, option, null);
        assertTrue(summary, summary.contains("(Yangon) - ") && summary.contains("VIP (2+1)\nYangon - Mandalay | Bus No. 1A/4528"));
    }
}
