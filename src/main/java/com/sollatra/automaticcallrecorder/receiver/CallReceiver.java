/*
 * Decides from phone-state broadcasts when a call is recorded, then starts or stops CallService.
 * Static fields carry state across broadcasts: ringing sets incoming, reservedNumber keeps the
 * last known number, recording marks that a start was sent, and idle clears all three. On
 * off-hook, a match in getPhoneNumbers(false) blocks recording and a match in
 * getPhoneNumbers(true) skips the option rules. Otherwise Utils.shouldStartRecording decides.
 * Nothing runs unless all permissions are granted and Settings is enabled.
 */
package com.sollatra.automaticcallrecorder.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.sollatra.automaticcallrecorder.core.CallProvider;
import com.sollatra.automaticcallrecorder.recorder.CallService;
import com.sollatra.automaticcallrecorder.utils.ContactHelper;
import com.sollatra.automaticcallrecorder.utils.PermissionsHelper;
import com.sollatra.automaticcallrecorder.utils.Settings;
import com.sollatra.automaticcallrecorder.utils.Utils;

public class CallReceiver extends BroadcastReceiver
{
	private TelephonyManager telephony;
	/**
	 * Overwritten by every broadcast received.
	 */
	private static Context mContext;
	/**
	 * These are static because each manifest broadcast may be handled by a new receiver instance;
	 * they last only as long as the process.
	 */
	private static boolean recording = false;
	private static boolean listening = false;
	private static boolean incoming = false;

	private static String reservedNumber = null;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		mContext = context;

		if(!PermissionsHelper.checkAllPermissions(mContext))
			return;

		Settings settings = new Settings(mContext);

		if(!settings.isEnabled())
			return;
		
		if(intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
		{
			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			
			if(state == null)
				return;

			if(state.equals(TelephonyManager.EXTRA_STATE_IDLE))
			{
				if(recording == true)
				{
					Intent in = new Intent(CallService.STOP_RECORDING);
					// Only receivers registered at runtime get this stop broadcast.
					in.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
					mContext.sendBroadcast(in);
				}
				
				// Resetting here makes the next call start as outgoing with no known number.
				incoming = false;
				recording = false;
				reservedNumber = null;
			}
			else if(state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
			{
				String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

				// The off-hook broadcast may carry no number, so the one saved from ringing or an
				// outgoing extra is used.
				if(number == null)
					number = reservedNumber;
				
				// This guard lets repeated off-hook broadcasts within one call start at most one
				// recording.
				if(recording == false)
				{
					boolean alwaysRecord = false;

	    			if(number != null)
	    			{
			    		CallProvider database = new CallProvider(mContext);
			    		
			    		for(String current_number: database.getPhoneNumbers(false))
						{
							// Both numbers go through Utils.getPureNumber before comparing. A
							// match returns before recording is set, so idle sends no stop.
							if(Utils.getPureNumber(current_number).equals(Utils.getPureNumber(number)))
							{
								database.close();
				    			return;
							}
						}

						for(String current_number: database.getPhoneNumbers(true))
						{
							if(Utils.getPureNumber(current_number).equals(Utils.getPureNumber(number)))
							{
								alwaysRecord = true;
								break;
							}
						}
						database.close();
					}

	    			// -1 stays when the number is unknown or no contact matches it.
	    			long contactID = -1;

	    			if(number != null)
	    				contactID = ContactHelper.getContactID(mContext, number);
	    				    			
	    			if(!alwaysRecord)
	    			{
	    				int callOption = settings.getCallOption();
	    				int callFilter = settings.getCallerFilter();
	    				
	    				// Returning leaves recording false, so a later off-hook broadcast in the
	    				// same call runs these checks again.
	    				if(!Utils.shouldStartRecording(callOption, callFilter, number == null, contactID != -1, incoming))
	    					return;
	    			}

					ComponentName comp = new ComponentName(mContext.getPackageName(), CallService.class.getName());

					Intent i = new Intent(CallService.CALL_RECORDING);
					i.setComponent(comp);
					i.putExtra(CallService.INCOMING_NUMBER, number);
					i.putExtra(CallService.IS_INCOMING_CALL, incoming);

					// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, replacing
					// its extras with this call's number and direction.
					PendingIntent pintent = PendingIntent.getService(mContext, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
					try
					{
						pintent.send();
					}
					catch(PendingIntent.CanceledException ex) {}

	    			recording = true;
				}
				recording = true;
					      
			}
			else if(state.equals(TelephonyManager.EXTRA_STATE_RINGING))
			{
				// Marks the off-hook that follows as an answered incoming call.
				incoming = true;

				String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
				if(number != null)
					reservedNumber = number;
			}
		}

		// This runs for every action, so any broadcast carrying EXTRA_PHONE_NUMBER, such as an
		// outgoing-call one, saves the dialled number for the off-hook step.
		String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		if(number != null)
			reservedNumber = number;
	}
}
