/*
 * Shows the app's recording preferences from an XML resource and copies them to and from the
 * Settings object held by the owning SettingsActivity. onResume loads stored values into the
 * widgets, and onPause writes the widget values back through an editor. Change listeners keep list
 * summaries in step with the chosen entry and fit the quality choices to the selected format. The
 * Drive and PIN switches never switch themselves on: they start a sign-in or lock-screen setup
 * activity through the host activity and return false. mActivity is set only in onActivityCreated,
 * which the lifecycle runs before onResume and onPause need it.
 */
package com.sollatra.automaticcallrecorder.preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.widget.ListView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.sollatra.automaticcallrecorder.LockScreenActivity;
import com.sollatra.automaticcallrecorder.R;
import com.sollatra.automaticcallrecorder.cloud.GoogleDrive;
import com.sollatra.automaticcallrecorder.utils.PermissionsHelper;
import com.sollatra.automaticcallrecorder.utils.Settings;

public class SettingsFragment extends PreferenceFragment
{
	private ListPreference qualityPreference;
	private ListPreference formatPreference;
	private ListPreference sourcePreference;
	private ListPreference callOptionPreference;
	private ListPreference callerFilterPreference;

	public SwitchPreference drivePreference;
	public SwitchPreference notificationsPreference;
	public SwitchPreference pinProtection;
	
	private boolean permissionsGranted;
	/**
	 * Host activity whose mSettings is read and written by load, save and the PIN listener; it is
	 * null until onActivityCreated runs.
	 */
	private SettingsActivity mActivity;
	private PreferenceScreen effectsScreen;

