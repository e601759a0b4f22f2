/*
 * Wraps one private SharedPreferences file, named by KEY, behind typed getters that fall back to
 * fixed defaults and setters that each open an editor, write their keys and call apply. The
 * recording switch is stored under a private master key, and isEnabled reads it together with the
 * policy flag, so recording counts as on only after setAcceptedPolicy has run. getEditor hands out
 * a raw editor on the same file, the only way in this class to write keys that have getters but no
 * setter, such as FORMAT_PREF or SAMPLE_RATE_PREF.
 */
package com.sollatra.automaticcallrecorder.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class Settings {

    /**
     * Names the preferences file itself, not an entry in it; it is public so other code can open
     * the same file.
     */
    public static final String KEY = "com.sollatra.callrecorder.CALL_RECORDER_KEY";
    /**
     * Private so the master flag is read only through isEnabled, which also checks policy
     * acceptance.
     */
    private static final String CALL_RECORDER_KEY = "com.sollatra.callrecorder.CALL_RECORDER_MASTER_KEY";
    public static final String AUDIO_SOURCE = "AUDIO_SOURCE_PREFERENCE";
    public static final String FORMAT_PREF = "FORMAT_PREFERENCE";
    public static final String ASK_PREF = "ASK_PREFERENCE";
    public static final String PREFIX = "PREFIX_PREFERENCE";
    public static final String PASSWORD = "PASSWORD";
    public static final String STEREO = "STEREO_RECORDING_ENABLE_PREFERENCE";
    public static final String SAMPLE_RATE_PREF = "SAMPLE_RATE_PREFERENCE";
    public static final String ENABLE_NOTIFICATION = "ENABLE_NOTIFICATION_PREFERENCE";
    public static final String GAIN_BOOST = "GAIN_BOOST_PREFERENCE";
    public static final String GAIN_CONTROL = "GAIN_CONTROL_PREFERENCE";
    public static final String NOISE_REDUCTION = "NOISE_REDUCTION_PREFERENCE";
    public static final String ECHO_CANCELER = "ECHO_CANCELER_PREFERENCE";
    public static final String DRIVE = "DRIVE";
    /**
     * These underscore-prefixed strings are stored verbatim as entry keys, so changing any of them
     * orphans values already saved on the device.
     */
    public static final String POLICY_ACCEPTED = "_POLICY_ACCEPTED";
    public static final String DETECTED_SOURCE = "_DETECTED_SOURCE";
    public static final String CALL_OPTION = "_CALL_OPTION";
    public static final String CALLER_FILTER = "_CALLER_FILTER";
    public static final String EXTERNAL_PLAYER = "ENABLE_EXTERNAL_PLAER_PREFERENCE";

    /**
     * Used only by the constructor to open the preferences file.
     */
    private Context mContext;
    private SharedPreferences preferences;

    public Settings(Context context) {
        this.mContext = context;
        this.preferences = mContext.getSharedPreferences(KEY, Context.MODE_PRIVATE);
    }

    /**
     * apply updates the in-memory values at once, so getters on this file see the change
     * immediately, while the disk write happens in the background.
     */
    public void setPassword(String password) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString(PASSWORD, password);
        editor.apply();
    }

    /**
     * getDetectedSource returns -1 until this has been called at least once.
     */
    public void setDetectedSource(int source) {
        Log.d(getClass().getName(), "Saving detected source: " + source);
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putInt(DETECTED_SOURCE, source);
        editor.apply();
    }

    public void saveEffects(int gain, boolean gainControl, boolean noiseReduction, boolean echoCanceler) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putInt(GAIN_BOOST, gain);
        editor.putBoolean(GAIN_CONTROL, gainControl);
        editor.putBoolean(NOISE_REDUCTION, noiseReduction);
        editor.putBoolean(ECHO_CANCELER, echoCanceler);
        editor.apply();
    }

    /**
     * Both flags go into one editor, so accepting the policy also switches recording on in a
     * single write.
     */
    public void setAcceptedPolicy() {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean(POLICY_ACCEPTED, true);
        editor.putBoolean(CALL_RECORDER_KEY, true);
        editor.apply();
    }

    /**
     * Storing true here before the policy is accepted still leaves isEnabled returning false.
     */
    public void setEnabled(boolean enabled) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean(CALL_RECORDER_KEY, enabled);
        editor.apply();
    }

    public void setDriveEnabled(boolean enabled) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean(DRIVE, enabled);
        editor.apply();
    }

    /**
     * Example: master flag true but POLICY_ACCEPTED absent gives true && false, so recording stays
     * off.
     */
    public boolean isEnabled() {
        return this.preferences.getBoolean(CALL_RECORDER_KEY, false) && isPolicyAccepted();
    }

    public boolean isDrive() {
        return this.preferences.getBoolean(DRIVE, false);
    }

    public boolean isPolicyAccepted() {
        return this.preferences.getBoolean(POLICY_ACCEPTED, false);
    }

    public boolean getGainControl() {
        return this.preferences.getBoolean(GAIN_CONTROL, false);
    }

    public boolean getNoiseReduction() {
        return this.preferences.getBoolean(NOISE_REDUCTION, false);
    }

    public boolean getEchoCanceler() {
        return this.preferences.getBoolean(ECHO_CANCELER, false);
    }

    /**
     * Unlike the other boolean flags, notifications default to on when the key is absent.
     */
    public boolean isNotificationsEnabled() {
        return this.preferences.getBoolean(ENABLE_NOTIFICATION, true);
    }

    public int getGainBoost() {
        return this.preferences.getInt(GAIN_BOOST, 0);
    }

    public int getEncoder() {
        return this.preferences.getInt(FORMAT_PREF, 4);
    }

    public int getDetectedSource() {
        return this.preferences.getInt(DETECTED_SOURCE, -1);
    }

    /**
     * Kept apart from DETECTED_SOURCE: this key has no setter here, while the detected value is
     * written by setDetectedSource and defaults to -1 instead of 0.
     */
    public int getAudioSource() {
      return this.preferences.getInt(AUDIO_SOURCE, 0);
    }

    public int getSampleRate() {
        return this.preferences.getInt(SAMPLE_RATE_PREF, 44100);
    }

    public int getCallOption() {
        return this.preferences.getInt(CALL_OPTION, 0);
    }

    public int getCallerFilter() {
        return this.preferences.getInt(CALLER_FILTER, 0);
    }

    /**
     * Each call returns a new editor; nothing is saved until the caller calls apply or commit on
     * it.
     */
    public SharedPreferences.Editor getEditor() {
        return this.preferences.edit();
    }

    /**
     * Returns null when no password has been stored, so callers must handle null.
     */
    public String getPassword() {
        return this.preferences.getString(PASSWORD, null);
    }
}
