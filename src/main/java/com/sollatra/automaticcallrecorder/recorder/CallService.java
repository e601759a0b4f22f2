/*
 * Records phone calls in a started service: an intent with the call-recording action and extras
 * starts a RecordStarter. The RecordStarter waits briefly and then configures and starts the
 * shared Recorder from the user's Settings. Recorder state changes come back through
 * onStateChanged, which drives the foreground notification and its one-second refresh timer. A
 * stop broadcast from the notification's action either cancels a pending start or runs a
 * RecordStopper. The RecordStopper, like the max-duration listener, stops the recorder and calls
 * saveRecording to rename the file, store it in the call database, optionally upload it and post a
 * completion notification. The service stops itself after a recording ends, but only while no
 * client is bound.
 */
package com.sollatra.automaticcallrecorder.recorder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.sollatra.automaticcallrecorder.MainActivity;
import com.sollatra.automaticcallrecorder.PlayerActivity;
import com.sollatra.automaticcallrecorder.R;
import com.sollatra.automaticcallrecorder.adapters.Call;
import com.sollatra.automaticcallrecorder.cloud.GoogleDrive;
import com.sollatra.automaticcallrecorder.core.CallProvider;
import com.sollatra.automaticcallrecorder.core.StorageManager;
import com.sollatra.automaticcallrecorder.preferences.SettingsActivity;
import com.sollatra.automaticcallrecorder.utils.ContactHelper;
import com.sollatra.automaticcallrecorder.utils.Settings;

import java.io.File;
import java.util.Date;

public class CallService extends Service implements Recorder.OnStateChangedListener {

    /**
     * Intent extra and action keys. CALL_RECORDING is the start action checked in onStartCommand,
     * and STOP_RECORDING is the broadcast action the notification's stop button sends to
     * mIntentReceiver.
     */
    public static final String IS_INCOMING_CALL = "IS_INCOMING_CALL";
    public static final String INCOMING_NUMBER = "INCOMING_NUMBER";
    public static final String CALL_RECORDING = "CALL_RECORDING";
    public static final String STOP_RECORDING = "STOP_RECORDING";

    /**
     * To check if service is bound
     */
    private boolean serviceInUse = false;
    /**
     * To keep status of service
     */
    private boolean serviceStarted = false;

    /**
     * Set from Settings in prepareRecording. While true, updateNotification returns at once, so no
     * foreground notification is built, and notifyFinished posts nothing.
     */
    private boolean isNotificationDisabled = false;

    private CallProvider mCallProvider;

    /**
     * Notification ids. ERROR_ID is reused, so a new error notification replaces the previous one.
     * ID is the ongoing recording notification. COMPLETED_ID is static and grows by one per
     * finished recording (2, 3, 4...), so each completion keeps its own notification and
     * PendingIntent request code for as long as the process lives.
     */
    private static final int ERROR_ID = 0;
    private static final int ID = 1;
    private static int COMPLETED_ID = 2;

    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    /**
     * Last built foreground notification; set to null whenever the service leaves the foreground.
     */
    private Notification status;

    private RecordStarter mRecordStarter;

    /**
     * Single recorder reused for every call this service handles; its state is read by onUnbind,
     * the stop receiver and the notification code.
     */
    private Recorder mRecorder = new Recorder();

    private RemainingTimeCalculator mRemainingTimeCalculator = new RemainingTimeCalculator();

    private int mState = Recorder.IDLE_STATE;
    /**
     * Start id of the latest onStartCommand() call, used when stopping the service.
     */
    private int mServiceStartId = -1;

    /**
     * Created while the service is constructed on the main thread, so posted toasts and timer
     * ticks run there even when work comes from AsyncTask worker threads.
     */
    private final Handler mHandler = new Handler();

    @Nullable
    @Override public IBinder onBind(Intent intent) {
        serviceInUse = true;
        return null;
    }

