/*
 * The shadows here share two static fields, so all controllers in a test reach the one session
 * last given to routeTo. routeTo must run before any transport control, media button or metadata
 * read, or dispatch invokes on a null session. Controller calls turn into reflective calls of the
 * session's named dispatch method, with the caller's identity prepended as the first argument.
 * Metadata set on the session is stored here and handed back to every controller.
 */
package com.sollatra.automaticcallrecorder;

import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;

import java.lang.reflect.Method;

/**
 * The system's part in media sessions, which Robolectric leaves out: what a controller's
 * transport controls and media buttons ask, and the metadata a session sets, travel through the
 * system's session service. Here they go straight between the one session under test and its
 * controllers, dispatched to the session as the service dispatches them.
 */
public class SessionRouter {

    /**
     * Static, so it is shared by all shadow instances and survives from one test to the next until
     * routeTo replaces it.
     */
    private static MediaSession session;
    private static MediaMetadata metadata;

    public static void routeTo(MediaSessionCompat sessionCompat) {
        session = (MediaSession) sessionCompat.getMediaSession();
        // Cleared so metadata from a previously routed session is not read by controllers of the
        // new one.
        metadata = null;
    }

    /**
     * Picks the first declared method whose name matches, whatever its parameter types. It
     * prepends a caller identity and throws IllegalStateException when no method matches or the
     * reflective call fails.
     */
    private static void dispatch(String name, Object... args) {
        try {
            for (Method method : MediaSession.class.getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    Object[] callerAndArgs = new Object[args.length + 1];
                    // The caller is this app's own package with the current process and user IDs.
                    callerAndArgs[0] = new MediaSessionManager.RemoteUserInfo(
                            "com.sollatra.automaticcallrecorder", Process.myPid(), Process.myUid());
                    System.arraycopy(args, 0, callerAndArgs, 1, args.length);
                    // Needed because the dispatch methods are not public.
                    method.setAccessible(true);
                    method.invoke(session, callerAndArgs);
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Reached only when no declared method has the given name.
        throw new IllegalStateException(name);
    }

    @Implements(MediaSession.class)
    public static class ShadowRoutedSession extends ShadowMediaSession {
        @Implementation
        protected void setMetadata(MediaMetadata newMetadata) {
            // Kept in the static field rather than passed on, so controllers read it through
            // getMetadata below.
            metadata = newMetadata;
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class ShadowTransportControls {
        @Implementation
        protected void play() {
            dispatch("dispatchPlay");
        }

        @Implementation
        protected void pause() {
            dispatch("dispatchPause");
        }

        @Implementation
        protected void stop() {
            dispatch("dispatchStop");
        }

        @Implementation
        protected void seekTo(long position) {
            // The position is boxed as a Long here and unboxed by the reflective call.
            dispatch("dispatchSeekTo", position);
        }

        @Implementation
        protected void playFromUri(Uri uri, Bundle extras) {
            dispatch("dispatchPlayFromUri", uri, extras);
        }
    }

    @Implements(MediaController.class)
    public static class ShadowRoutedController extends ShadowMediaController {
        @Implementation
        @Override
        protected MediaMetadata getMetadata() {
            return metadata;
        }

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent keyEvent) {
            // The key event travels inside an ACTION_MEDIA_BUTTON intent, the form the session's
            // dispatch method is given; the call reports it as handled in every case.
            dispatch("dispatchMediaButton", new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent));
            return true;
        }
    }
}
