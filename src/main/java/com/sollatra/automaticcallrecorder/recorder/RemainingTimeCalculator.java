package com.sollatra.automaticcallrecorder.recorder;

import android.os.Environment;

import java.io.File;

/**
 * Tells whether there is room left for a recording: on the storage of the file being recorded
 * once one is set, on the external storage before that.
 */
public class RemainingTimeCalculator {

    private File mFile;

    public void reset() {
        mFile = null;
    }

    public void setFile(String path) {
        mFile = new File(path);
    }

    public boolean diskSpaceAvailable() {
        File where = mFile != null ? mFile.getAbsoluteFile().getParentFile() : Environment.getExternalStorageDirectory();
        return where.getUsableSpace() > 0;
    }
}