    /**
     * Only intents with the CALL_RECORDING action and extras start a recording. START_STICKY lets
     * the system restart the service with a null intent, which passes the null check without
     * recording anything. The start id is kept so later stopSelf calls stop the service only if no
     * newer start arrived.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        mServiceStartId = startId;
        if (intent != null && intent.getExtras() != null && intent.getAction().equals(CALL_RECORDING)) {
            String inNumber = intent.getExtras().getString(INCOMING_NUMBER);
            boolean isIncoming = intent.getExtras().getBoolean(IS_INCOMING_CALL, false);
            mRecordStarter = new RecordStarter(inNumber, isIncoming);
            mRecordStarter.execute();
        }
        serviceStarted = true;
        return START_STICKY;
    }

    /**
     * Returning true in both branches asks the system to call onRebind later. While the recorder
     * is recording or preparing, the service stays alive, and the stop and save paths stop it
     * instead once serviceInUse is false.
     */
    @Override public boolean onUnbind(Intent intent) {
        serviceInUse = false;

        int currentState = mRecorder.state();
        if (currentState != Recorder.RECORDING_STATE && currentState != Recorder.PREPARING_STATE) {
            // Recorder is not running, so stop the service immediately
            stopSelf(mServiceStartId);
            return true;
        }
        return true; // Ensure that onRebind is called
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver is registered here, once per service instance, so the notification's stop
        // button works even before any recording starts. It is unregistered in onDestroy.
        mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mRecorder.setOnStateChangedListener(this);

        // Register a BroadcastReceiver for the stop action
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(STOP_RECORDING);
        registerReceiver(mIntentReceiver, intentFilter);

        mCallProvider = new CallProvider(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        try {
            // Exceptions from unregistering are ignored so the rest of the teardown still runs.
            unregisterReceiver(mIntentReceiver);
        } catch (Exception ignored) {}
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Runs after a successful stop, on a RecordStopper worker thread or from the max-duration
     * listener. It renames the placeholder file (created with length 0) to a name built from the
     * real duration: 65 seconds of audio give 65000 ms.
     */
    private void saveRecording() {
        if (mRecorder.sampleFile() == null)
            return;

        // The number doubles as the display name; setIncomingNumber maps null to an empty string,
        // so it is never null here.
        String name = mRecorder.getIncomingNumber();
        String newPath = StorageManager.createCallFile(mRecorder.isIncomingCaller(), name, new Date(mRecorder.getStartTime()), mRecorder.sampleLength() * 1000L) + mRecorder.getExtension();

        String callFilePath = mRecorder.sampleFile().getAbsolutePath();

        // If the rename fails, the original file path is kept for the database entry, so the
        // recording is still listed.
        if (mRecorder.sampleFile().renameTo(new File(newPath))) {
            mRecorder.setFile(new File(newPath));
            callFilePath = newPath;
        }

        Call item = new Call(this, name, callFilePath, mRecorder.getStartTime(), mRecorder.sampleLength() * 1000L, mRecorder.isIncomingCaller());
        item.setDisplayName(name);
        item.setSize(mRecorder.sampleFile().length());
        // notifyFinished treats -1 as "no contact" and shows the raw number instead.
        long contactID = ContactHelper.getContactID(this, name);
        item.setContactID(contactID);

        // Write it to call database
        mCallProvider.addToDatabase(item, mCallProvider.getWritableDatabase());
        // Back it up while Drive is on
        if (new Settings(this).isDrive())
            new GoogleDrive(this).uploadFile(MimeTypeMap.getSingleton().getMimeTypeFromExtension(mRecorder.getExtension().substring(1)), item.getGroupName(), mRecorder.sampleFile());
        // Notify that process is done
        notifyFinished(name, contactID);
    }

    /**
     * Builds the foreground notification on the first call after onStateChanged cleared mBuilder,
     * then updates its time text. It is posted and rescheduled only while recording, so the
     * one-second loop ends on its own when the state leaves RECORDING_STATE.
     */
    private void updateNotification() {
        if (isNotificationDisabled) {
            return;
        }
        boolean recording = mRecorder.state() == Recorder.RECORDING_STATE;

        if (mBuilder == null) {
            // Build the foreground notification with a stop action
            mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setContentTitle(getString(R.string.app_name));
            mBuilder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));

            Intent broadcastIntent = new Intent(STOP_RECORDING);
            PendingIntent actionIntent = PendingIntent.getBroadcast(this, 0, broadcastIntent, 0);
            mBuilder.addAction(R.drawable.stop, "Stop", actionIntent);

            Intent resultIntent = new Intent(this, MainActivity.class);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
            mBuilder.setContentIntent(resultPendingIntent);

            status = mBuilder.build();
            startForeground(ID, status);
        }
        // Elapsed seconds while recording, otherwise the stored sample length; 125 seconds are
        // shown as "02:05".
        long time = recording ? mRecorder.progress() : mRecorder.sampleLength();
        String timeText = String.format("%02d:%02d", time / 60, time % 60);
        String contentText = String.format("%s %s", getString(R.string.notification_recording), timeText);

        mBuilder.setContentText(contentText);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(intent);
        mBuilder.setOngoing(true);
        mBuilder.setSmallIcon(R.drawable.circle);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        status = mBuilder.build();

        // Display the notification and refresh it every second while recording
        if (recording) {
            mNotifyManager.notify(ID, status);
            mHandler.postDelayed(mUpdateTimer, 1000);
        }
    }

