// Stand-in for the Google Drive API, which can't be had here as a package that runs: a small
// working store that keeps folders and files as folders and files under the app's files folder
// (files/drive). What it lists and reports is what was stored there; it has no trash.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.io.File;

public final class Drive {
    public static final Api<Void> API = new Api<>("Drive.API");
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final DriveApi DriveApi = new DriveApi();

    private Drive() {
    }

    /** The folder that holds the store's root. */
    public static File store(GoogleApiClient client) {
        return new File(client.getContext().getFilesDir(), "drive");
    }
}
