/*
 * These tests drive the settings, effects and lock screens through Robolectric, the way a user
 * would. They open each screen from the one before it and pick values through the preferences'
 * change listeners. Then they check what the Settings store holds once the screen is paused.
 * Screens that return results, such as the PIN screen and sign-in, are built from the intent the
 * caller started. Their result code and data are fed back to the caller by hand.
 */
package com.sollatra.automaticcallrecorder;

import android.app.Activity;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.sollatra.automaticcallrecorder.cloud.GoogleDrive;
import com.sollatra.automaticcallrecorder.preferences.EffectsActivity;
import com.sollatra.automaticcallrecorder.preferences.SettingsActivity;
import com.sollatra.automaticcallrecorder.utils.Settings;
import com.sollatra.automaticcallrecorder.views.SeekBarPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends Host {

    /** Opens settings from the main screen's menu. */
    private ActivityController<SettingsActivity> openSettings() {
        // Lifecycle setup runs create, start and resume, so the menu exists before it is clicked.
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.settings);
        // The intent the menu click asked to start; it is built into a real activity on the next
        // line.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    private static PreferenceFragment fragment(Activity activity) {
        // The settings screens place their preference fragment in the window's content view.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** What a preference does when the user picks a value. */
    private static void choose(Preference preference, Object value) {
        // The listener can refuse the value, as it does for security and drive, which wait for
        // another screen's result.
        Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
        if (listener == null || listener.onPreferenceChange(preference, value)) {
            // Only list and switch preferences are handled; any other type fails the cast.
            if (preference instanceof ListPreference)
                ((ListPreference) preference).setValue((String) value);
            else
                ((SwitchPreference) preference).setChecked((Boolean) value);
        }
    }

    @Test
    public void settingsShowStoredValuesFollowTheFormatAndAreStoredOnLeaving() {
        Settings settings = new Settings(app);
        // Values are stored as ints but appear below as the list preferences' string values, e.g.
        // 22050 as "22050".
        settings.getEditor().putInt(Settings.FORMAT_PREF, 1).putInt(Settings.SAMPLE_RATE_PREF, 22050)
                .putInt(Settings.CALL_OPTION, 1).putInt(Settings.CALLER_FILTER, 2)
                .putInt(Settings.AUDIO_SOURCE, 7).putBoolean(Settings.ENABLE_NOTIFICATION, false).commit();
        ActivityController<SettingsActivity> controller = openSettings();
        PreferenceFragment screen = fragment(controller.get());
        ListPreference format = (ListPreference) screen.findPreference("format");
        ListPreference quality = (ListPreference) screen.findPreference("quality");
        Preference effects = screen.findPreference("effects");

        assertEquals("1", format.getValue());
        assertEquals("22050", quality.getValue());
        assertEquals("7", ((ListPreference) screen.findPreference("source")).getValue());
        assertFalse(((SwitchPreference) screen.findPreference("notifications")).isChecked());
        // Call option 1 reads as "Outgoing calls only" and caller filter 2 as "non-contacts only".
        assertEquals("Outgoing calls only", screen.findPreference("call_option").getSummary());
        assertEquals("Record calls from: non-contacts only", screen.findPreference("caller_filter").getSummary());
        // With format 1, both quality and effects start disabled.
        assertFalse(quality.isEnabled());
        assertFalse(effects.isEnabled());

        // Format 5 enables quality and effects and offers 8000 as a rate.
        choose(format, "5");
        assertTrue(quality.isEnabled());
        assertTrue(effects.isEnabled());
        assertTrue(Arrays.asList(quality.getEntryValues()).contains("8000"));
        choose(quality, "8000");
        // Switching to format 4 moves quality from the chosen 8000 to 16000 and disables effects
        // again.
        choose(format, "4");
        assertEquals("16000", quality.getValue());
        assertFalse(effects.isEnabled());
        choose(screen.findPreference("call_option"), "2");

        // Values reach the Settings store when the screen is paused, so the checks come after
        // pause.
        controller.pause();
        assertEquals(4, settings.getEncoder());
        assertEquals(16000, settings.getSampleRate());
        assertEquals(2, settings.getCallOption());
        // The caller filter was not changed here, so the stored 2 is expected to stay.
        assertEquals(2, settings.getCallerFilter());
        assertEquals(7, settings.getAudioSource());
        assertFalse(settings.isNotificationsEnabled());
    }

    @Test
    public void effectsShowAndStoreGainBoostAndTheThreeSwitches() {
        // Gain boost 3, then gain control on, noise reduction off and echo cancelling on, as the
        // assertions below read them back.
        new Settings(app).saveEffects(3, true, false, true);
        Intent intent = fragment(openSettings().get()).findPreference("effects").getIntent();
        ActivityController<EffectsActivity> controller = Robolectric.buildActivity(EffectsActivity.class, intent).setup();
        PreferenceFragment screen = fragment(controller.get());
        SeekBarPreference gainBoost = (SeekBarPreference) screen.findPreference("gain_boost");

        // The view is built on demand with a ListView as parent, since the seek bar exists only
        // inside it.
        SeekBar seekBar = (SeekBar) gainBoost.getView(null, new ListView(app)).findViewById(R.id.seekbar);
        assertEquals(3, seekBar.getProgress());
        assertEquals(10, seekBar.getMax());
        assertTrue(((SwitchPreference) screen.findPreference("gain")).isChecked());
        assertFalse(((SwitchPreference) screen.findPreference("noise")).isChecked());
        assertTrue(((SwitchPreference) screen.findPreference("echo")).isChecked());

        // Calls the listener with fromUser true, as a drag to 7 would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7, true);
        ((SwitchPreference) screen.findPreference("noise")).setChecked(true);
        // The new boost of 7 and noise reduction on are stored only on pause.
        controller.pause();

        Settings settings = new Settings(app);
        assertEquals(7, settings.getGainBoost());
        assertTrue(settings.getGainControl());
        assertTrue(settings.getNoiseReduction());
        assertTrue(settings.getEchoCanceler());
    }

    @Test
    public void securitySetsAPinThroughTheLockScreenAndClearsIt() {
        SettingsActivity activity = openSettings().get();
        SwitchPreference security = (SwitchPreference) fragment(activity).findPreference("security");

        // Turning security on starts the PIN screen for a result instead of turning the switch on
        // at once.
        choose(security, true);
        assertFalse(security.isChecked());
        ShadowActivity.IntentForResult setup = shadowOf(activity).getNextStartedActivityForResult();
        Activity lock = Robolectric.buildActivity(LockScreenActivity.class, setup.intent).setup().get();
        ((EditText) lock.findViewById(R.id.pin)).setText("2468");
        lock.findViewById(R.id.pin_ok).performClick();
        // The PIN screen's result is handed back to settings as the system would deliver it.
        shadowOf(activity).receiveResult(setup.intent, shadowOf(lock).getResultCode(), shadowOf(lock).getResultIntent());

        assertTrue(security.isChecked());
        assertEquals("2468", new Settings(app).getPassword());

        // Turning security off needs no other screen and clears the stored PIN at once.
        choose(security, false);
        assertNull(new Settings(app).getPassword());
    }

    @Test
    public void theLockRefusesAWrongPinLetsTheRightOneInAndBackingOutClosesTheApp() {
        // With a PIN stored, opening the main screen starts the lock screen for a result.
        new Settings(app).setPassword("2468");
        MainActivity main = startMain();
        ShadowActivity.IntentForResult locked = shadowOf(main).getNextStartedActivityForResult();
        Activity lock = Robolectric.buildActivity(LockScreenActivity.class, locked.intent).setup().get();
        EditText pin = (EditText) lock.findViewById(R.id.pin);

        pin.setText("1111");
        lock.findViewById(R.id.pin_ok).performClick();
        // A wrong PIN keeps the lock screen open and shows the wrong-PIN toast.
        assertFalse(lock.isFinishing());
        assertEquals(app.getString(R.string.wrong_pin), ShadowToast.getTextOfLatestToast());
        pin.setText("2468");
        lock.findViewById(R.id.pin_ok).performClick();
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());

        // A second lock screen built from the same intent tests backing out separately.
        Activity backedOut = Robolectric.buildActivity(LockScreenActivity.class, locked.intent).setup().get();
        backedOut.onBackPressed();
        // Passing the back-out result to the main screen must make it finish.
        shadowOf(main).receiveResult(locked.intent, shadowOf(backedOut).getResultCode(), null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void driveTurnsOnOnlyAfterASuccessfulSignInAndOffClearsTheFolder() {
        ActivityController<SettingsActivity> controller = openSettings();
        SettingsActivity activity = controller.get();
        SwitchPreference drive = (SwitchPreference) fragment(activity).findPreference("drive");
        Settings settings = new Settings(app);

        // The switch stays off until sign-in returns, so a cancelled sign-in leaves drive off.
        choose(drive, true);
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, signIn.intent.getAction());
        assertFalse(drive.isChecked());
        // With no data, the stub reports a failed sign-in.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertFalse(drive.isChecked());
        assertFalse(settings.isDrive());

        choose(drive, true);
        signIn = shadowOf(activity).getNextStartedActivityForResult();
        // Any intent as data makes the stub report success.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        assertTrue(drive.isChecked());
        assertTrue(settings.isDrive());

        settings.getEditor().putString(GoogleDrive.FOLDER_ID, "DriveId:Recordings").commit();
        choose(drive, false);
        assertFalse(drive.isChecked());
        // The folder id is checked only after queued main-thread work has run.
        ShadowLooper.idleMainLooper();
        assertNull(app.getSharedPreferences(Settings.KEY, 0).getString(GoogleDrive.FOLDER_ID, null));
        // The drive flag is stored only on pause.
        controller.pause();
        assertFalse(settings.isDrive());
    }
}
