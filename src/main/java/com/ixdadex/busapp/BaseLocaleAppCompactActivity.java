/*
 * Every activity that extends this class gets a base context whose configuration carries the
 * user's preferred locale from LocaleFontPreferenceHelper, so its resources load in that language.
 */
package com.ixdadex.busapp;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;

import com.ixdadex.busapp.helpers.LocaleFontPreferenceHelper;

import java.util.Locale;

public abstract class BaseLocaleAppCompactActivity extends AppCompatActivity {

    public static final String PREF_NAMESPACE = "com.ixdadex.busapp";

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(applyPreferredLocale(newBase));
    }


    /**
     * On API 17 and later this returns a new configuration context. Below that, it updates the
     * shared resources in place and returns the same context. Locale.setDefault also changes the
     * process-wide default that formatters fall back on.
     */
    private Context applyPreferredLocale(Context context) {
        Locale locale = LocaleFontPreferenceHelper.getPreferredLocale(context);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        // The configuration is copied so the one held by the incoming resources stays unchanged
        // when the locale is set on it.
        Configuration configuration = new Configuration(resources.getConfiguration());

        if (Build.VERSION.SDK_INT >= 17) {
            configuration.setLocale(locale);
            context = context.createConfigurationContext(configuration);
        } else {
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return context;
    }
}
