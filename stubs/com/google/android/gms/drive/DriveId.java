// Stand-in for the Google Drive API (see Drive): identifies a folder or file by its path in the
// store.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;

public class DriveId {
    private static final String PREFIX = "DriveId:";
    private final String path;

    DriveId(String path) {
        this.path = path;
    }

    public static DriveId decodeFromString(String encoded) {
        if (!encoded.startsWith(PREFIX)) {
            throw new IllegalArgumentException("Not a DriveId: " + encoded);
        }
        return new DriveId(encoded.substring(PREFIX.length()));
    }

    public String encodeToString() {
        return PREFIX + path;
    }

    public DriveFolder asDriveFolder() {
        return new DriveFolder(this);
    }

    public DriveFile asDriveFile() {
        return new DriveFile(this);
    }

    DriveId child(String title) {
        // Unlike a Drive id, which stays with its resource, this id is its path, so a rename
        // changes it.
        return new DriveId(path.isEmpty() ? title : path + "/" + title);
    }

    DriveId parent() {
        int slash = path.lastIndexOf('/');
        return new DriveId(slash < 0 ? "" : path.substring(0, slash));
    }

    File file(GoogleApiClient client) {
        return new File(Drive.store(client), path);
    }
}
