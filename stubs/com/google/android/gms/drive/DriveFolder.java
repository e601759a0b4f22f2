// Stand-in for the Google Drive API (see Drive): a stored folder, its children, and new folders
// and files in it.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DriveFolder extends DriveResource {
    private static final Status INTERNAL_ERROR = new Status(8);

    public interface DriveFolderResult extends Result {
        DriveFolder getDriveFolder();
    }

    public interface DriveFileResult extends Result {
        DriveFile getDriveFile();
    }

    DriveFolder(DriveId driveId) {
        super(driveId);
    }

    public PendingResult<DriveApi.MetadataBufferResult> listChildren(GoogleApiClient client) {
        File[] files = driveId.file(client).listFiles();
        final List<Metadata> children = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                children.add(new Metadata(driveId.child(file.getName()), file));
            }
        }
        final Status status = files != null ? Status.SUCCESS : RESOURCE_NOT_AVAILABLE;
        return new PendingResult<DriveApi.MetadataBufferResult>(new DriveApi.MetadataBufferResult() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public MetadataBuffer getMetadataBuffer() {
                return new MetadataBuffer(children);
            }
        });
    }

    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet) {
        final DriveId id = driveId.child(changeSet.title);
        // A title already used in this folder makes mkdir fail and gives status 8, whereas Drive
        // lets several items share one title.
        final Status status = id.file(client).mkdir() ? Status.SUCCESS : INTERNAL_ERROR;
        return new PendingResult<DriveFolderResult>(new DriveFolderResult() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public DriveFolder getDriveFolder() {
                return id.asDriveFolder();
            }
        });
    }

    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents) {
        final DriveId id = driveId.child(changeSet.title);
        Status written = Status.SUCCESS;
        // Writing under a title already used overwrites that file rather than adding a second one
        // as Drive would; a failed write gives status 8.
        try (FileOutputStream out = new FileOutputStream(id.file(client))) {
            out.write(contents.toByteArray());
        } catch (IOException e) {
            written = INTERNAL_ERROR;
        }
        final Status status = written;
        return new PendingResult<DriveFileResult>(new DriveFileResult() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public DriveFile getDriveFile() {
                return id.asDriveFile();
            }
        });
    }
}
