// Stand-in for the Google Drive API (see Drive): the root folder and new, empty contents.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class DriveApi {

    public interface DriveContentsResult extends Result {
        DriveContents getDriveContents();
    }

    public interface MetadataBufferResult extends Result {
        MetadataBuffer getMetadataBuffer();
    }

    public DriveFolder getRootFolder(GoogleApiClient client) {
        Drive.store(client).mkdirs();
        return new DriveId("").asDriveFolder();
    }

    /**
     * Always succeeds at once with an in-memory buffer, whereas the Drive API asks the service and
     * may report a failure.
     */
    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        final DriveContents contents = new DriveContents();
        return new PendingResult<DriveContentsResult>(new DriveContentsResult() {
            @Override
            public Status getStatus() {
                return Status.SUCCESS;
            }

            @Override
            public DriveContents getDriveContents() {
                return contents;
            }
        });
    }
}
