// Stand-in for the Google Drive API (see Drive): a stored file; a new title renames it.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public class DriveFile extends DriveResource {

    DriveFile(DriveId driveId) {
        super(driveId);
    }

    public PendingResult<MetadataResult> updateMetadata(GoogleApiClient client, MetadataChangeSet changeSet) {
        DriveId id = driveId;
        if (changeSet.title != null) {
            DriveId renamed = driveId.parent().child(changeSet.title);
            if (driveId.file(client).renameTo(renamed.file(client))) {
                id = renamed;
            }
        }
        return metadataOf(id, client);
    }
}
