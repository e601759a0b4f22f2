/*
 * Wraps two recording backends behind one state machine: MediaRecorder for compressed formats and
 * WaveRecorder when the output format is DEFAULT. Callers set the source, sample rate, effects,
 * number and listeners first; startRecording then creates the call file and starts the chosen
 * backend, and stop releases it and records the length. In automatic source mode, a failing source
 * is replaced by the next one from AutomatedSourceDetector, and the one that works is saved in
 * Settings for later calls. State changes (IDLE, PREPARING, RECORDING) and error codes reach the
 * single OnStateChangedListener synchronously.
 */
package com.sollatra.automaticcallrecorder.recorder;

import android.content.Context;
import android.media.MediaRecorder;

import com.sollatra.automaticcallrecorder.core.StorageManager;
import com.sollatra.automaticcallrecorder.utils.Settings;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Recorder implements WaveRecorder.OnRecordListener {

    public static final int IDLE_STATE = 0;
    public static final int RECORDING_STATE = 1;

    /**
     * Error codes passed to onError; they share numbers with the state constants but travel
     * through a separate callback.
     */
    public static final int INTERNAL_ERROR = 2;

    public static final int UNKNOWN = 3;

    public static final int PREPARING_STATE = 5;

    private static final int SDCARD_ACCESS_ERROR = 1;

    private int mState = IDLE_STATE;
    private WaveRecorder mWaveRecorder;
    /**
     * True when the output format is DEFAULT; it selects WaveRecorder in startRecording.
     */
    boolean mWaveRecording = false;

    private String incomingNumber = "";
    private boolean incomingCall;
    private String extension = "";

    private MediaRecorder.OnInfoListener mOnInfoListener;

    private int sampleRate = 22050;
    private int audioSource = MediaRecorder.AudioSource.VOICE_CALL;
    /**
     * Source found to work on an earlier call, or -1 when none has been found; in automatic mode
     * it is tried before the preferred source.
     */
    private int detectedSource = -1;

    private OnStateChangedListener mOnStateChangedListener = null;

    /**
     * Wall-clock milliseconds when the backend started; used for progress, the stored call date
     * and the MediaRecorder length.
     */
    private long mSampleStart = 0; // time at which latest recording started

    private int mSampleLength = 0; // length of current sample in seconds
    /**
     * Package-visible so CallService can read the path after a successful start.
     */
    File  mSampleFile = null;

    private boolean stereo = false;
    private int gainBoost = 0;
    private boolean gainControl = false;
    private boolean noiseReduce = false;
    private boolean echoCanceler = false;

    private boolean isAutoSource = true;

    private int mOutputFileFormat;


    private MediaRecorder mRecorder = null;

    /**
     * Callbacks run on whichever thread drove the change, such as CallService's worker threads.
     */
    interface OnStateChangedListener {
        void onStateChanged(int state, int previousState);
        void onError(int error);
    }

    void setAudioEffects(int gainBoost, boolean gainControl, boolean noiseReduce, boolean echoCanceler) {
        this.gainBoost = gainBoost;
        this.gainControl = gainControl;
        this.noiseReduce = noiseReduce;
        this.echoCanceler = echoCanceler;
    }

    void setIsIncomingCall(boolean isIncoming) {
        incomingCall = isIncoming;
    }

    void setIncomingNumber(String incomingNumber) {
        this.incomingNumber = incomingNumber == null ? "" : incomingNumber;
    }

    void setInfoListener(MediaRecorder.OnInfoListener l) {
        mOnInfoListener = l;
    }

    void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /**
     * detected may be -1 to mean no previously working source is known.
     */
    void setAudioSource(int audioSource, int detected) {
        this.audioSource = audioSource;
        detectedSource = detected;
        // Source 0 selects automatic source detection
        isAutoSource = (this.audioSource == 0);
    }

    void setOnStateChangedListener(OnStateChangedListener listener) {
        mOnStateChangedListener = listener;
    }

    /**
     * @return current recorder state
     * */
    public int state() {
        return mState;
    }

    /**
     * @return recording progress in seconds, 0 when not recording
     * */
    public int progress() {
        if (mState == RECORDING_STATE) {
            if (isPause()){
                return (int) (mSampleStart / 1000);
            }
            return (int) ((System.currentTimeMillis() - mSampleStart) / 1000);
        }
        return 0;
    }

    boolean isIncomingCaller() {
        return incomingCall;
    }

    long getStartTime() {
        return mSampleStart;
    }

    int sampleLength() {
        return mSampleLength;
    }

    File sampleFile() {
        return mSampleFile;
    }

    public void setFile(File file) {
        mSampleFile = file;
    }

    String getIncomingNumber() {
        return incomingNumber;
    }
    String getExtension() {
        return extension;
    }

    /**
     * Tries to create a WaveRecorder, falling back through the source hierarchy in automatic mode
     *
     * @return true if {WaveRecorder} is successfully created, otherwise false
     * */
    private boolean prepareWave(Context context) {
        try {
            if (isAutoSource) {
                mWaveRecorder = new WaveRecorder( (detectedSource != -1) ? detectedSource : AutomatedSourceDetector.getPreferredAudioSource(), sampleRate, stereo,
                        false, gainControl, noiseReduce, echoCanceler, gainBoost);
            } else {
                mWaveRecorder = new WaveRecorder(audioSource, sampleRate, stereo,
                        false, gainControl, noiseReduce, echoCanceler, gainBoost);
            }
        } catch (IllegalStateException e) {
            if (isAutoSource) {
                // Try to find appropriate source
                for (final Integer source : AutomatedSourceDetector.getSourceHierarchy(detectedSource)) {
                    try {
                        mWaveRecorder = new WaveRecorder(source, sampleRate, stereo,
                                false, gainControl, noiseReduce, echoCanceler, gainBoost);
                        new Settings(context).setDetectedSource(source);

                        return true;
                    } catch (IllegalStateException ex) {
                    }
                }
                return false;
            } else {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /** WaveRecorder logic */
    private synchronized void startWave(Context context) {
        boolean prepared = prepareWave(context);

        if (prepared) {
            mWaveRecorder.setOutputFile(mSampleFile.getAbsolutePath());
            mWaveRecorder.setOnErrorListener(this);

            mWaveRecorder.prepare();
            setState(PREPARING_STATE);
            mWaveRecorder.start();
            mSampleStart = System.currentTimeMillis();
            setState(RECORDING_STATE);
        } else {
            // On failure, the HTC recorder enabled in startRecording is disabled again and the
            // error is reported; the state is not changed.
            AutomatedSourceDetector.disableCallRecorderHTC(context);
            setError(INTERNAL_ERROR);
            mWaveRecorder = null;
        }
    }

    /**
     * Starts a recording.
     */
    boolean startRecording(int outputfileformat, String extension, Context context) {
        mOutputFileFormat = outputfileformat;
        mWaveRecording = mOutputFileFormat == MediaRecorder.OutputFormat.DEFAULT;
        this.extension = extension;

        stop(context);

        File sampleDir = new File(StorageManager.getPath());

        if (!sampleDir.exists()) {
            // mkdir creates only the last directory level, so a missing parent leaves the
            // directory absent and createCallFile then fails.
            sampleDir.mkdir();
        }

        try {
                mSampleFile = createCallFile(context, this.extension, sampleDir);
        } catch (IOException e) {
            e.printStackTrace();
            setError(SDCARD_ACCESS_ERROR);
            return false;
        }

        // Enable Call Recorder on HTC
        AutomatedSourceDetector.enableCallRecorderHTC(context);

        if (mWaveRecording) {
            startWave(context);
        } else {
            standardRecording(context);
        }

        return true;
    }

    /** MediaRecorder setup */
    private void prepareMediaRecorder(int source) {
        if (mOnInfoListener != null) {
            mRecorder.setOnInfoListener(mOnInfoListener);
        }

        try {
            mRecorder.setAudioSource(source);
            mRecorder.setOutputFormat(mOutputFileFormat);
            mRecorder.setAudioEncoder(getEncoding(mOutputFileFormat));
            if (mOutputFileFormat == MediaRecorder.OutputFormat.MPEG_4 || mOutputFileFormat == MediaRecorder.OutputFormat.WEBM) {
                // Bit rate by sample rate: 65536 below 22050 Hz, 131072 at exactly 22050 Hz and
                // 163840 above it, so 44100 Hz gives 163840, doubled for stereo. It is set only
                // for the MPEG-4 and WebM formats.
                int bit = 65536;
                mRecorder.setAudioSamplingRate(sampleRate);
                if (sampleRate == 22050) bit = 131072;
                else if (sampleRate > 22050) bit = 163840;
                if (stereo) bit *= 2;
                mRecorder.setAudioEncodingBitRate(bit);
            }
            mRecorder.setOutputFile(mSampleFile.getAbsolutePath());
            mRecorder.prepare();
        } catch (Exception e) {
            setError(INTERNAL_ERROR);
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
            return;
        }

        setState(PREPARING_STATE);
    }

    /** Standard logic */
    private synchronized void standardRecording(Context context) {
        mRecorder = new MediaRecorder();

        if (isAutoSource) {
            prepareMediaRecorder( (detectedSource != -1) ? detectedSource : AutomatedSourceDetector.getPreferredAudioSource() );
        } else {
            // Specific source
            prepareMediaRecorder(audioSource);
        }
        if (mRecorder == null) {
            return;
        }

        try {
            mRecorder.start();
            setState(RECORDING_STATE);
            mSampleStart = System.currentTimeMillis();
        } catch (RuntimeException e) {
            if (isAutoSource) {
                // Automated audio source
                automatedLoop(context);
            } else {
                e.printStackTrace();
                // Show general error
                setError(INTERNAL_ERROR);
                AutomatedSourceDetector.disableCallRecorderHTC(context);
                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;
                setState(IDLE_STATE);
            }
        }
    }

    /** Logic for automated audio source */
    private synchronized void automatedLoop(Context context) {
        for (final Integer source : AutomatedSourceDetector.getSourceHierarchy(detectedSource)) {
            mRecorder.reset();
            // Set other source
            prepareMediaRecorder(source);
            if (mRecorder == null) {
                return;
            }

            try {
                mRecorder.start();
                setState(RECORDING_STATE);
                mSampleStart = System.currentTimeMillis();
                // Save current source
                Settings settings = new Settings(context);
                settings.setDetectedSource(source);

                // the recording successfully started. we can stop
                return;
            } catch (Exception e1) {
                 // this source is not working, try another one in the next loop
            }
        }

        // all source were tested, but none is working, clean...
        setError(INTERNAL_ERROR);
        AutomatedSourceDetector.disableCallRecorderHTC(context);
        mRecorder.reset();
        mRecorder.release();
        mRecorder = null;
        setState(IDLE_STATE);
    }

    /**
     * Stops recording and releases resources.
     * It will handle standard recording and wave recording.
     */
    private void stopRecording(Context context) {
        if (mRecorder == null && mWaveRecorder == null) {
            return;
        }
        // Always try to disable call recorder
        AutomatedSourceDetector.disableCallRecorderHTC(context);

        if (mRecorder != null) {
            // MediaRecorder.stop throws if nothing valid was recorded. The recorder is released and
            // the state drops to IDLE all the same; stop() catches the exception and returns false.
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                mRecorder.release();
                mRecorder = null;
                setState(IDLE_STATE);
                throw e;
            }
            mRecorder.release();
            mRecorder = null;

            mSampleLength = (int)((System.currentTimeMillis() - mSampleStart) / 1000);
        } else {
            mSampleLength = mWaveRecorder.stop();
            mWaveRecorder.release();
            mWaveRecorder = null;
        }
        setState(IDLE_STATE);
    }

    /**
     * Returns true if current wave recorder is paused
     */
    public boolean isPause() {
        // False whenever the MediaRecorder backend is in use.
        return mWaveRecorder != null && mWaveRecorder.getState() == WaveRecorder.State.PAUSED;
    }

    /**
     * Turns any exception from stopRecording into false. Calling it while idle is harmless and
     * returns true.
     */
    public boolean stop(Context context) {
        try {
            stopRecording(context);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void onError() {
        setError(INTERNAL_ERROR);
        mWaveRecorder.release();
        mWaveRecorder = null;
        setState(IDLE_STATE);
    }

    private File createCallFile(Context context, String ext, File sampleDir) throws IOException {
        // Length 0 because the call length is not known yet; saveRecording later renames the file
        // using the real length.
        String filePath = StorageManager.createCallFile(incomingCall, this.incomingNumber, new Date(), 0) + ext;
        File file = new File(filePath);
        file.createNewFile();
        return file;
    }

    /**
     * Repeated transitions to the same state are dropped, so a stop while already IDLE does not
     * notify the listener again.
     */
    private void setState(int state) {
        if (state == mState) {
            return;
        }
        signalStateChanged(state);
    }

    private void signalStateChanged(int state) {
        int oldState = mState;
        mState = state;
        if (mOnStateChangedListener != null) {
            mOnStateChangedListener.onStateChanged(state, oldState);
        }
    }

    private void setError(int error) {
        if (mOnStateChangedListener != null) {
            mOnStateChangedListener.onError(error);
        }
    }

    /**
     * DEFAULT and THREE_GPP fall through to AMR_NB. The WAV path never calls this because it uses
     * WaveRecorder.
     */
    private int getEncoding(int outputFormat) {
        switch (outputFormat) {
            case MediaRecorder.OutputFormat.MPEG_4: return MediaRecorder.AudioEncoder.AAC;
            case MediaRecorder.OutputFormat.AMR_WB: return MediaRecorder.AudioEncoder.AMR_WB;
            case MediaRecorder.OutputFormat.WEBM: return MediaRecorder.AudioEncoder.VORBIS;
            default: return MediaRecorder.AudioEncoder.AMR_NB;
        }
    }
}
