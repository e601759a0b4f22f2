/*
 * Chooses MediaRecorder audio sources for call recording from the API level, the manufacturer and
 * the model, and switches HTC-specific recording parameters in AudioManager.
 * getPreferredAudioSource runs through the vendor checks in order, and getSourceHierarchy builds a
 * two-entry fallback list from either a chosen source or that preference. Manufacturer and model
 * are uppercased before every comparison.
 */
package com.sollatra.automaticcallrecorder.recorder;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class AutomatedSourceDetector {
    private static final String[] hierarchy = {"VOICE_COMMUNICATION", "VOICE_CALL"};

    /* Cascading source selection */
    public static int getPreferredAudioSource() {
        // The order of the checks matters. Any device on N or later gets VOICE_CALL whatever its
        // vendor. On M, for example, an S7 variant gets VOICE_CALL and any other Samsung gets
        // VOICE_COMMUNICATION.
        if (isAndroidN())
            return MediaRecorder.AudioSource.VOICE_CALL;
        else if (isHtcAndroidL())
            return MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        else if (isHuaweiAndroidM())
            return MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        else if (isSamsungAndroidM()) {
            if (isSamsungS7())
                return MediaRecorder.AudioSource.VOICE_CALL;
            else
                return MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        }

        return MediaRecorder.AudioSource.VOICE_CALL;
    }

    /**
     * A selectedSource of -1 means no source was chosen. Otherwise the two fallbacks leave out the
     * selected source. VOICE_CALL gives [VOICE_COMMUNICATION, MIC], MIC gives [VOICE_CALL,
     * VOICE_COMMUNICATION], and VOICE_COMMUNICATION gives [VOICE_CALL, MIC].
     */
    public static List<Integer> getSourceHierarchy(int selectedSource) {
        List<Integer> detectedSources = new ArrayList<>();
        int prefSrc = getPreferredAudioSource();

        if (selectedSource != -1) {
            detectedSources.add((selectedSource != MediaRecorder.AudioSource.VOICE_COMMUNICATION && selectedSource != MediaRecorder.AudioSource.MIC) ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.VOICE_CALL);
            detectedSources.add((selectedSource != MediaRecorder.AudioSource.VOICE_CALL && selectedSource != MediaRecorder.AudioSource.VOICE_COMMUNICATION) ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC);
            return detectedSources;
        }

        // With no selection, the list holds the other voice source, meaning the one that isn't
        // preferred, followed by MIC. The preferred source itself is not in the list.
        detectedSources.add(((prefSrc != MediaRecorder.AudioSource.VOICE_COMMUNICATION) ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.VOICE_CALL));
        detectedSources.add(MediaRecorder.AudioSource.MIC);
        return detectedSources;
    }

    /* HTC stuff */
    public static void enableCallRecorderHTC(Context context) {
        // Only acts on devices where isHtcAndroidL is true. disableCallRecorderHTC sets the same
        // two parameters back to OFF.
        if (isHtcAndroidL()) {
            AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            am.setParameters("INCALL_RECORDING_MODE=ON");
            am.setParameters("VOICE_RECORDING_MODE=ON");
        }
    }

    public static void disableCallRecorderHTC(Context context) {
        if (isHtcAndroidL()) {
            AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            am.setParameters("INCALL_RECORDING_MODE=OFF");
            am.setParameters("VOICE_RECORDING_MODE=OFF");
        }
    }

    /* Build model and manufacturer */
    public static String getDeviceManufacturer() {
        try {
            // Uppercasing makes the vendor checks case-insensitive. The empty fallback matches no
            // vendor check.
            return Build.MANUFACTURER.toUpperCase();
        } catch (Exception e) { }

        return "";
    }

    public static String getDeviceModel() {
        try {
            return Build.MODEL.toUpperCase();
        } catch (Exception e) { }

        return "";
    }

    /* Vendor specific versions */
    public static boolean isHtcAndroidL() {
        // HTC is matched as a substring of either the model or the manufacturer, unlike Samsung
        // and Huawei, which need an exact manufacturer match.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                (getDeviceModel().contains("HTC") || getDeviceManufacturer().contains("HTC"));
    }

    public static boolean isSamsungAndroidM() {
        return getDeviceManufacturer().equals("SAMSUNG") &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isHuaweiAndroidM() {
        return getDeviceManufacturer().equals("HUAWEI") &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isAndroidN() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isSamsungS7() {
        final String model = getDeviceModel();
        final String[] variants = {"A", "AZ", "P", "R4", "R6", "R7", "T", "T1", "U", "V"};

        // The match is on a substring. "SM-G930V" matches, and so does "SM-G930T1" through the "T"
        // entry, while "SM-G930F" does not match.
        if (model.contains("SM-G935")){
            for (String v : variants)
                if (model.contains("SM-G935" + v))
                    return true;
        } else if (model.contains("SM-G930")) {
            for (String v : variants)
                if (model.contains("SM-G930" + v))
                    return true;
        }

        return false;
    }
}
