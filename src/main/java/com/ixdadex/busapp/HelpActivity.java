package com.ixdadex.busapp;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

/**
 * Shows the operator's contact details. They are string resources laid out in activity_help.
 */
public class HelpActivity extends BaseLocaleAppCompactActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The manifest names no parent activity, so Up closes this screen like Back.
        finish();
        return true;
    }
}
