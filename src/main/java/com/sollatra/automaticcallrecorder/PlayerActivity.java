/*
 * Plays one recorded call through a media session hosted by AudioService, shows its position on a
 * seek bar and timer, and manages the call's favourite flag and bookmarks. onCreate picks the call
 * either from a parcelable extra or by looking up a recording path, optionally behind a lock
 * screen; onStart then connects a MediaBrowserCompat, and onConnected builds the controller and
 * starts or restarts playback. Session state changes pass through handleState into mCurrentState,
 * which decides what the action button, pause, resume and the 33 ms refresh loop do. Seek bar
 * progress counts 30 ms steps, so every conversion between progress and milliseconds multiplies or
 * divides by 30. The selected call sits in a static field, and bookmarks are loaded and inserted
 * by a background task.
 */
package com.sollatra.automaticcallrecorder;

import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sollatra.automaticcallrecorder.adapters.Bookmark;
import com.sollatra.automaticcallrecorder.adapters.Call;
import com.sollatra.automaticcallrecorder.core.BookmarkProvider;
import com.sollatra.automaticcallrecorder.core.CallProvider;
import com.sollatra.automaticcallrecorder.recorder.AudioService;
import com.sollatra.automaticcallrecorder.utils.Settings;
import com.sollatra.automaticcallrecorder.views.CircularImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PlayerActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener{

    /**
     * Extra key for a parcelable Call; it is read only when the intent action is not
     * REQUEST_RETRIEVE_CALL.
     */
    public final static String CALL_ITEM = "_PARCELABLE_CALL_ITEM";
    /**
     * Extra key for the recording path used to look the call up when the action is
     * REQUEST_RETRIEVE_CALL.
     */
    public final static String CALL_PATH = "_CALL_PATH";
    /**
     * Boolean extra that, together with REQUEST_RETRIEVE_CALL and a stored password, makes
     * onCreate show the lock screen first.
     */
    public final static String NOT_AUTHORIZED = "_NOT_AUTHORIZED";
    public final static String REQUEST_RETRIEVE_CALL = "_REQUEST_RETRIEVE_CALL_ITEM";

    private final static int LOCK_SCREEN_RESULT = 1001; // request code passed to Lock screen activity

    private MediaBrowserCompat mMediaBrowserCompat;
    private MediaControllerCompat mMediaControllerCompat;

    /*player related field*/
    private static final int STATE_PAUSED = 2;
    private static final int STATE_PLAYING = 1;
    private static final int STATE_ERROR = 3;
    private static final int STATE_STOPPED = 0;
    /**
     * Local view of the session state that drives the action button, pause, resume and timer
     * rescheduling. It starts at 0, which is STATE_STOPPED, so the first onConnected issues
     * playFromUri.
     */
    private int mCurrentState;

    private TextView mTimerText;
    /**
     * Progress counts 30 ms steps: setDuration sets the max to duration / 30, so a 90,000 ms
     * recording gives max 3000, and progress 100 means 3000 ms.
     */
    private SeekBar mProgressBar;
    private ImageView mActionButton;
    private BottomSheetBehavior mBottomSheetBehavior;
    /**
     * Holds the last bookmark sheet shown so onBookmarkClose can dismiss it; it stays null until
     * the first bookmark click.
     */
    private BottomSheetDialogFragment bottomSheetDialogFragment;

    private BookmarkProvider mBookmarkProvider;
    /**
     * Set in onCreate when the chosen call's recording differs from the one the static field held
     * before; onConnected then reloads playback with the new file if the player was not stopped,
     * and clears the flag.
     */
    private boolean requestRefresh = false;
    /** True while the lock screen is up; the session is connected only once it is unlocked. */
    private boolean mLocked = false;

    /**
     * Main-thread handler for mUpdateTimer, which reposts itself through updateUI every 33 ms
     * while playing; it is removed in onStop and while the seek bar is dragged.
     */
    private final Handler mHandler = new Handler();
    private Runnable mUpdateTimer = new Runnable() {

        public void run() {
            updateUI();
        }
    };


    /*used to hold bookmarks*/
    private ArrayList<Bookmark> bookmarks = null;

    //shared by all player instances
    private static Call call;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        // Hardware volume keys adjust the music stream, the one playback goes through.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        getSupportActionBar().setTitle(R.string.now_playing);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The bookmark sheet starts fully hidden, with zero peek height.
        mBottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet));
        mBottomSheetBehavior.setHideable(true);
        mBottomSheetBehavior.setPeekHeight(0);
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        mBookmarkProvider = BookmarkProvider.getInstance(this);

        // Captured before call is replaced so a change of recording can be detected below; it is
        // an empty string when no earlier call exists.
        String lastRecording = (call != null ? call.getRecordingPath() : "");
        //receive call item
        if(getIntent().getAction() == null || !getIntent().getAction().equals(REQUEST_RETRIEVE_CALL)) {
            call = getIntent().getParcelableExtra(CALL_ITEM);
        } else {
            // The call is looked up right away even when locked, but nothing is played until the
            // lock screen returns; a cancelled one closes the activity in onActivityResult. With no
            // password set, no lock screen is shown.
            if(getIntent().getBooleanExtra(NOT_AUTHORIZED, false)) {
                String password = new Settings(this).getPassword();
                if(password != null) {
                    /*start lock screen activity*/
                    Intent intent = new Intent(this, LockScreenActivity.class);
                    intent.putExtra(LockScreenActivity.PASSWORD, password); // lock password
                    startActivityForResult(intent, LOCK_SCREEN_RESULT);
                    mLocked = true;
                }
            }
            // Looks the path up through CallProvider.findCall; a null result is handled just below
            // by closing the activity.
            call = retrieveCall(getIntent().getStringExtra(CALL_PATH));
        }
        // Example: previous path a.amr, new path b.amr gives true; the same path gives false; a
        // null call gives false.
        requestRefresh = call != null && !call.getRecordingPath().equals(lastRecording);

        if (call == null) {
            Toast.makeText(getApplicationContext(),R.string.open_error,Toast.LENGTH_SHORT).show();
            // Without a call nothing else can be shown, so the activity closes before the seek
            // bar, action button and bookmark loader are set up.
            finish();

            return;
        } else { //update player's interface
            if(call.getPhoto() != null)
                ((CircularImageView) findViewById(R.id.photo)).setImageURI(call.getPhoto());
            ((TextView) findViewById(R.id.number)).setText(call.getDisplayName());
            ((ImageView) findViewById(R.id.type_img)).setImageResource(call.isIncomingCall() ? R.drawable.incoming : R.drawable.outcoming);
            ((ImageView) findViewById(R.id.player_favourite_btn)).setImageResource(call.isFavouriteCall() ? R.drawable.heart : R.drawable.heart_outline);
            ((TextView) findViewById(R.id.subtittle)).setText(SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.LONG,SimpleDateFormat.SHORT, Locale.getDefault()).format(new Date(call.getCallDate())));
        }

        mProgressBar = (SeekBar)findViewById(R.id.progressBar1);
        mProgressBar.setOnSeekBarChangeListener(this);
        mTimerText = (TextView)findViewById(R.id.current);

        mActionButton = (ImageView) findViewById(R.id.action_button);

        // Uses the no-argument loader, which always reads the bookmarks of the current recording
        // path.
        new BookmarkLoader().execute(); //start loading bookmarks
    }


    @Override
    public void onStart(){
        super.onStart();

        /*connect to the audio service*/
        mMediaBrowserCompat = new MediaBrowserCompat(this, new ComponentName(this,
                AudioService.class), mMediaBrowserCompatConnectionCallback, null);

        // The browser object is recreated on every start, but connect is skipped here while the
        // lock screen is pending.
        if(!mLocked)
            mMediaBrowserCompat.connect();
    }

    @Override
    public void onStop(){
        super.onStop();
        // Stops the refresh loop so no UI updates are scheduled while the activity is not visible.
        mHandler.removeCallbacks(mUpdateTimer);
        // A paused recording is stopped when the activity leaves view, so on the next connection
        // the session reports stopped and playback starts from the file again; a playing one is
        // not stopped here.
        if(mCurrentState == STATE_PAUSED)
            MediaControllerCompat.getMediaController(PlayerActivity.this).getTransportControls().stop();
        // onConnected registers the callback again on the next start.
        if(mMediaControllerCompat != null)
            mMediaControllerCompat.unregisterCallback(mMediaControllerCompatCallback);
        mMediaBrowserCompat.disconnect();
    }

    @Override
    public void onDestroy(){
        // Pairs with BookmarkProvider.getInstance called in onCreate.
        BookmarkProvider.destroy();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Leaving the lock screen without unlocking closes the player; unlocking connects it.
        if (requestCode == LOCK_SCREEN_RESULT && resultCode == RESULT_CANCELED)
            finish();
        else if (requestCode == LOCK_SCREEN_RESULT && resultCode == RESULT_OK) {
            mLocked = false;
            mMediaBrowserCompat.connect();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // action bar buttons
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow in the action bar behaves like the back button.
                super.onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /*close bookmark dialog when close button is pressed*/
    public void onBookmarkClose(View view){
        if(bottomSheetDialogFragment != null)
            bottomSheetDialogFragment.dismiss();
    }

    /*handle bookmark click*/
    public void onBookmarkClick(View view){

        // Playback is paused while the sheet is open; nothing here resumes it.
        pause();
        bottomSheetDialogFragment = new BookmarkDialogFragment();
        Bundle args = new Bundle();
        // The bookmark list may still be null if the loader started in onCreate has not finished.
        args.putParcelableArrayList("_PARCELABLE_BOOKMARKS_DATASET", bookmarks);
        args.putString("_RECORDING_PATH",call.getRecordingPath());
        bottomSheetDialogFragment.setArguments(args);
        bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
    }


    /*seek to selected bookmark*/
    public void seekToBookmark(Bookmark bookmark){

        // Bookmark times are in milliseconds: 75,000 ms gives progress 2500 and the text "01:15".
        long secondi = bookmark.getTime() / 1000;
        MediaControllerCompat.getMediaController(this).getTransportControls().seekTo(bookmark.getTime());
        mProgressBar.setProgress((int) bookmark.getTime() / 30);

        String value = String.format("%02d:%02d", secondi / 60, secondi % 60);
        mTimerText.setText(value);
    }

    /*handle bookmark adding*/
    private void addBookmark(){

        pause();
        // The position is captured in milliseconds before the dialog opens, e.g. progress 2500
        // gives 75,000 ms, so the bookmark marks where playback was paused.
        final long time = mProgressBar.getProgress() * 30L;
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(getString(R.string.add_bookmark))
                .widgetColor(ContextCompat.getColor(this, R.color.colorAccent))
                .inputRange(3, 50, ContextCompat.getColor(this, R.color.colorPrimary))
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(null, "", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        // The inserting loader reads the stored list first only when it has not
                        // been loaded yet, then appends and stores the new bookmark.
                        new BookmarkLoader(input.toString(), time).execute(); // insert the new bookmark
                        // Playback resumes only after input is confirmed; cancelling the dialog
                        // leaves it paused.
                        resume(); // resume reproduction
                    }
                })
        .negativeText(getString(android.R.string.cancel))
        .show();
    }

    /*manage buttons click*/
    public void onAction(View view) {

        if(call == null) {
            showMessageOnUI(getString(R.string.open_error));
            return;
        }

        /*check for session connection*/
        if(MediaControllerCompat.getMediaController(this) == null){
            if(!mMediaBrowserCompat.isConnected()){
                return;
            } else
                initMediaController();
        }

        switch(view.getId()) {
            case R.id.back_5:
                skip(-5);
                break;

            case R.id.bookmark_add_btn:
                addBookmark();
                break;

            case R.id.skip_5:
                skip(5);
                break;

            case R.id.action_button:

                PlaybackStateCompat stateCompat = MediaControllerCompat.getMediaController(this).getPlaybackState();

                // Toggles by local state: PLAYING pauses, sending pause only if the session really
                // reports playing; PAUSED resumes; any other state starts the recording from its
                // file.
                if(mCurrentState == STATE_PLAYING){

                    if (stateCompat != null && stateCompat.getState() == PlaybackStateCompat.STATE_PLAYING)
                        MediaControllerCompat.getMediaController(this).getTransportControls().pause();

                    mActionButton.setImageResource(R.drawable.play);
                    mCurrentState = STATE_PAUSED;
                } else if(mCurrentState == STATE_PAUSED){

                    MediaControllerCompat.getMediaController(PlayerActivity.this).getTransportControls().play();
                    mCurrentState = STATE_PLAYING;
                    mActionButton.setImageResource(R.drawable.pause);
                } else {

                    MediaControllerCompat.getMediaController(PlayerActivity.this).getTransportControls().playFromUri(Uri.fromFile(new File(call.getRecordingPath())), null);
                    mCurrentState = STATE_PLAYING;
                    mActionButton.setImageResource(R.drawable.pause);
                }

                break;

            case R.id.player_favourite_btn:
                // Toggles the flag, updates the heart icon and then persists the new value.
                call.setFavourite(!call.isFavouriteCall());
                ((ImageView) findViewById(R.id.player_favourite_btn)).setImageResource(call.isFavouriteCall() ? R.drawable.heart : R.drawable.heart_outline);

                // updateCallFavourite takes a list, so the single call is wrapped in a one-element
                // list.
                List<Call> calls = new ArrayList<>();
                calls.add(call);

                CallProvider.getInstance(getApplicationContext()).updateCallFavourite(calls,call.isFavouriteCall());
                break;
        }
    }

    /*#####*/
    /*SEEK BAR LISTENERS*/
    /*#####*/
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){

        // Only user drags change the text here; during playback updateUI writes the text itself.
        if(fromUser) {
            // Example: progress 2500 gives 75,000 ms, so 75 seconds, shown as "01:15".
            int secondi = progress * 30 / 1000;
            String value = String.format("%02d:%02d", secondi / 60, secondi % 60);
            mTimerText.setText(value);
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar){
        // Stops the refresh loop so it does not move the thumb back while the user drags it.
        mHandler.removeCallbacks(mUpdateTimer);
    }

    public void onStopTrackingTouch(SeekBar seekBar){
        // Before the session is connected there is nothing to seek, and the refresh loop is not
        // restarted.
        if(mMediaControllerCompat == null){
            return;
        }
        // Converts back to milliseconds, e.g. progress 2500 seeks to 75,000 ms.
        MediaControllerCompat.getMediaController(this).getTransportControls().seekTo(seekBar.getProgress()*30);

        // The loop resumes only while playing; a paused player keeps the dragged position
        // displayed.
        if (mCurrentState == STATE_PLAYING) {
            mHandler.postDelayed(mUpdateTimer, 33);
        }
    }

    /*pause the player*/
    private void pause(){

        // Without a controller this is a no-op and the local state stays as it is.
        if(MediaControllerCompat.getMediaController(this) == null)
            return;

        PlaybackStateCompat stateCompat = MediaControllerCompat.getMediaController(this).getPlaybackState();
        if(mCurrentState == STATE_PLAYING){

            // Pause is sent only if the session reports playing, but the local state becomes
            // PAUSED either way.
            if (stateCompat != null && stateCompat.getState() == PlaybackStateCompat.STATE_PLAYING)
                MediaControllerCompat.getMediaController(this).getTransportControls().pause();

            mActionButton.setImageResource(R.drawable.play);
            mCurrentState = STATE_PAUSED;
        }
    }

    /*resume the player*/
    public void resume(){

        if(MediaControllerCompat.getMediaController(this) == null)
            return;

        // Only a paused player is resumed; a stopped player is not restarted here.
        if(mCurrentState == STATE_PAUSED){
            MediaControllerCompat.getMediaController(PlayerActivity.this).getTransportControls().play();
            mCurrentState = STATE_PLAYING;
            mActionButton.setImageResource(R.drawable.pause);
        }
    }

    private void skip(int seconds) {
        // skip seconds
        long position = mProgressBar.getProgress() * 30;
        long destination = position + (seconds * 1000);

        // Clamped between 0 and the end of the bar, max * 30 ms, so seeking never goes before the
        // start or past the duration.
        destination = Math.max(0 , Math.min(destination , mProgressBar.getMax() * 30));

        MediaControllerCompat.getMediaController(this).getTransportControls().seekTo(destination);
        mProgressBar.setProgress((int) destination / 30);

        int secondi = (int) destination / 1000;

        String value = String.format("%02d:%02d", secondi / 60, secondi % 60);
        mTimerText.setText(value);
    }

    private void updateUI() {
        // Defaults to 0 so a missing or stopped session state shows the start of the recording.
        int position = 0;

        /*update progress bar in according to current player's position*/
        PlaybackStateCompat stateCompat = mMediaControllerCompat.getPlaybackState();
        if (stateCompat != null && stateCompat.getState() != PlaybackStateCompat.STATE_STOPPED)
            position = (int) stateCompat.getPosition();

        // Example: position 75,000 ms sets progress 2500 and the text "01:15".
        mProgressBar.setProgress(position / 30);
        int secondi = position / 1000;

        String value = String.format("%02d:%02d", secondi / 60, secondi % 60);
        mTimerText.setText(value);

        // The loop keeps itself alive only while playing; once paused or stopped it stops
        // rescheduling.
        if (mCurrentState == STATE_PLAYING) {
            mHandler.postDelayed(mUpdateTimer, 33);
        }

        updateButtons();
    }

    /*update player's UI buttons*/
    private void updateButtons(){

        if(mCurrentState == STATE_PLAYING)
            mActionButton.setImageResource(R.drawable.pause);
        else
            mActionButton.setImageResource(R.drawable.play);
    }

    private Call retrieveCall(String callPath) {
        return CallProvider.getInstance(this).findCall(callPath);
    }

    /*show message into UI thread*/
    private void showMessageOnUI(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMessage(msg);
            }
        });
    }
    /**
     * Shown as a short snackbar anchored to the contentPanel view.
     */
    private void showMessage(String message) {
        Snackbar snackbar = Snackbar
                .make(findViewById(R.id.contentPanel), message, Snackbar.LENGTH_SHORT);

        snackbar.show();
    }

    /**
     * The duration is in milliseconds; dividing by 30 keeps the bar in the same 30 ms steps as
     * every seek.
     */
    private void setDuration(int duration) {

        mProgressBar.setMax(duration / 30);
    }

    /*connection callbacks with media browser services*/
    private MediaBrowserCompat.ConnectionCallback mMediaBrowserCompatConnectionCallback = new MediaBrowserCompat.ConnectionCallback(){
        @Override
        public void onConnected() {
            super.onConnected();

            // Builds the controller and syncs mCurrentState from the session before the checks
            // below read it.
            initMediaController();
            if(call != null) {

                // A stopped player starts the call's file; an active one restarts with the new
                // file only when onCreate detected a different recording; otherwise the current
                // playback is left alone.
                if(mCurrentState == STATE_STOPPED)
                    MediaControllerCompat.getMediaController(PlayerActivity.this).getTransportControls().playFromUri(Uri.fromFile(new File(call.getRecordingPath())), null);
                else if(requestRefresh)
                    prepare();
                // Cleared so later reconnects of the same instance do not restart playback.
                requestRefresh = false;
            }
        }
    };

    /**
     * Restarts playback from the current call's file, connecting the controller first if the
     * browser already is connected.
     */
    public void prepare() {

        /*check for session connection*/
        if(MediaControllerCompat.getMediaController(this) == null) {
            if(mMediaBrowserCompat == null || !mMediaBrowserCompat.isConnected()) {
                return;
            } else
                initMediaController();
        }

        // Stops an active player before the new URI is played so playback restarts from the file.
        if(mCurrentState != STATE_STOPPED)
            MediaControllerCompat.getMediaController(this).getTransportControls().stop(); // reset the player

        MediaControllerCompat.getMediaController(this).getTransportControls()
                .playFromUri(Uri.fromFile(new File(call.getRecordingPath())), null);
    }

    /*#####*/
    /*MEDIA CONTROLS CALLBACK*/
    /*#####*/
    private MediaControllerCompat.Callback mMediaControllerCompatCallback = new MediaControllerCompat.Callback(){

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);
            // Every session state change goes through handleState, so mCurrentState follows the
            // service.
            handleState(state);
        }
    };

    /*handle player state*/
    private void handleState(PlaybackStateCompat stateCompat) {

        // A missing state is treated as stopped.
        if (stateCompat == null) {
            mCurrentState = STATE_STOPPED;
            return;
        }

        switch (stateCompat.getState()) {
            case PlaybackStateCompat.STATE_PLAYING: {

                mCurrentState = STATE_PLAYING;

                // get the duration
                MediaMetadataCompat metadata = MediaControllerCompat.getMediaController(this).getMetadata();
                // Each transition to playing reads the duration from the session metadata and
                // resizes the seek bar.
                if (metadata != null)
                    setDuration((int) metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));

                // Removing before posting keeps at most one pending timer even when playing is
                // reported repeatedly.
                mHandler.removeCallbacks(mUpdateTimer);// timer
                mHandler.postDelayed(mUpdateTimer, 33); // 33 is roughly 1/30 of a second
                break;
            }
            case PlaybackStateCompat.STATE_PAUSED: {
                mCurrentState = STATE_PAUSED;
                break;
            }
            // NONE and STOPPED both count as stopped, so the next action-button press replays from
            // the file.
            case PlaybackStateCompat.STATE_NONE:
            case PlaybackStateCompat.STATE_STOPPED: {
                mCurrentState = STATE_STOPPED;
                break;
            }
            // Errors are reported and treated as stopped. States not listed here, such as
            // buffering, leave mCurrentState unchanged.
            case PlaybackStateCompat.STATE_ERROR: {
                mCurrentState = STATE_STOPPED;
                showMessageOnUI(getString(R.string.open_error));
                break;
            }
        }
        // The button icon is refreshed after every state change, including unchanged ones.
        updateButtons();
    }

    /**
     * Creates the controller from the browser's session token, registers the state callback,
     * attaches the controller to the activity so getMediaController(this) returns it, then applies
     * the session's current state.
     */
    private void initMediaController(){

        try {
            mMediaControllerCompat = new MediaControllerCompat(this, mMediaBrowserCompat.getSessionToken());
            mMediaControllerCompat.registerCallback(mMediaControllerCompatCallback);
            MediaControllerCompat.setMediaController(this, mMediaControllerCompat);
            PlaybackStateCompat playbackStateCompat = MediaControllerCompat.getMediaController(this).getPlaybackState();
            handleState(playbackStateCompat);
        }
        catch (RemoteException e){

        }
    }

    /*class that handle bookmarks loading and bookmarks insertion*/
    private class BookmarkLoader extends AsyncTask<Void,Void,Void>{

        /**
         * True when the stored bookmarks must be read before anything else.
         */
        private boolean loadData;
        /**
         * Bookmark to append and store; null for a plain load.
         */
        private Bookmark bookmark;

        public BookmarkLoader(){
            loadData = true;
            bookmark = null;
        }

        public BookmarkLoader(String label, long time){
            // Reads the stored list first only if it was never loaded, so an already loaded list
            // is appended to instead of replaced.
            loadData = (bookmarks == null);
            bookmark = new Bookmark(label,time);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Replaces the list with the stored bookmarks of the current recording path.
            if(loadData)
                bookmarks = mBookmarkProvider.loadFromDatabase(call.getRecordingPath());

            if(bookmark != null) {
                // Appends to the in-memory list and stores the bookmark under the recording path.
                bookmarks.add(bookmark);
                mBookmarkProvider.insertBookmark(call.getRecordingPath(),bookmark);
            }

            return null;
        }
    }
}