	/**
	 * Request code the sign-in intent is started with, so the host activity's result for it
	 * arrives tagged with 3.
	 */
	public static final int RC_SIGN_IN = 3;
	/**
	 * Built in onCreate with both the Drive and sign-in APIs. It is connected in onResume only
	 * while the Drive switch is checked and disconnected in onStop.
	 */
	GoogleApiClient mGoogleApiClient = null;
	/**
	 * Turning the switch on starts sign-in. Turning it off clears the Drive sync preferences,
	 * signs out and disconnects the client, then lets the switch go off.
	 */
	private Preference.OnPreferenceChangeListener driveListener = new Preference.OnPreferenceChangeListener()
	{
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			if((boolean)newValue)
			{
				Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
				getActivity().startActivityForResult(signInIntent, RC_SIGN_IN);
				// Returning false rejects the change, so the switch stays unchecked while sign-in
				// runs in the host activity.
				return false;
			}
			else  //clear sync preferences
			{
				new GoogleDrive(getActivity()).clearPreferences();
				Auth.GoogleSignInApi.signOut(mGoogleApiClient);
				mGoogleApiClient.disconnect();
				return true;
			}
		}
	};

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Every key looked up below must exist in this XML with the matching preference type. A
        // missing key gives null, and the listener calls below would then throw.
        addPreferencesFromResource(R.xml.preferences);

		effectsScreen = (PreferenceScreen) findPreference("effects");
	    sourcePreference = (ListPreference) findPreference("source");
	    qualityPreference = (ListPreference) findPreference("quality");
	    formatPreference = (ListPreference) findPreference("format");
	    callOptionPreference = (ListPreference) findPreference("call_option");
	    callerFilterPreference = (ListPreference) findPreference("caller_filter");
	    drivePreference = (SwitchPreference) findPreference("drive");
	    notificationsPreference = (SwitchPreference) findPreference("notifications");
		pinProtection = (SwitchPreference) findPreference("security");
		drivePreference.setOnPreferenceChangeListener(driveListener);
		
		
		formatPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
           public boolean onPreferenceChange(Preference preference, Object newValue)
           {
	           	// Format entry values are integer strings. The quality list is refitted at once,
	           	// before the choice is saved in onPause.
	           	int format = Integer.valueOf((String) newValue);
	           	updatePreferences(format);
	            return true;
            }
		});

		callerFilterPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				final String value = newValue.toString();
				ListPreference listPreference = (ListPreference)preference;
				// findIndexOfValue gives -1 for a value that is not among the entry values; the
				// summary is then left as it was.
				int index = listPreference.findIndexOfValue(value);
				CharSequence[] entries = listPreference.getEntries();
				if (index >= 0)
				{
					// The summary becomes the caller_filter_sum text, a space, then the label of
					// the chosen entry.
					callerFilterPreference.setSummary(getString(R.string.caller_filter_sum) + " " + entries[index]);
				}
				
				return true;
			}
		});

	    callOptionPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				final String value = newValue.toString();
				ListPreference listPreference = (ListPreference) preference;
				int index = listPreference.findIndexOfValue(value);
				CharSequence[] entries = listPreference.getEntries();
				if (index >= 0)
				{
					callOptionPreference.setSummary(entries[index]);
				}
				return true;
			}
		});

		pinProtection.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				boolean val = (boolean)newValue;
				if (val)
				{
					Intent intent = new Intent(getActivity(), LockScreenActivity.class);
					intent.setAction(LockScreenActivity.SETUP_MODE);
					getActivity().startActivityForResult(intent, SettingsActivity.REQUEST_ENABLE_PASSWORD);
					// The switch stays off until LockScreenActivity, started in setup mode with
					// request code REQUEST_ENABLE_PASSWORD, reports back.
					return false;
				}
				else
				{
					// Turning protection off clears the stored password directly in Settings, not
					// through saveSettings.
					mActivity.mSettings.setPassword(null);
					return true;
				}
			}
		});
		
		// The options ask for default sign-in plus the Drive file scope. The same client then
		// serves the sign-in and sign-out calls in driveListener. It is only built here, not
		// connected.
		GoogleSignInOptions gso =
						(new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN))
						.requestScopes(Drive.SCOPE_FILE)
						.build();
		
		mGoogleApiClient =
			 (new GoogleApiClient.Builder(getActivity()))
			 .addApi(Drive.API)
			 .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
			 .build();

	}
	
	@Override
    public void onPause()
    {
		super.onPause();
		
		// Saving on pause stores the values picked on this screen whenever the user leaves it.
		saveSettings();
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
        
        // Stored values overwrite the widget state on every resume.
        loadSettings();
        
        //connect with optional sign-in mode
        if(drivePreference.isChecked())
        	mGoogleApiClient.connect(2);
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        // Disconnects only a connected client, which pairs with the conditional connect in
        // onResume.
        if(mGoogleApiClient != null && mGoogleApiClient.isConnected())
        	mGoogleApiClient.disconnect();
    }

    /**
     * Each list value is parsed with Integer.valueOf, so every list's entry values must be integer
     * strings. A list with no value makes the parse throw NumberFormatException.
     */
    private void saveSettings()
    {
        SharedPreferences.Editor editor = mActivity.mSettings.getEditor();
        
        editor.putBoolean(Settings.ENABLE_NOTIFICATION, notificationsPreference.isChecked());
        editor.putBoolean(Settings.DRIVE, drivePreference.isChecked());
        editor.putInt(Settings.AUDIO_SOURCE, Integer.valueOf(sourcePreference.getValue()));
        editor.putInt(Settings.FORMAT_PREF, Integer.valueOf(formatPreference.getValue()));
        editor.putInt(Settings.SAMPLE_RATE_PREF, Integer.valueOf(qualityPreference.getValue()));
        editor.putInt(Settings.CALL_OPTION, Integer.valueOf(callOptionPreference.getValue()));
        editor.putInt(Settings.CALLER_FILTER, Integer.valueOf(callerFilterPreference.getValue()));
           
        editor.apply();
    }
    
    private void loadSettings()
	{
        // The encoder value is read once and used both for the format widget and for fitting the
        // quality list.
        int selection = mActivity.mSettings.getEncoder();
        
        notificationsPreference.setChecked(mActivity.mSettings.isNotificationsEnabled());
		drivePreference.setChecked(mActivity.mSettings.isDrive());
        sourcePreference.setValue(String.valueOf(mActivity.mSettings.getAudioSource()));
        formatPreference.setValue(String.valueOf(selection));
        qualityPreference.setValue(String.valueOf(mActivity.mSettings.getSampleRate()));
        callOptionPreference.setValue(String.valueOf(mActivity.mSettings.getCallOption()));
        callerFilterPreference.setValue(String.valueOf(mActivity.mSettings.getCallerFilter()));

        //set editable summary text
		callOptionPreference.setSummary(callOptionPreference.getEntry());
        callerFilterPreference.setSummary(getString(R.string.caller_filter_sum) + " " + callerFilterPreference.getEntry());
        
        // This runs after the quality value is set, so its check sees the stored rate and may
        // raise it to 16000.
        updatePreferences(selection);
    }
    
    /**
     * pos is the format index. Quality can only be changed for FORMAT_OGG and up, and effects only
     * for FORMAT_WAV.
     */
    private void updatePreferences(int pos)
    {
		// Despite its name, index holds the current sample rate, such as 8000, read before the
		// entry lists are swapped.
		final int index = Integer.parseInt(qualityPreference.getValue());
		qualityPreference.setEnabled(pos >= SettingsActivity.FORMAT_OGG);

		effectsScreen.setEnabled(pos == SettingsActivity.FORMAT_WAV);
		if(pos != SettingsActivity.FORMAT_WAV)
		{
			qualityPreference.setEntries(R.array.sampleRateAAC);
			qualityPreference.setEntryValues(R.array.sampleRateValuesAAC);

			// Formats other than WAV have nothing below 16000. A stored 8000, for example, becomes
			// 16000.
			if(index < 16000)
				qualityPreference.setValue("16000");
		}
		else
		{
			qualityPreference.setEntries(R.array.sampleRateWav);
			qualityPreference.setEntryValues(R.array.sampleRateValues);
		}
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// The cast means this fragment works only inside SettingsActivity; any other host throws
		// ClassCastException.
		mActivity = ((SettingsActivity)getActivity());

		// android.R.id.list is the list view that PreferenceFragment lays out; its divider is
		// removed.
		ListView list = (ListView)getView().findViewById(android.R.id.list);
		list.setDivider(null);

		// The switch state comes from whether a password is stored, not from a saved flag.
		pinProtection.setChecked(mActivity.mSettings.getPassword() != null);
		permissionsGranted = PermissionsHelper.checkAllPermissions(getActivity());

		// The include and exclude list screens stay disabled unless every permission is granted,
		// checked once when the activity is created.
		findPreference("include_list").setEnabled(permissionsGranted);
		findPreference("exclude_list").setEnabled(permissionsGranted);

	}
}
