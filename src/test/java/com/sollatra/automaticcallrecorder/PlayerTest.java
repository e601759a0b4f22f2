/*
 * Robolectric tests that drive PlayerActivity against the AudioService returned by
 * bindAudioService, with media-session calls routed through the SessionRouter shadows so that the
 * activity's MediaControllerCompat reaches the service's own session. Each test starts from one
 * stored call whose file the shadow media player reports as 60000 ms long. Helpers open the player
 * from the main list or from a notice intent. They advance the main looper so posted playback and
 * UI work runs, and they press media-notification actions by sending their PendingIntents and
 * replaying the resulting service starts into the service. The tests then check playback state,
 * position, seek bar, timer, PIN gating, bookmarks and the service's release of its MediaPlayer.
 */
package com.sollatra.automaticcallrecorder;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sollatra.automaticcallrecorder.adapters.Call;
import com.sollatra.automaticcallrecorder.core.BookmarkProvider;
import com.sollatra.automaticcallrecorder.core.CallProvider;
import com.sollatra.automaticcallrecorder.recorder.AudioService;
import com.sollatra.automaticcallrecorder.utils.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The three SessionRouter shadows carry controller and transport calls to whichever session
 * SessionRouter.routeTo last received, which the setup sets to the service's session.
 */
@Config(shadows = {SessionRouter.ShadowTransportControls.class, SessionRouter.ShadowRoutedController.class,
        SessionRouter.ShadowRoutedSession.class})
public class PlayerTest extends Host {

    // Kept so that the teardown can destroy the same service instance that the tests inspect.
    private ServiceController<AudioService> audioService;
    private Call call;

    @Before
    public void deviceWithARecording() throws Exception {
        // Its recording path is the key for the shadow media info, the notice intents and the
        // favourite lookup.
        call = addCall("5551234", System.currentTimeMillis(), true, false);
        // The device's media player knows the file: a minute long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(call.getRecordingPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        audioService = bindAudioService();
        // This must follow the binding, because it reads the private session field from the
        // created service by reflection.
        SessionRouter.routeTo(field(audioService.get(), "mMediaSessionCompat"));
    }

    @After
    public void stopService() {
        // A test that destroys the service itself calls destroy again here.
        audioService.destroy();
    }

    /** A tap on the recording in the list, and the player it opens. */
    private ActivityController<PlayerActivity> openPlayer() {
        MainActivity main = startMain();
        // Advancing 100 ms lets the list fill before a view holder is looked up.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerview);
        // The recording's row is looked up at adapter position 1; a click on its layout asks the
        // main activity to start the player for a result.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.main_layout).performClick();
        ShadowLooper.idleMainLooper();
        // Robolectric only records the start, so the player is built from the recorded intent and
        // set up through create, start and resume.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return player;
    }

    /** A tap on a recording's "completed" notice, which opens the player behind the PIN if one is set. */
    private PlayerActivity openFromNotice(Call recording) {
        Intent intent = new Intent(app, PlayerActivity.class).setAction(PlayerActivity.REQUEST_RETRIEVE_CALL)
                .putExtra(PlayerActivity.CALL_PATH, recording.getRecordingPath()).putExtra(PlayerActivity.NOT_AUTHORIZED, true);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return player;
    }

    private static void answerLockScreen(PlayerActivity player, int result) {
        // The lock screen is the player's next activity started for a result; feeding back the
        // result stands for the user's answer.
        shadowOf(player).receiveResult(shadowOf(player).getNextStartedActivityForResult().intent, result, null);
        ShadowLooper.idleMainLooper();
    }

    private void idle(int millis) {
        // Moving the looper clock runs the runnables posted within that span, such as the player's
        // progress updates.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private void tap(PlayerActivity player, int id) {
        player.findViewById(id).performClick();
        // Idling zero milliseconds runs what the click posted without moving time on.
        idle(0);
    }

    private PlaybackStateCompat state(PlayerActivity player) {
        // The state comes from the service's session as seen through the activity's controller.
        return MediaControllerCompat.getMediaController(player).getPlaybackState();
    }

