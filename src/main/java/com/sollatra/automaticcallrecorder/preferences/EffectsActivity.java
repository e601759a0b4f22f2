/*
 * Shows the audio effects preference screen. Its fragment copies the stored gain boost and the
 * three effect switches into the widgets when it is created, and writes all four back with one
 * saveEffects call whenever it pauses.
 */
package com.sollatra.automaticcallrecorder.preferences;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.sollatra.automaticcallrecorder.R;
import com.sollatra.automaticcallrecorder.utils.Settings;
import com.sollatra.automaticcallrecorder.views.SeekBarPreference;

public class EffectsActivity extends AppCompatActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The fragment replaces the activity's root content, so no layout is inflated.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new EffectsFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow behaves like the back button.
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public static class EffectsFragment extends PreferenceFragment {

        private SwitchPreference gain, noise, echo;
        private SeekBarPreference gainBoost;
        private Settings mSettings;
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The preferences must be inflated before findPreference can return them; the keys
            // must match the XML.
            addPreferencesFromResource(R.xml.effects_preferences);
            mSettings = new Settings(getActivity());
            gainBoost = (SeekBarPreference) findPreference("gain_boost");
            gain = (SwitchPreference) findPreference("gain");
            noise = (SwitchPreference) findPreference("noise");
            echo = (SwitchPreference) findPreference("echo");

            gainBoost.setProgress(mSettings.getGainBoost());
            gain.setChecked(mSettings.getGainControl());
            noise.setChecked(mSettings.getNoiseReduction());
            echo.setChecked(mSettings.getEchoCanceler());
        }

        @Override
        public void onPause() {
            super.onPause();
            // Saving on pause stores the values every time the screen is left; no value is written
            // while it is open.
            mSettings.saveEffects(gainBoost.getProgress(), gain.isChecked(), noise.isChecked(), echo.isChecked());
        }
    }
}
