/*
 * Plays back one recorded audio file through a single MediaPlayer driven by a MediaSessionCompat,
 * whose token is offered only to browser clients from this app's own package. A client calls
 * playFromUri, which stores the file in mRecording, prepares the player synchronously and then
 * fires play through the session's own transport controls. Pause, stop, completion, focus loss and
 * headphone unplugging are routed the same way, so the session's playback state and the
 * notification follow each change. The service starts itself on the first play and stops itself on
 * stop, on a failed pause or when its task is removed. The player, the current file and two flags
 * are state that the session callback, the focus listener and the receivers share.
 */
package com.sollatra.automaticcallrecorder.recorder;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.sollatra.automaticcallrecorder.PlayerActivity;
import com.sollatra.automaticcallrecorder.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class AudioService extends MediaBrowserServiceCompat implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {
    public final static int NOTIFICATION_OPEN_RECORDING = 12;
    /**
     * The playing and paused notifications use this one id, so each replaces the last and a single
     * cancel removes whichever is shown.
     */
    private final int NOTIFICATION_ID = 2001;
    private MediaSessionCompat mMediaSessionCompat;
    private MediaPlayer mMediaPlayer;
    /**
     * Set by onPlayFromUri and null before that. initDataSource and the content intent of the
     * notification both read its path.
     */
    private File mRecording = null;
    /**
     * True once onPlay has called startService, so later plays don't start the service again. A
     * stop or a failed pause clears it.
     */
    private boolean mServiceStarted = false;
    /** Set when a transient focus loss paused playback, which regaining focus then resumes. */
    private boolean mResumeOnFocusGain = false;

    public AudioService() { }

    @Override
    public void onCreate() {
        super.onCreate();

        // The player is created before the session so that the session callback never sees a null
        // player.
        initMediaPlayer();
        initMediaSession();

        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // Registered for the whole life of the service and unregistered in onDestroy.
        registerReceiver(mNoisyReceiver, intentFilter);
    }

    @Nullable
    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Any other package gets a null root and so cannot connect to the session.
        if (TextUtils.equals(clientPackageName, getPackageName()))
            return new MediaBrowserServiceCompat.BrowserRoot(getString(R.string.app_name), null);

        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Playback ends when the user removes the app's task, rather than going on with no screen.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Focus is given up so that apps which were paused or ducked for this playback can carry
        // on.
        am.abandonAudioFocus(this);

        try {
            // Errors are only printed, so the player and the session are still released below.
            unregisterReceiver(mNoisyReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The player, and with it its wake lock, goes with the service even when it still plays.
        mMediaPlayer.release();
        mMediaSessionCompat.release();
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // There is nothing to browse. Clients connect only to reach the session token and its
        // transport controls.
        result.sendResult(null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Media button intents, from the notification actions or from headset keys, are handed to
        // the session callback here. START_NOT_STICKY keeps the system from recreating the service
        // after it is killed.
        MediaButtonReceiver.handleIntent(mMediaSessionCompat, intent);
        super.onStartCommand(intent, flags, startId);
        return START_NOT_STICKY;
    }

    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();

            // When focus is refused, nothing plays and the playback state is left unchanged.
            if (!successfullyRetrievedAudioFocus())
                return;

            try {
                // start throws IllegalStateException on a released or unprepared player, for
                // example after onStop or onError. Play then does nothing.
                mMediaPlayer.start();
            } catch (IllegalStateException e) {
                return;
            }

            if (!mServiceStarted) {
                // Starting the service, and not only binding to it, keeps it alive when browser
                // clients unbind.
                startService(new Intent(getApplicationContext(), AudioService.class));
                mServiceStarted = true;
            }

            mMediaSessionCompat.setActive(true);
            // The state and the metadata are both set before the notification is built, and the
            // notification reads them from the session.
            setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING, mMediaPlayer.getCurrentPosition());

            showPlayingNotification();
        }

        @Override
        public void onPause() {
            super.onPause();

            try {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED, mMediaPlayer.getCurrentPosition());

                    showPausedNotification();
                }
            } catch (IllegalStateException e) {
                // A player in an illegal state, such as one released by onStop or onError, is
                // treated as finished. The state becomes NONE, the notification is removed and the
                // service stops.
                setMediaPlaybackState(PlaybackStateCompat.STATE_NONE, -1);
                mServiceStarted = false;
                NotificationManagerCompat.from(AudioService.this).cancel(NOTIFICATION_ID);
                AudioService.this.stopSelf();
            }
        }

        @Override
        public void onStop() {
            super.onStop();

            // The player is not recreated here. A later onPlayFromUri gets a new one through the
            // IllegalStateException path in initDataSource.
            if (mMediaPlayer != null)
                mMediaPlayer.release();

            mServiceStarted = false;
            setMediaPlaybackState(PlaybackStateCompat.STATE_NONE, -1);
            NotificationManagerCompat.from(AudioService.this).cancel(NOTIFICATION_ID);
            AudioService.this.stopSelf();
        }

        @Override
        public void onSeekTo(long pos) {
            super.onSeekTo(pos);

            try {
                // Seeking a released player throws. When a file is known, it is then loaded again
                // and played from the start, so the requested position is not applied.
                mMediaPlayer.seekTo((int) pos);
                setMediaPlaybackState((mMediaPlayer.isPlaying()) ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, pos);
            } catch (IllegalStateException e) {
                if (mRecording != null)
                    initDataSource();
            }
        }

        @Override
        public void onPlayFromUri(Uri uri, Bundle extras) {
            super.onPlayFromUri(uri, extras);
            // Only the path part of the URI is used, so the URI has to point to a local file.
            mRecording = new File(uri.getPath());
            initDataSource();
        }
    };

    private void initMediaPlayer() {
        mMediaPlayer = new MediaPlayer();
        // The partial wake lock keeps the CPU running during playback while the screen is off.
        mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setVolume(1.0f, 1.0f);
        mMediaPlayer.setOnCompletionListener(AudioService.this);
        mMediaPlayer.setOnErrorListener(AudioService.this);
    }

    private void initDataSource() {
        try {
            try {
                // setDataSource throws IllegalStateException when the player is not idle, either
                // because it already holds a source or because it was released. The player is then
                // replaced by a newly configured one and the source is set again.
                mMediaPlayer.setDataSource(mRecording.getAbsolutePath());
            } catch (IllegalStateException e) {
                mMediaPlayer.release();
                initMediaPlayer();
                mMediaPlayer.setDataSource(mRecording.getAbsolutePath());
            }

            // prepare is synchronous and blocks the caller. The metadata has to be set before
            // play, because without it the notification builder returns null and no notification
            // is shown.
            mMediaPlayer.prepare();
            initMediaSessionMetadata(mRecording);
            mMediaSessionCompat.getController().getTransportControls().play();
        } catch (IOException e) {
            // An IOException from setDataSource or from prepare puts the session into ERROR and
            // nothing is played.
            setMediaPlaybackState(PlaybackStateCompat.STATE_ERROR, -1);
        }
    }

    private void initMediaSession() {
        ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        mMediaSessionCompat = new MediaSessionCompat(getApplicationContext(), "CallRecorderTag", mediaButtonReceiver, null);
        mMediaSessionCompat.setCallback(mMediaSessionCallback);
        // These flags let the session receive media buttons and transport control commands.
        mMediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setClass(this, MediaButtonReceiver.class);
        PendingIntent mRecipientPendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        mMediaSessionCompat.setMediaButtonReceiver(mRecipientPendingIntent);

        // Publishing the token is what lets connected browser clients build a controller for this
        // session.
        setSessionToken(mMediaSessionCompat.getSessionToken());
    }

    private void showPlayingNotification() {
        NotificationCompat.Builder builder = buildMediaNotificationFrom(AudioService.this, mMediaSessionCompat);

        // There is no metadata before the first successful initDataSource, so no notification is
        // shown until then.
        if (builder == null)
            return;

        // Both actions send media button intents back into onStartCommand, which passes them to
        // the session callback.
        builder.addAction(R.drawable.pause, getString(R.string.notification_pause), MediaButtonReceiver.buildMediaButtonPendingIntent(AudioService.this, PlaybackStateCompat.ACTION_PLAY_PAUSE));
        builder.addAction(R.drawable.stop, getString(R.string.notification_stop), MediaButtonReceiver.buildMediaButtonPendingIntent(AudioService.this, PlaybackStateCompat.ACTION_STOP));
        builder.setSmallIcon(R.drawable.notification_play);
        // Only the playing notification is ongoing. The paused one can be swiped away, and its
        // delete intent then sends STOP.
        builder.setOngoing(true);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(getString(R.string.notification_playing));
        builder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        NotificationManagerCompat.from(AudioService.this).notify(NOTIFICATION_ID, builder.build());
    }

    private void showPausedNotification() {
        NotificationCompat.Builder builder = buildMediaNotificationFrom(AudioService.this, mMediaSessionCompat);

        if (builder == null)
            return;

        // For example, a position of 125400 ms gives sec = 125, which formats as "02:05". A
        // minutes value of 100 or more prints more than two digits.
        int sec = mMediaPlayer.getCurrentPosition() / 1000;
        String duration = String.format("%02d:%02d", sec / 60, sec % 60);
        //state PAUSED
        builder.addAction(R.drawable.play, getString(R.string.notification_resume), MediaButtonReceiver.buildMediaButtonPendingIntent(AudioService.this, PlaybackStateCompat.ACTION_PLAY_PAUSE));
        builder.addAction(R.drawable.stop, getString(R.string.notification_stop), MediaButtonReceiver.buildMediaButtonPendingIntent(AudioService.this, PlaybackStateCompat.ACTION_STOP));
        builder.setSmallIcon(R.drawable.notification_paused);
        builder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(String.format("%s (%s)", getString(R.string.notification_paused), duration));
        NotificationManagerCompat.from(AudioService.this).notify(NOTIFICATION_ID, builder.build());
    }

    private void initMediaSessionMetadata(File file) {
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();

        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, getString(R.string.app_name));
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, file.getName());
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, file.getName());
        // The session always presents a single track, numbered 1 of 1.
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, 1);
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, 1);
        // getDuration is valid here because initDataSource calls prepare before it calls this
        // method.
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mMediaPlayer.getDuration());
        mMediaSessionCompat.setMetadata(metadataBuilder.build());
    }

    private boolean successfullyRetrievedAudioFocus() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Only AUDIOFOCUS_REQUEST_GRANTED counts as success. Any other result returns false.
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void setMediaPlaybackState(int state, long position) {
        PlaybackStateCompat.Builder playbackstateBuilder = new PlaybackStateCompat.Builder();

        // While playing, the session offers pause. In every other state, including NONE and ERROR,
        // it offers play.
        if (state == PlaybackStateCompat.STATE_PLAYING)
            playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP);
        else
            playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_STOP);

        // Callers pass -1 as the position for the NONE and ERROR states.
        playbackstateBuilder.setState(state, position, 1.0f);
        mMediaSessionCompat.setPlaybackState(playbackstateBuilder.build());
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Reaching the end is handled as a stop, which releases the player, removes the
        // notification and stops the service.
        mMediaSessionCompat.getController().getTransportControls().stop();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            // Regaining focus resumes playback that a transient loss paused, through the session so
            // its state and notification follow, and restores full volume after ducking. Playback
            // the user paused stays paused.
            case AudioManager.AUDIOFOCUS_GAIN:
                try {
                    if (mMediaPlayer != null) {
                        if (mResumeOnFocusGain)
                            mMediaSessionCompat.getController().getTransportControls().play();

                        mMediaPlayer.setVolume(1.0f, 1.0f);
                    }
                } catch (IllegalStateException e) { }
                mResumeOnFocusGain = false;

                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // A permanent loss stops playback completely, with no resume when focus returns.
                mMediaSessionCompat.getController().getTransportControls().stop();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                PlaybackStateCompat state = mMediaSessionCompat.getController().getPlaybackState();
                // This records whether playback was running before the pause, so that a later
                // focus gain resumes only that playback.
                mResumeOnFocusGain = state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING;
                mMediaSessionCompat.getController().getTransportControls().pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                try {
                    // The volume is ducked to 30%. The AUDIOFOCUS_GAIN case sets it back to 1.0.
                    if (mMediaPlayer != null)
                        mMediaPlayer.setVolume(0.3f, 0.3f);
                } catch (IllegalStateException e) { }
                break;
        }
    }

    /**
     * Returns a builder with the title and subtitle taken from the session metadata, a content
     * intent and a delete intent. It returns null when the session has no metadata yet, and
     * callers then skip the notification.
     */
    public NotificationCompat.Builder buildMediaNotificationFrom(Context context, MediaSessionCompat mediaSession) {
        MediaControllerCompat controller = mediaSession.getController();
        MediaMetadataCompat mediaMetadata = controller.getMetadata();

        if (mediaMetadata == null)
            return null;

        MediaDescriptionCompat description = mediaMetadata.getDescription();
        Intent intent = new Intent(AudioService.this, PlayerActivity.class);
        intent.setAction(PlayerActivity.REQUEST_RETRIEVE_CALL);
        intent.putExtra(PlayerActivity.CALL_PATH, mRecording.getAbsolutePath());
        // CLEAR_TASK with the default flags of the service context opens PlayerActivity in a fresh
        // task for the current recording.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent. Its CALL_PATH extra
        // is replaced with the latest recording each time a notification is built.
        PendingIntent pendingIntent = PendingIntent.getActivity(AudioService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // The delete intent sends STOP, so dismissing the notification ends playback and the
        // service.
        builder.setContentTitle(description.getTitle()).setContentText(description.getSubtitle()).setContentIntent(pendingIntent).setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(AudioService.this, PlaybackStateCompat.ACTION_STOP)).setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        return builder;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called
        // afterwards. The released player is replaced only by a later initDataSource.
        mMediaPlayer.release();
        setMediaPlaybackState(PlaybackStateCompat.STATE_ERROR, -1);
        return true;
    }

    private BroadcastReceiver mNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Headphones being unplugged pauses playback through the session, so its state and
                // notification say paused and play/pause resumes it.
                if (mMediaPlayer != null && mMediaPlayer.isPlaying())
                    mMediaSessionCompat.getController().getTransportControls().pause();
            } catch (Exception e) { }
        }
    };
}
