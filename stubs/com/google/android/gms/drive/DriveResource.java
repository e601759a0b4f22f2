// Stand-in for the Google Drive API (see Drive): what folders and files share. A resource that is
// not in the store answers with status 1502, resource not available.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;

public abstract class DriveResource {
    static final Status RESOURCE_NOT_AVAILABLE = new Status(1502);

    public interface MetadataResult extends Result {
        Metadata getMetadata();
    }

    final DriveId driveId;

    DriveResource(DriveId driveId) {
        this.driveId = driveId;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
        return metadataOf(driveId, client);
    }

    static PendingResult<MetadataResult> metadataOf(DriveId id, GoogleApiClient client) {
        File file = id.file(client);
        // Unlike Drive's fixed metadata snapshot, the Metadata made here reads folder state and
        // write access from disk each time it is asked.
        final Metadata metadata = file.exists() ? new Metadata(id, file) : null;
        return new PendingResult<MetadataResult>(new MetadataResult() {
            @Override
            public Status getStatus() {
                return metadata != null ? Status.SUCCESS : RESOURCE_NOT_AVAILABLE;
            }

            @Override
            public Metadata getMetadata() {
                return metadata;
            }
        });
    }
}
