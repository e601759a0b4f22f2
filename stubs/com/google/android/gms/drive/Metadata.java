// Stand-in for the Google Drive API (see Drive): what the store says of a folder or file.
package com.google.android.gms.drive;

import java.io.File;

public class Metadata {
    private final DriveId driveId;
    private final File file;

    Metadata(DriveId driveId, File file) {
        this.driveId = driveId;
        this.file = file;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public String getTitle() {
        return file.getName();
    }

    public boolean isFolder() {
        return file.isDirectory();
    }

    /** The store has no trash: what is in it is not trashed. */
    public boolean isTrashed() {
        return false;
    }

    public boolean isEditable() {
        return file.canWrite();
    }
}
