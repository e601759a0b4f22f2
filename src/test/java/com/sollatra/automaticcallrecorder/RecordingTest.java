/*
 * Robolectric tests of the recording path: phone-state and outgoing-call broadcasts go in, and out
 * come the CallService start request, the saved file and database row, and the notifications.
 * Setup grants permissions, accepts the policy and replaces each AudioRecord's input with a fixed
 * tone, so the WAV content and duration can be checked exactly. A call goes through answer, which
 * builds the requested service, then recordingNotification, which waits for the background
 * starter, then hangUpAndSave, which waits for stopSelf. The controller holds the running service
 * between those steps and is reset to null once destroyed, so the teardown does not destroy it
 * twice.
 */
package com.sollatra.automaticcallrecorder;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.sollatra.automaticcallrecorder.adapters.Call;
import com.sollatra.automaticcallrecorder.adapters.Number;
import com.sollatra.automaticcallrecorder.core.CallProvider;
import com.sollatra.automaticcallrecorder.recorder.CallService;
import com.sollatra.automaticcallrecorder.utils.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecordingTest extends Host {

    /**
     * At 44100 samples per second, 3 seconds is 132300 samples.
     */
    private static final int TONE_SECONDS = 3;
    private ServiceController<CallService> controller;

    @Before
    public void deviceReady() {
        grantPermissions();
        new Settings(app).setAcceptedPolicy();
        // Each call's microphone: a 1000-amplitude square wave for TONE_SECONDS, then silence that
        // waits.
        Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> microphones = new ConcurrentHashMap<>();
        // Each AudioRecord gets its own source through computeIfAbsent, so every call's recording
        // starts the tone from its first sample.
        ShadowAudioRecord.setSourceProvider(record -> microphones.computeIfAbsent(record, r -> new ShadowAudioRecord.AudioRecordSource() {
            // This counts the samples already handed out by this source.
            private long given;

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // After the tone, each read waits 5 ms and returns nothing, so the recording stays
                // silent until hang-up instead of looping without pause.
                if (given >= TONE_SECONDS * 44100L) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException ignored) {
                    }
                    return 0;
                }
                // A read never goes past the tone's end: with 131000 samples given and 4096 asked
                // for, it returns 1300.
                int count = (int) Math.min(sizeInShorts, TONE_SECONDS * 44100L - given);
                for (int i = 0; i < count; i++)
                    audioData[offsetInShorts + i] = (short) ((given + i) % 100 < 50 ? 1000 : -1000);
                given += count;
                return count;
            }
        }));
    }

    @After
    public void hangUp() {
        // The controller is null when the test already saved the call or no service was started.
        if (controller != null)
            controller.destroy();
    }

    private void broadcast(String action, String state, String number) {
        Intent intent = new Intent(action);
        if (state != null)
            intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null)
            intent.putExtra(state != null ? TelephonyManager.EXTRA_INCOMING_NUMBER : Intent.EXTRA_PHONE_NUMBER, number);
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    private static final String PHONE_STATE = "android.intent.action.PHONE_STATE";

    /** Rings or dials, and answers; returns the service Android started for it, if any. */
    private CallService answer(boolean incoming, String number) {
        if (incoming)
            broadcast(PHONE_STATE, TelephonyManager.EXTRA_STATE_RINGING, number);
        else
            broadcast("android.intent.action.NEW_OUTGOING_CALL", null, number);
        // Going off-hook after ringing or dialing is what should lead the app to ask for the
        // service.
        broadcast(PHONE_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        Intent started = shadowOf(app).getNextStartedService();
        // A null result means the app chose not to record this call.
        if (started == null)
            return null;
        // The requested intent must resolve to a service the package declares.
        assertNotNull(app.getPackageManager().resolveService(started, 0));
        // Robolectric does not run started services, so the service is built from the intent and
        // given its start command.
        controller = Robolectric.buildService(CallService.class, started).create().startCommand(0, 1);
        return controller.get();
    }

    /** Waits until the recording runs: its notification is up and its starter has finished. */
    private static Notification recordingNotification(CallService service) throws Exception {
        // The starter is read by reflection; FINISHED means its attempt to begin recording is
        // over.
        waitFor(() -> shadowOf(service).getLastForegroundNotification() != null
                && ((AsyncTask<?, ?, ?>) field(service, "mRecordStarter")).getStatus() == AsyncTask.Status.FINISHED);
        return shadowOf(service).getLastForegroundNotification();
    }

    /** A whole call, from the first broadcast to the saved recording. */
    private Call recordCall(boolean incoming, String number) throws Exception {
        recordingNotification(answer(incoming, number));
        return hangUpAndSave();
    }

    /** Hangs up and waits until the service, having saved the recording, stops itself. */
    private Call hangUpAndSave() throws Exception {
        broadcast(PHONE_STATE, TelephonyManager.EXTRA_STATE_IDLE, null);
        waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        controller = null;
        // Index 0 is the newest recording: in the two-call test this returns the outgoing second
        // call.
        return CallProvider.getInstance(app).getFromDatabase().get(0);
    }

    private void setFormat(int format) {
        // commit writes the preference synchronously, so the next service reads the new format.
        new Settings(app).getEditor().putInt(Settings.FORMAT_PREF, format).commit();
    }

    @Test
    public void incomingCallIsRecordedNamedStoredAndNotified() throws Exception {
        CallService service = answer(true, "5551234");
        Notification ongoing = recordingNotification(service);
        assertEquals("Stop", ongoing.actions[0].title.toString());

        Call call = hangUpAndSave();
        File file = new File(call.getRecordingPath());
        assertTrue(file.exists());
        // With the default format the name follows this pattern; the outgoing call in the next
        // test starts with c2 instead of c1.
        assertTrue(file.getName(), file.getName().matches("c15551234b\\d{14}b\\d{4}\\.m4a"));
        assertEquals(new File(android.os.Environment.getExternalStorageDirectory(), "CallRecorder"), file.getParentFile());
        assertTrue(call.isIncomingCall());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification completed = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.record_completed), shadowOf(completed).getContentText().toString());

        // Its tap opens the player on the recording, behind the PIN.
        new Settings(app).setPassword("2468");
        bindAudioService();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class,
                shadowOf(completed.contentIntent).getSavedIntent()).setup().get();
        assertEquals("5551234", ((TextView) player.findViewById(R.id.number)).getText().toString());
        // The number is already shown behind the request for LockScreenActivity, and a cancel
        // closes the player.
        ShadowActivity.IntentForResult lock = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(LockScreenActivity.class.getName(), lock.intent.getComponent().getClassName());
        shadowOf(player).receiveResult(lock.intent, Activity.RESULT_CANCELED, null);
        assertTrue(player.isFinishing());
    }

    @Test
    public void aSecondCallIsSavedAsItselfAndTheFirstNoticeStillOpensItsOwn() throws Exception {
        Call first = recordCall(true, "5551234");
        Call call = recordCall(false, "5559876");
        assertTrue(new File(call.getRecordingPath()).getName().startsWith("c25559876b"));
        assertTrue(!call.isIncomingCall());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the notice whose title is the first call's number is sent, proving that each notice
        // keeps its own path.
        for (Notification notice : shadowOf(manager).getAllNotifications())
            if ("5551234".equals(String.valueOf(shadowOf(notice).getContentTitle())))
                notice.contentIntent.send();
        assertEquals(first.getRecordingPath(), shadowOf(app).getNextStartedActivity().getStringExtra("_CALL_PATH"));
    }

    @Test
    public void eachFormatGivesItsExtension() throws Exception {
        String[] extensions = {".3gp", ".amr", ".ogg", ".m4a", ".wav"};
        // Formats 1 to 5 map in order onto the extensions, read at index format - 1.
        for (int format = 1; format <= 5; format++) {
            setFormat(format);
            Call call = recordCall(true, "555000" + format);
            assertTrue(call.getRecordingPath(), call.getRecordingPath().endsWith(extensions[format - 1]));
        }
    }

    @Test
    public void wavRecordingIsAValidWaveBoostedAndWithItsEffects() throws Exception {
        setFormat(5);
        // The first argument is the 6 dB boost that the last assertion measures.
        new Settings(app).saveEffects(6, true, false, false);
        // Registering an AGC descriptor makes the effect available, so the recorder can attach it.
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_AGC.toString(),
                "aa8130e0-66fc-11e0-bad0-0002a5d5c51b", AudioEffect.EFFECT_PRE_PROCESSING, "AGC", "test"));

        CallService service = answer(true, "5551234");
        recordingNotification(service);
        // The effects list is reached by reflection through the recorder and its WAV recorder.
        List<AudioEffect> effects = field(field(field(service, "mRecorder"), "mWaveRecorder"), "mEffects");
        assertEquals(1, effects.size());
        assertTrue(effects.get(0) instanceof AutomaticGainControl);
        assertTrue(effects.get(0).getEnabled());
        Call call = hangUpAndSave();

        File file = new File(call.getRecordingPath());
        assertTrue(file.getName(), file.getName().endsWith("b0003.wav"));
        // The saved duration matches the 3-second tone: 3000 ms.
        assertEquals(TONE_SECONDS * 1000, call.getCallDuration());
        try (RandomAccessFile wav = new RandomAccessFile(file, "r")) {
            byte[] tag = new byte[4];
            wav.readFully(tag);
            assertEquals("RIFF", new String(tag));
            // The header is little-endian, so reverseBytes is needed; the RIFF size is the file
            // length minus the 8-byte tag and size.
            assertEquals(file.length() - 8, Integer.reverseBytes(wav.readInt()));
            wav.seek(24);
            // Offset 24 holds the sample rate.
            assertEquals(44100, Integer.reverseBytes(wav.readInt()));
            wav.seek(40);
            // Offset 40 holds the data size: 3 × 44100 samples × 2 bytes = 264600, and the rest of
            // the file is the 44-byte header.
            assertEquals(TONE_SECONDS * 44100 * 2, Integer.reverseBytes(wav.readInt()));
            assertEquals(file.length() - 44, TONE_SECONDS * 44100 * 2);
            // 6 dB of gain boost roughly doubles the samples.
            assertEquals(1995, Short.reverseBytes(wav.readShort()));
        }
    }

    @Test
    public void wavRecorderFallsBackToAWorkingSourceAndRemembersIt() throws Exception {
        setFormat(5);
        // Source 99 cannot record, so the recorder must fall back and store the source that
        // worked.
        new Settings(app).setDetectedSource(99);
        recordCall(true, "5551234");
        assertEquals(android.media.MediaRecorder.AudioSource.VOICE_COMMUNICATION, new Settings(app).getDetectedSource());
    }

    @Test
    public void notificationStopEndsTheRecording() throws Exception {
        CallService service = answer(true, "5551234");
        // Action 0 of the ongoing notification is Stop; sending it must end the call's recording
        // and save one row.
        recordingNotification(service).actions[0].actionIntent.send();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(1, CallProvider.getInstance(app).getFromDatabase().size());
    }

    @Test
    public void withDriveOnEachRecordingIsUploadedIntoItsGroupFolder() throws Exception {
        File store = new File(app.getFilesDir(), "drive");
        setFormat(5);
        // The drive store is missing before Drive is enabled, and this call is never uploaded
        // later.
        Call offline = recordCall(true, "5550000");
        assertFalse(store.exists());

        new Settings(app).setDriveEnabled(true);
        Call first = recordCall(true, "5551234");
        Call second = recordCall(false, "5559876");

        // Both calls are expected in the first call's group folder under Recordings.
        File group = new File(store, "Recordings/" + first.getGroupName());
        for (Call call : new Call[]{first, second}) {
            File local = new File(call.getRecordingPath());
            File uploaded = new File(group, local.getName());
            // The test waits until each upload is as large as its local file before comparing
            // bytes.
            waitFor(() -> uploaded.length() == local.length());
            assertTrue(local.getName().endsWith("b0003.wav"));
            assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(uploaded.toPath()));
        }
        // The store and its Recordings folder each hold one entry, so nothing was created
        // elsewhere.
        assertEquals(1, store.list().length);
        assertEquals(1, new File(store, "Recordings").list().length);
        assertFalse(new File(group, new File(offline.getRecordingPath()).getName()).exists());
    }

    @Test
    public void aPermissionWithdrawnBeforeTheStartIsToldAndTheServiceStops() throws Exception {
        CallService service = answer(true, "5551234");
        // The permission is withdrawn after the service is built, but before the recording begins.
        shadowOf(app).denyPermissions(android.Manifest.permission.RECORD_AUDIO);
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No permission to start recording."));
    }

    @Test
    public void unusableSourceShowsTheErrorNotification() throws Exception {
        setFormat(5);
        // With WAV and source 99, the start fails and an error notification with id 0 is expected.
        new Settings(app).getEditor().putInt(Settings.AUDIO_SOURCE, 99).commit();
        answer(true, "5551234");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(manager).getNotification(0) != null);
        assertEquals(R.drawable.ic_error, shadowOf(manager).getNotification(0).getSmallIcon().getResId());
    }

    @Test
    public void listsCallOptionCallerFilterAndMasterSwitchDecideWhatIsRecorded() throws Exception {
        FakeContacts.install(new String[]{"7", "Anna", "5550007"});
        CallProvider provider = CallProvider.getInstance(app);
        // One number is put on the never-recorded list and one on the always list; the first is
        // stored formatted and must still match the bare "+15550101".
        provider.insertNumber(Collections.singletonList(new Number("+1 555 0101", null)), false);
        provider.insertNumber(Collections.singletonList(new Number("5552222", null)), true);
        Settings settings = new Settings(app);

        assertNull(answer(true, "+15550101"));                    // never recorded
        // Each idle broadcast ends the previous call so the next one starts fresh.
        broadcast(PHONE_STATE, TelephonyManager.EXTRA_STATE_IDLE, null);

        settings.getEditor().putInt(Settings.CALL_OPTION, 1).putInt(Settings.CALLER_FILTER, 1).commit();
        assertNotNull(answer(true, "5552222"));                   // always recorded
        // Where a service was started, it is destroyed and cleared before the next call.
        controller.destroy();
        controller = null;
        broadcast(PHONE_STATE, TelephonyManager.EXTRA_STATE_IDLE, null);
        assertNull(answer(true, "5550007"));                      // outgoing only
        broadcast(PHONE_STATE, TelephonyManager.EXTRA_STATE_IDLE, null);
        assertNull(answer(false, "5553333"));                     // contacts only
        broadcast(PHONE_STATE, TelephonyManager.EXTRA_STATE_IDLE, null);
        // The contact's outgoing call passes both the outgoing-only option and the contacts-only
        // filter.
        assertNotNull(answer(false, "5550007"));
        controller.destroy();
        controller = null;
        broadcast(PHONE_STATE, TelephonyManager.EXTRA_STATE_IDLE, null);

        settings.getEditor().putInt(Settings.CALL_OPTION, 2).putInt(Settings.CALLER_FILTER, 2).commit();
        assertNull(answer(true, "5550007"));                      // non-contacts only
        broadcast(PHONE_STATE, TelephonyManager.EXTRA_STATE_IDLE, null);

        settings.getEditor().putInt(Settings.CALLER_FILTER, 0).commit();
        // With the filter cleared, turning the master switch off alone stops recording.
        settings.setEnabled(false);
        assertNull(answer(true, "5553333"));                      // recording off
    }
}
