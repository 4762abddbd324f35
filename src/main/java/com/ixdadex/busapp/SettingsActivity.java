package com.ixdadex.busapp;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.ixdadex.busapp.helpers.LocaleFontPreferenceHelper;

/**
 * Language, Myanmar font and device label settings. Saving a changed language or font marks the
 * change, so MainActivity and DirectSalesMainActivity recreate themselves when they resume.
 */
public class SettingsActivity extends BaseLocaleAppCompactActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final RadioGroup languageRadioGroup = (RadioGroup) findViewById(R.id.language_radio_group);
        final RadioGroup fontRadioGroup = (RadioGroup) findViewById(R.id.font_radio_group);
        final EditText deviceLabelEditText = (EditText) findViewById(R.id.device_label_edit_text);

        languageRadioGroup.check(LocaleFontPreferenceHelper.LANGUAGE_MYANMAR.equals(
                LocaleFontPreferenceHelper.getPreferredLanguage(this))
                ? R.id.language_myanmar_radio : R.id.language_english_radio);
        fontRadioGroup.check(LocaleFontPreferenceHelper.isZawgyiFontPreferred(this)
                ? R.id.font_zawgyi_radio : R.id.font_unicode_radio);
        deviceLabelEditText.setText(LocaleFontPreferenceHelper.getDeviceLabel(this));

        findViewById(R.id.save_settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String language = languageRadioGroup.getCheckedRadioButtonId() == R.id.language_myanmar_radio
                        ? LocaleFontPreferenceHelper.LANGUAGE_MYANMAR : LocaleFontPreferenceHelper.LANGUAGE_ENGLISH;
                boolean zawgyi = fontRadioGroup.getCheckedRadioButtonId() == R.id.font_zawgyi_radio;

                // The helper marks a change only when the value differs from the saved one.
                LocaleFontPreferenceHelper.setPreferredLanguage(SettingsActivity.this, language);
                LocaleFontPreferenceHelper.setZawgyiFontPreferred(SettingsActivity.this, zawgyi);
                // A blank label removes the saved one.
                LocaleFontPreferenceHelper.setDeviceLabel(SettingsActivity.this,
                        deviceLabelEditText.getText().toString());

                finish();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The manifest names no parent activity, so Up closes this screen without saving.
        finish();
        return true;
    }
}