    /**
     * Called through onError from the Recorder, which may be on the starter's worker thread.
     */
    private void showErrorNotification() {
        // Display problem notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentText("Error - Unable to start recording with selected settings");
        builder.setContentTitle(getString(R.string.app_name));
        builder.setSmallIcon(R.drawable.ic_error);
        builder.setAutoCancel(true);
        // Prepare to open Application
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 2 keeps this apart from the ongoing notification's code 0; the completed
        // ones, whose codes count on from 2, open another activity.
        // FLAG_CANCEL_CURRENT replaces any earlier error intent.
        PendingIntent error = PendingIntent.getActivity(this, 2, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(error);
        mNotifyManager.notify(ERROR_ID, builder.build());
    }

    /**
     * Posts a low-priority, auto-cancelling notification that opens PlayerActivity on the saved
     * file. The contact name is looked up only when a contact id was found.
     */
    private void notifyFinished(String number, long contactId) {
        File file = mRecorder.sampleFile();

        if (file == null || !file.exists() || isNotificationDisabled) {
            return ;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle((contactId != -1) ? ContactHelper.retrieveContactName(this, contactId) : number);
        builder.setContentText(getString(R.string.record_completed));
        builder.setSmallIcon(R.drawable.notification_completed);
        builder.setPriority(Notification.PRIORITY_LOW);
        builder.setAutoCancel(true);
        // Prepare to open the player for the recorded call
        Intent notificationIntent = new Intent(this, PlayerActivity.class);
        notificationIntent.setAction(PlayerActivity.REQUEST_RETRIEVE_CALL);
        notificationIntent.putExtra(PlayerActivity.CALL_PATH, file.getAbsolutePath());
        notificationIntent.putExtra(PlayerActivity.NOT_AUTHORIZED, true);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Using COMPLETED_ID as the request code keeps each completion's PendingIntent separate,
        // so FLAG_UPDATE_CURRENT cannot overwrite the extras of an earlier notification.
        PendingIntent openPlayer = PendingIntent.getActivity(this, COMPLETED_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(openPlayer);
        mNotifyManager.notify(COMPLETED_ID, builder.build());
        COMPLETED_ID++;
    }

    /**
     * Both storage-write and record-audio permissions must be granted; missing either one aborts
     * the start in prepareRecording.
     */
    private boolean checkForPermissions() {
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /** Checks permissions and disk space, then starts recording with the configured settings. */
    private void prepareRecording(String incomeNumber, boolean isIncoming) {
        boolean recording = false;
        if(!checkForPermissions()) {
            showToast("No permission to start recording. Open app and allow to access storage and record audio.", Toast.LENGTH_LONG);
            recording = false;
        } else {
            mRemainingTimeCalculator.reset();
            if (!mRemainingTimeCalculator.diskSpaceAvailable()) {
                recording = false;
                showToast("No disk space available", Toast.LENGTH_SHORT);
            } else {
                // All recorder settings are applied before startRecording, which reads them when
                // it creates the file and the backend.
                Settings settings = new Settings(this);
                isNotificationDisabled = ! settings.isNotificationsEnabled();
                mRecorder.setAudioSource(settings.getAudioSource(), settings.getDetectedSource());
                mRecorder.setSampleRate(settings.getSampleRate());
                mRecorder.setIncomingNumber(incomeNumber);
                mRecorder.setIsIncomingCall(isIncoming);

                mRecorder.setAudioEffects(settings.getGainBoost(), settings.getGainControl(), settings.getNoiseReduction(), settings.getEchoCanceler());

                mRecorder.setInfoListener(mRecorderListener);
                // An encoder value matching none of the cases leaves recording false, so the
                // service is torn down below. startRecording returns false only when the call file
                // cannot be created; failures inside the recorder are reported through onError and
                // onStateChanged instead.
                switch (settings.getEncoder()) {
                    case SettingsActivity.FORMAT_3GPP:
                        recording = mRecorder.startRecording(MediaRecorder.OutputFormat.THREE_GPP, ".3gp", getBaseContext());
                        break;
                    case SettingsActivity.FORMAT_AMR:
                        recording = mRecorder.startRecording(MediaRecorder.OutputFormat.AMR_WB, ".amr", getBaseContext());
                        break;
                    case SettingsActivity.FORMAT_OGG: // WebM container with Vorbis, saved as .ogg
                        recording = mRecorder.startRecording(MediaRecorder.OutputFormat.WEBM, ".ogg", getBaseContext());
                        break;
                    case SettingsActivity.FORMAT_M4A: // AAC-MP4
                        recording = mRecorder.startRecording(MediaRecorder.OutputFormat.MPEG_4, ".m4a", getBaseContext());
                        break;
                    case SettingsActivity.FORMAT_WAV:
                        // DEFAULT is the value Recorder checks to choose its WaveRecorder path
                        // instead of MediaRecorder.
                        recording = mRecorder.startRecording(MediaRecorder.OutputFormat.DEFAULT, ".wav", getBaseContext());
                        break;
                }
                if (recording) {
                    mRemainingTimeCalculator.setFile(mRecorder.mSampleFile.getAbsolutePath());
                }
            }
        }
        // A failed start drops any foreground state and stops the service unless a client is
        // bound.
        if (!recording) {
            stopForeground(true);
            if (!serviceInUse) {
                stopSelf(mServiceStartId);
            }
        }
    }

    /** prepareRecording runs on the starter's worker thread, which has no Looper for a toast. */
    private void showToast(final String text, final int duration) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CallService.this, text, duration).show();
            }
        });
    }

    /**
     * Attached only to the MediaRecorder backend in prepareMediaRecorder. On reaching the maximum
     * duration, it stops, saves and tears down in the same order as RecordStopper.
     */
    private MediaRecorder.OnInfoListener mRecorderListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                mRecorder.stop(getApplicationContext());

                // Save it
                saveRecording();

                status = null;
                stopForeground(true);

                if (!serviceInUse) {
                    stopSelf(mServiceStartId);
                }
            }
        }
    };

    /**
     * Called synchronously from Recorder, often on a worker thread. Clearing mBuilder on entering
     * RECORDING_STATE makes updateNotification build a fresh notification and call startForeground
     * for each new recording.
     */
    @Override
    public void onStateChanged(int state, int previousState) {
        if (state == Recorder.IDLE_STATE) {
            status = null;
            stopForeground(true);
        } else if (state == Recorder.RECORDING_STATE) { // Create a new service notification
            mBuilder = null;
            updateNotification();
        }
    }

    @Override
    public void onError(int error) {
        showErrorNotification();
    }


    /**
     * Runs the start sequence off the main thread so the sleep and recorder setup do not block the
     * service. Only the latest starter is kept in mRecordStarter, which the stop receiver checks.
     */
    private class RecordStarter extends AsyncTask<Void, Void, Void> {
        private String number;
        private boolean incoming;
        RecordStarter(String number, boolean incomingCall) {
            this.number = number;
            this.incoming = incomingCall;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Delays the start of recording by 900 ms. If cancel(true) interrupts this sleep,
                // prepareRecording is skipped, nothing is recorded and the service stops as after a
                // failed start.
                Thread.sleep(900);
                prepareRecording(number, incoming);
            } catch (InterruptedException e) {
                if (!serviceInUse)
                    stopSelf(mServiceStartId);
            }
            return null;
        }
    }

    /**
     * Retries stop up to four times with a one-second pause after each attempt, including a
     * successful one. If MediaRecorder.stop throws on the first attempt, the recorder is already
     * released, so the second attempt finds nothing to stop and returns true, and the recording is
     * still saved.
     */
    private class RecordStopper extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            boolean stopped = false;
            int iteration = 0;
            while (iteration < 4 && !stopped) {
                stopped = mRecorder.stop(getApplicationContext());
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Nothing can be done
                }
                iteration++;
            }
            // If every attempt fails, nothing is saved and the service keeps running.
            if (stopped) {
                // Save record
                saveRecording();

                status = null;
                stopForeground(true);

                if (!serviceInUse) {
                    stopSelf(mServiceStartId);
                }
            }
            return null;
        }
    }

    /**
     * While the starter is still running, a stop press cancels it instead of stopping; otherwise a
     * stopper runs only if the recorder is actually recording, so presses while idle do nothing.
     */
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (STOP_RECORDING.equals(action)) {
                if (mRecordStarter != null && mRecordStarter.getStatus() == AsyncTask.Status.RUNNING) {
                    mRecordStarter.cancel(true);
                } else {
                    if (mRecorder.state() == Recorder.RECORDING_STATE) {
                        RecordStopper stopper = new RecordStopper();
                        stopper.execute();
                    }
                }
            }
        }
    };

    /**
     * Each tick calls updateNotification, which posts the next tick only while recording.
     */
    private Runnable mUpdateTimer = new Runnable() {
        @Override
        public void run() {
            updateNotification();
        }
    };
}
