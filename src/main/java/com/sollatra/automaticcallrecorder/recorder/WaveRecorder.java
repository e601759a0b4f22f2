package com.sollatra.automaticcallrecorder.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Records 16-bit PCM from AudioRecord into a WAV file. A thread reads the samples, boosts them by
 * gainBoost dB and appends them; stop() writes the sizes into the header.
 */
public class WaveRecorder {

    public enum State {READY, RECORDING, PAUSED, ERROR, STOPPED}

    public interface OnRecordListener {
        void onError();
    }

    private static final int HEADER_SIZE = 44;

    private final AudioRecord mAudioRecord;
    private final int mSampleRate;
    private final short mChannels;
    private final int mBufferSize;
    private final float mGain;
    private final List<AudioEffect> mEffects = new ArrayList<>();

    private volatile State mState = State.READY;
    private String mPath;
    private RandomAccessFile mFile;
    private long mDataLength;
    private Thread mThread;
    private OnRecordListener mListener;

    /**
     * Throws IllegalStateException when AudioRecord can't be set up with this source and rate.
     * compressed is accepted for the callers' sake: a WAV file is always uncompressed PCM.
     */
    public WaveRecorder(int audioSource, int sampleRate, boolean stereo, boolean compressed,
                        boolean gainControl, boolean noiseReduce, boolean echoCanceler, int gainBoost) {
        mSampleRate = sampleRate;
        mChannels = (short) (stereo ? 2 : 1);
        int channelConfig = stereo ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        if (minBufferSize <= 0) {
            throw new IllegalStateException("Unsupported sample rate " + sampleRate);
        }
        mBufferSize = minBufferSize * 2;
        try {
            mAudioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, mBufferSize);
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException("Audio source " + audioSource + " can't be used", e);
        }
        if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            mAudioRecord.release();
            throw new IllegalStateException("Audio source " + audioSource + " can't be used");
        }
        mGain = (float) Math.pow(10, gainBoost / 20.0);

        int session = mAudioRecord.getAudioSessionId();
        if (gainControl && AutomaticGainControl.isAvailable())
            addEffect(AutomaticGainControl.create(session));
        if (noiseReduce && NoiseSuppressor.isAvailable())
            addEffect(NoiseSuppressor.create(session));
        if (echoCanceler && AcousticEchoCanceler.isAvailable())
            addEffect(AcousticEchoCanceler.create(session));
    }

    private void addEffect(AudioEffect effect) {
        if (effect != null) {
            effect.setEnabled(true);
            mEffects.add(effect);
        }
    }

    public void setOutputFile(String path) {
        mPath = path;
    }

    public void setOnErrorListener(OnRecordListener listener) {
        mListener = listener;
    }

    public State getState() {
        return mState;
    }

    /**
     * Opens the output file and writes a header whose sizes stop() fills in.
     */
    public void prepare() {
        try {
            mFile = new RandomAccessFile(mPath, "rw");
            mFile.setLength(0);
            writeHeader();
            mDataLength = 0;
            mState = State.READY;
        } catch (IOException e) {
            mState = State.ERROR;
        }
    }

    public void start() {
        if (mState != State.READY) {
            return;
        }
        mAudioRecord.startRecording();
        mState = State.RECORDING;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, "WaveRecorder");
        mThread.start();
    }

    private void record() {
        short[] samples = new short[mBufferSize / 2];
        byte[] bytes = new byte[samples.length * 2];
        while (mState == State.RECORDING) {
            int read = mAudioRecord.read(samples, 0, samples.length);
            try {
                if (read < 0) {
                    throw new IOException("AudioRecord read error " + read);
                }
                for (int i = 0; i < read; i++) {
                    int sample = Math.round(samples[i] * mGain);
                    sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
                    bytes[i * 2] = (byte) sample;
                    bytes[i * 2 + 1] = (byte) (sample >> 8);
                }
                mFile.write(bytes, 0, read * 2);
                mDataLength += read * 2;
            } catch (IOException e) {
                mState = State.ERROR;
                if (mListener != null) {
                    mListener.onError();
                }
            }
        }
    }

    /**
     * Stops recording, completes the header and returns the recorded length in whole seconds.
     */
    public int stop() {
        if (mState == State.RECORDING) {
            mState = State.STOPPED;
            try {
                mThread.join();
            } catch (InterruptedException ignored) {
            }
        }
        mAudioRecord.stop();
        try {
            writeHeader();
            mFile.close();
        } catch (IOException e) {
            mState = State.ERROR;
        }
        return (int) (mDataLength / (mSampleRate * mChannels * 2L));
    }

    public void release() {
        if (mState == State.RECORDING) {
            mState = State.STOPPED;
        }
        for (AudioEffect effect : mEffects) {
            effect.release();
        }
        mEffects.clear();
        mAudioRecord.release();
        try {
            if (mFile != null)
                mFile.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * The 44-byte RIFF/WAVE header of 16-bit PCM, with the sizes of the data written so far.
     */
    private void writeHeader() throws IOException {
        int byteRate = mSampleRate * mChannels * 2;
        mFile.seek(0);
        mFile.writeBytes("RIFF");
        mFile.writeInt(Integer.reverseBytes((int) (HEADER_SIZE - 8 + mDataLength)));
        mFile.writeBytes("WAVEfmt ");
        mFile.writeInt(Integer.reverseBytes(16));
        mFile.writeShort(Short.reverseBytes((short) 1));
        mFile.writeShort(Short.reverseBytes(mChannels));
        mFile.writeInt(Integer.reverseBytes(mSampleRate));
        mFile.writeInt(Integer.reverseBytes(byteRate));
        mFile.writeShort(Short.reverseBytes((short) (mChannels * 2)));
        mFile.writeShort(Short.reverseBytes((short) 16));
        mFile.writeBytes("data");
        mFile.writeInt(Integer.reverseBytes((int) mDataLength));
        mFile.seek(HEADER_SIZE + mDataLength);
    }
}
