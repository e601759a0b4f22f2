/*
 * Hosts SettingsFragment and handles two results for it. A successful Google sign-in turns on the
 * Drive preference and saves that setting. The password screen, when it returns a PIN, turns on
 * PIN protection and saves the PIN.
 */
package com.sollatra.automaticcallrecorder.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.sollatra.automaticcallrecorder.LockScreenActivity;
import com.sollatra.automaticcallrecorder.utils.Settings;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Request code for the password screen, handled in onActivityResult.
     */
    public static final int REQUEST_ENABLE_PASSWORD = 1001;
    private SettingsFragment mFragment;
    public Settings mSettings;
    
    /**
     * Numeric codes for the supported recording formats.
     */
    public static final int FORMAT_3GPP = 1;
    public static final int FORMAT_AMR = 2;
    public static final int FORMAT_OGG = 3;
    public static final int FORMAT_M4A = 4;
    public static final int FORMAT_WAV = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mFragment = new SettingsFragment();
        mSettings = new Settings(this);
        getFragmentManager().beginTransaction().replace(android.R.id.content, mFragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Google sign-in result
            case SettingsFragment.RC_SIGN_IN:
                // If sign-in fails, the Drive switch and the setting stay as they were.
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if (result.isSuccess()) {
                    mFragment.drivePreference.setChecked(true);
                    mSettings.setDriveEnabled(true);
                }
                break;
            case REQUEST_ENABLE_PASSWORD:
                // The PIN is saved and protection enabled only when the password screen returns
                // RESULT_OK with LockScreenActivity.PASSWORD.
                if (resultCode == RESULT_OK) {
                    String pin = data.getStringExtra(LockScreenActivity.PASSWORD);
                    mFragment.pinProtection.setChecked(true);
                    mSettings.setPassword(pin);
                }
                break;
        }
        // The call is passed on so that other result handlers still receive it.
        super.onActivityResult(requestCode, resultCode, data);
    }

}
