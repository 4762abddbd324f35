/*
 * Home screen for direct sales: the buttons open search, bookings, help and gallery screens, and
 * the two invoice buttons of the shared layout are hidden. When LocaleFontPreferenceHelper reports
 * a language or font change awaiting acknowledgement, onResume marks it acknowledged and recreates
 * the activity. The recreate is posted with a 1 ms delay so the new locale takes effect. The menu
 * opens font settings.
 */
package com.ixdadex.busapp;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.ixdadex.busapp.helpers.LocaleFontPreferenceHelper;

public class DirectSalesMainActivity extends BaseLocaleAppCompactActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Set Button Listeners
        findViewById(R.id.searchBusButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(DirectSalesMainActivity.this, DirectSalesSearchTripActivity.class));
            }
        });
        findViewById(R.id.viewMyBookingsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(DirectSalesMainActivity.this, DirectSalesMyBookingsActivity.class));
            }
        });
        // The invoice buttons get no listener and are hidden instead.
        findViewById(R.id.viewOutstandingInvoicesButton).setVisibility(View.GONE);
        findViewById(R.id.viewPaidInvoicesButton).setVisibility(View.GONE);
        findViewById(R.id.viewContactButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(DirectSalesMainActivity.this, HelpActivity.class));
            }
        });
        findViewById(R.id.viewPhotosButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(DirectSalesMainActivity.this, GalleryActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (LocaleFontPreferenceHelper.isLocaleChangeAcknowledgementRequired()) {
            // recreate() is posted rather than called directly, so it runs after this onResume
            // returns. The flag is cleared before that, so the recreated activity's onResume does
            // not trigger another recreate.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DirectSalesMainActivity.this.recreate();
                }
            }, 1);
            LocaleFontPreferenceHelper.setLocaleChangeAcknowledgementDone();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_directsales_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The event is passed on to the superclass in every case, including after starting
        // settings.
        if (id == R.id.action_font_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only delegates to the superclass; the locale refresh happens in onResume instead.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

}