    private Notification mediaNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The media notification is looked up by the id the service posts it under.
        return shadowOf(manager).getNotification(2001);
    }

    /** A tap on the media notification's action, delivered as Android delivers it. */
    private void pressNotification(int action) throws Exception {
        // Action 0 toggles play and pause, and action 1 stops, as the notification test shows.
        mediaNotification().actions[action].actionIntent.send();
        idle(0);
        // A service start made by a PendingIntent is only queued in Robolectric, so each queued
        // intent is fed to onStartCommand in order until the queue is empty.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
            audioService.withIntent(started).startCommand(0, 1);
        // Idling a second lets the new state reach the controller before the caller asserts.
        idle(1000);
    }

    @Test
    public void playerPlaysPausesSkipsAndFavouritesThroughTheAudioService() throws Exception {
        PlayerActivity player = openPlayer().get();
        SeekBar seekBar = (SeekBar) player.findViewById(R.id.progressBar1);
        TextView timer = (TextView) player.findViewById(R.id.current);
        assertEquals("5551234", ((TextView) player.findViewById(R.id.number)).getText().toString());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(player).getState());
        // A 60000 ms file on a 2000-step bar gives 30 ms per step.
        assertEquals(2000, seekBar.getMax());

        // After 3100 ms the timer reads 00:03, and the progress is at least 3000 / 30 = 100 steps.
        idle(3100);
        assertEquals("00:03", timer.getText().toString());
        assertTrue(seekBar.getProgress() >= 100);

        tap(player, R.id.action_button);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state(player).getState());
        tap(player, R.id.action_button);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(player).getState());

        tap(player, R.id.back_5);
        // Going back 5 s from about 3 s stops at 0 and does not become negative.
        assertEquals(0, state(player).getPosition());
        tap(player, R.id.skip_5);
        assertEquals(5000, state(player).getPosition());
        // Step 1990 is 59700 ms; a 5 s skip would reach 64700 ms, so it is held at the end, step
        // 2000, which the timer shows as 01:00.
        seekBar.setProgress(1990);
        tap(player, R.id.skip_5);
        assertEquals(2000, seekBar.getProgress());
        assertEquals("01:00", timer.getText().toString());

        tap(player, R.id.player_favourite_btn);
        // The favourite flag is read back through CallProvider, not from the view, so it must have
        // been stored.
        assertTrue(CallProvider.getInstance(app).findCall(call.getRecordingPath()).isFavouriteCall());
    }

    @Test
    public void mediaNotificationPausesResumesAndStopsAndATapPlaysAgain() throws Exception {
        PlayerActivity player = openPlayer().get();
        pressNotification(0);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state(player).getState());
        pressNotification(0);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(player).getState());
        pressNotification(1);
        // A stop leaves no session state and makes the service stop itself.
        assertEquals(PlaybackStateCompat.STATE_NONE, state(player).getState());
        assertTrue(shadowOf(audioService.get()).isStoppedBySelf());

        // After a stop, the play button must start the file again, and the service's MediaPlayer
        // is read by reflection to prove that it really started.
        tap(player, R.id.action_button);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(player).getState());
        MediaPlayer mediaPlayer = field(audioService.get(), "mMediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mediaPlayer).getState());
    }

    @Test
    public void behindThePinNothingPlaysUntilUnlocked() throws Exception {
        new Settings(app).setPassword("2468");
        PlayerActivity cancelled = openFromNotice(call);
        answerLockScreen(cancelled, Activity.RESULT_CANCELED);
        assertTrue(cancelled.isFinishing());
        // This is the same MediaPlayer instance for both opens, so IDLE shows that neither the
        // cancelled open nor the pending one began playback.
        MediaPlayer mediaPlayer = field(audioService.get(), "mMediaPlayer");
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(mediaPlayer).getState());

        PlayerActivity player = openFromNotice(call);
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(mediaPlayer).getState());
        answerLockScreen(player, Activity.RESULT_OK);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(player).getState());
    }

    @Test
    public void aNoticeForAnotherRecordingPlaysItInsteadOfTheOneStillPlaying() throws Exception {
        // The first recording is left playing before the second is stored with its own 30000 ms
        // media info.
        openPlayer();
        Call second = addCall("5559876", System.currentTimeMillis() + 60000, false, false);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(second.getRecordingPath()), new ShadowMediaPlayer.MediaInfo(30000, 0));

        // No password is set, so the notice opens straight into playback.
        PlayerActivity player = openFromNotice(second);

        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(player).getState());
        // The session title is the recording's file name, so a match proves the second file
        // replaced the first.
        assertEquals(new java.io.File(second.getRecordingPath()).getName(),
                MediaControllerCompat.getMediaController(player).getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
    }

    @Test
    public void unpluggingAndFocusChangesKeepTheSessionTrueAndTheServiceReleasesItsPlayer() throws Exception {
        PlayerActivity player = openPlayer().get();
        AudioService service = audioService.get();
        MediaPlayer mediaPlayer = field(service, "mMediaPlayer");

        // Unplugged headphones pause, and the notification's play/pause resumes.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state(player).getState());
        pressNotification(0);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(player).getState());

        // Another app takes the focus for a while: what the user paused stays paused, what played
        // plays again.
        tap(player, R.id.action_button);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle(0);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(0);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(mediaPlayer).getState());
        // Once it is playing again, the transient loss pauses it and the gain resumes it, both in
        // the session and in the MediaPlayer.
        tap(player, R.id.action_button);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle(0);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state(player).getState());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(0);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(player).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mediaPlayer).getState());

        // The service goes, while playing, and takes its player with it.
        audioService.destroy();
        // END shows that the service released its MediaPlayer on destroy.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
    }

    @Test
    public void aPlayerReopenedFromTheMediaNotificationCanBeLeft() throws Exception {
        // The first player is paused, not closed, when the notification's content intent opens a
        // second one.
        ActivityController<PlayerActivity> first = openPlayer().pause();
        mediaNotification().contentIntent.send();
        ActivityController<PlayerActivity> second = Robolectric.buildActivity(PlayerActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        // The test has no assertions; it passes if both players get through their lifecycles
        // without throwing.
        first.stop().destroy();
        second.pause().stop().destroy();
    }

    private void addBookmarkAt(PlayerActivity player, int progress, String name) {
        ((SeekBar) player.findViewById(R.id.progressBar1)).setProgress(progress);
        tap(player, R.id.bookmark_add_btn);
        MaterialDialog dialog = latestDialog();
        dialog.getInputEditText().setText(name);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    private ListView openBookmarks(PlayerActivity player) {
        tap(player, R.id.bookmarks_btn);
        // The bookmark sheet is taken to be the activity's only fragment.
        BookmarkDialogFragment sheet = (BookmarkDialogFragment) player.getSupportFragmentManager().getFragments().get(0);
        return (ListView) sheet.getView().findViewById(R.id.listview);
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Each row reads as its name, a space and its mm:ss time, for example "Intro 00:15".
            rows.add(((TextView) row.findViewById(R.id.tittle)).getText() + " " + ((TextView) row.findViewById(R.id.current)).getText());
        }
        return rows;
    }

    private static void menu(ListView list, int row, int action) {
        list.getAdapter().getView(row, null, list).findViewById(R.id.menu_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is invoked directly with the item at the given index: 0 renames and
        // 1 deletes, as the bookmark test uses them.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(action));
    }

    @Test
    public void bookmarksAreAddedListedInTimeOrderJumpedToRenamedAndDeleted() throws Exception {
        ActivityController<PlayerActivity> controller = openPlayer();
        PlayerActivity player = controller.get();
        // Step 1000 is 30000 ms (00:30) and step 500 is 15000 ms (00:15); they are added in
        // reverse time order to show the list sorts them.
        addBookmarkAt(player, 1000, "Decision");
        addBookmarkAt(player, 500, "Intro");
        // The test waits until the database holds both bookmarks rather than assuming each save
        // finished at once.
        waitFor(() -> new BookmarkProvider(app).loadFromDatabase(call.getRecordingPath()).size() == 2);

        ListView list = openBookmarks(player);
        assertEquals(Arrays.asList("Intro 00:15", "Decision 00:30"), rows(list));
        // A click on the second row (30000 ms) seeks both the session and the timer there.
        list.getAdapter().getView(1, null, list).performClick();
        idle(0);
        assertEquals(30000, state(player).getPosition());
        assertEquals("00:30", ((TextView) player.findViewById(R.id.current)).getText().toString());

        // The sheet is opened again before the rename and delete are run on its rows.
        list = openBookmarks(player);
        menu(list, 1, 0);
        MaterialDialog rename = latestDialog();
        rename.getInputEditText().setText("Final decision");
        rename.getActionButton(DialogAction.POSITIVE).performClick();
        // Row 0, "Intro", is deleted, leaving only the renamed bookmark.
        menu(list, 0, 1);
        assertEquals(Collections.singletonList("Final decision 00:30"), rows(list));

        controller.pause().stop().destroy();
        // The rebuilt activity uses the same intent, so the bookmark it shows must come from the
        // database.
        PlayerActivity reopened = Robolectric.buildActivity(PlayerActivity.class, player.getIntent()).setup().get();
        waitFor(() -> rows(openBookmarks(reopened)).equals(Collections.singletonList("Final decision 00:30")));
    }

    @Test
    public void aPathInNoRecordingShowsTheOpenErrorAndCloses() {
        Intent intent = new Intent(app, PlayerActivity.class).setAction(PlayerActivity.REQUEST_RETRIEVE_CALL)
                .putExtra(PlayerActivity.CALL_PATH, "/sdcard/CallRecorder/missing.m4a");
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.open_error), ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());
    }
}
