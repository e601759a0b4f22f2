/*
 * Shows a seek bar row whose range comes from XML. The value lives in mProgress: it is pushed into
 * the bar each time the row is bound, and taken back from the bar when the user drags it.
 */
package com.sollatra.automaticcallrecorder.views;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.sollatra.automaticcallrecorder.R;

/**
 * A preference row with a seek bar from 0 to the android:max given in XML. The owner reads and
 * stores the value through getProgress and setProgress.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final int mMax;
    private int mProgress;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attribute is read from the android namespace, so the standard android:max attribute
        // works in preference XML; the max is 100 when the attribute is absent.
        mMax = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
        setLayoutResource(R.layout.preference_seekbar);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekbar);
        seekBar.setMax(mMax);
        // The max is set before the progress, so a stored value above the bar's default range is
        // not cut down.
        seekBar.setProgress(mProgress);
        seekBar.setOnSeekBarChangeListener(this);
    }

    public void setProgress(int progress) {
        mProgress = progress;
        // notifyChanged makes the list rebind the row, which puts the new value on the bar.
        notifyChanged();
    }

    public int getProgress() {
        return mProgress;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are taken; setting the bar during binding already matches mProgress.
        if (fromUser) {
            mProgress = progress;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
