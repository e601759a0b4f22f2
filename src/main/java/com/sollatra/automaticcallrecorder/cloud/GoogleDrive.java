/*
 * Uploads recording files to Google Drive into a group-named subfolder of a top-level "Recordings"
 * folder, and changes the title or starred flag of existing Drive files. The encoded DriveId of
 * the top-level folder is cached in mId and saved in shared preferences under FOLDER_ID, so later
 * uploads reuse it. An upload runs on a background task: copy the file into new Drive contents,
 * resolve or create the main folder, resolve or create the section folder, then create the file
 * there. Folder helpers block on await(), so they are called from the background tasks.
 */
package com.sollatra.automaticcallrecorder.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.sollatra.automaticcallrecorder.utils.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GoogleDrive {

    /**
     * Preference keys; FOLDER_ID holds the encoded DriveId of the top-level folder.
     */
    public static final String PERSONAL_NAME = "_PREFERENCE_PERSONAL_NAME";
    public static final String PERSONAL_EMAIL = "_PREFERENCE_PERSONAL_EMAIL";
    public static final String FOLDER_ID = "_FOLDER_ID";
    private static final String FOLDER_TITLE = "Recordings";
    /**
     * Cached encoded DriveId of the top-level folder, or null when it is unknown or was found
     * trashed; shared by the folder helpers.
     */
    private String mId = null;
    private Context mContext;
    private SharedPreferences preferences;

    /**
     * Restores the cached folder id, which is null if no id was ever saved.
     */
    public GoogleDrive(Context context) {
        this.mContext = context;
        this.preferences = context.getSharedPreferences(Settings.KEY, Context.MODE_PRIVATE);
        this.mId = preferences.getString(FOLDER_ID, null);
    }

    /**
     * Writing null through SharedPreferences.Editor removes the FOLDER_ID entry, so a new instance
     * starts without a cached folder.
     */
    public void clearPreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(FOLDER_ID, null);
        editor.apply();
    }

    /**
     * Returns at once; the upload and its folder lookups run on CreateFileAsyncTask, and the
     * resulting Metadata is not passed back to the caller.
     */
    public void uploadFile(String uploadFileType, String group, File filePath) {
        new CreateFileAsyncTask(mContext, uploadFileType, group, filePath).execute();
    }

    public void rename(GoogleApiClient client, String name, String fId) {
        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setTitle(name)
                .build();
        // With a disconnected client nothing is sent and the rename is silently dropped.
        if (client.isConnected()) {
            new UpdateMetadataAsyncTask(client, changeSet, fId).execute();
        }
    }

    public void setStarred(GoogleApiClient client, boolean starred, String fId) {
        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setStarred(starred)
                .build();
        // Same rule as rename: the change is dropped unless the client is connected.
        if (client.isConnected()) {
            new UpdateMetadataAsyncTask(client, changeSet, fId).execute();
        }
    }

    /**
     * Gets the main folder in order: cached id, then a search of the Drive root by title, then a
     * new folder. Returns null if none can be found or created, and lets IllegalStateException
     * from getFolder pass to the caller.
     */
    private DriveFolder initializeMainFolder(GoogleApiClient client) throws IllegalStateException {
        // Must run before the null check: for a trashed cached folder getFolder resets mId to
        // null, which sends control into the search-or-create branch.
        DriveFolder mainFolder = getFolder(mId, client, true);
        if (mId == null) {
            String id = findFolder(Drive.DriveApi.getRootFolder(client), FOLDER_TITLE, client, true);
            if (id != null) {
                mId = id;
            } else {
                mId = createFolder(client, FOLDER_TITLE, Drive.DriveApi.getRootFolder(client), true);
            }

            if (mId == null) {
                return null;
            }

            mainFolder = getFolder(mId, client, true);
        }
        return mainFolder;
    }

    /**
     * Finds a non-trashed, editable folder titled group under the main folder, creating one if
     * needed; isMain false keeps mId and the preferences untouched. Returns null if creating or
     * fetching fails.
     */
    private DriveFolder getSectionFolder(GoogleApiClient client, DriveFolder mainFolder, String group) {
        DriveFolder sectionFolder = null;
        String id = findFolder(mainFolder, group, client, false);
        if (id == null) {
            id = createFolder(client, group, mainFolder, false);
        }
        if (id != null) {
            sectionFolder = getFolder(id, client, false);
        }
        return sectionFolder;
    }

    /**
     * Blocking metadata fetch that returns the folder only when it exists and is not trashed.
     * Returns null for a null id or a failed fetch, except status 1502, which throws.
     */
    private DriveFolder getFolder(String id, GoogleApiClient client, boolean isMain) throws IllegalStateException {
        DriveFolder folder = null;

        if (id != null) {
            DriveId driveId = DriveId.decodeFromString(id);
            folder = driveId.asDriveFolder();
            DriveResource.MetadataResult metadataResult =
                    folder.getMetadata(client).await();
            if (!metadataResult.getStatus().isSuccess()) {
                // 1502: Drive resource not available
                if (metadataResult.getStatus().getStatusCode() == 1502) {
                    throw new IllegalStateException("Drive not available");
                }
                folder = null;
            } else {
                Metadata metadata = metadataResult.getMetadata();
                if (metadata.isTrashed()) {
                    // A trashed main folder also clears the cache, so initializeMainFolder looks
                    // it up again.
                    if (isMain) {
                        mId = null;
                    }
                    folder = null;
                }
            }
        }

        return folder;
    }

    /**
     * Scans the direct children and returns the id of the first non-trashed, editable folder whose
     * title equals folderName, ignoring case, so "recordings" matches "Recordings". Returns null
     * when listing fails or nothing matches.
     */
    private String findFolder(DriveFolder parentFolder, String folderName, GoogleApiClient client, boolean isMainFolder) {
        String folderId = null;

        DriveApi.MetadataBufferResult result =
                parentFolder.listChildren(client).await();
        if (!result.getStatus().isSuccess()) {
            return folderId;
        }
        MetadataBuffer buffer = result.getMetadataBuffer();

        for (int i = 0; i < buffer.getCount(); i++) {
            Metadata metadata = buffer.get(i);

            if (metadata.isFolder() && !metadata.isTrashed() && metadata.isEditable()) {
                if (metadata.getTitle().equalsIgnoreCase(folderName)) {
                    folderId = metadata.getDriveId().encodeToString();
                    // Found main folders are saved so later instances skip the search.
                    if (isMainFolder) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString(FOLDER_ID, folderId);
                        editor.apply();
                    }
                    // The buffer is released on both exits, the match here and the miss below.
                    buffer.release();
                    return folderId;
                }
            }
        }
        buffer.release();
        return null;
    }

    /**
     * Creates a folder with a fixed description and returns its encoded id, or null if creation
     * fails; for the main folder the id is also saved to preferences.
     */
    private String createFolder(GoogleApiClient client, String folderName, DriveFolder parentFolder, boolean isMainFolder) {
        String folderId = null;

        DriveFolder.DriveFolderResult fResult = parentFolder.createFolder(
                client, new MetadataChangeSet.Builder()
                        .setTitle(folderName)
                        .setDescription("Voice Recorder Folder")
                        .build()).await();
        if (!fResult.getStatus().isSuccess()) {
            return folderId;
        } else {
            folderId = fResult.getDriveFolder().getDriveId().encodeToString();
            if (isMainFolder) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(FOLDER_ID, folderId);
                editor.apply();
            }
        }
        return folderId;
    }

    //region AsyncTask
    private class CreateFileAsyncTask extends ApiClientAsyncTask<Void, Void, Metadata> {
        /**
         * Local file whose bytes and name become the Drive file; fileType is used as its MIME
         * type.
         */
        private File mFile;
        private String fileType;
        private String group;

        public CreateFileAsyncTask(Context context, String uploadFileType,
                                   String group, File filePath) {
            super(context);
            fileType = uploadFileType;
            mFile = filePath;
            this.group = group;
        }

        /**
         * Returns the new file's Metadata, or null if any step fails: contents, copy, folder
         * lookup, creation or metadata fetch. A Drive status of 1502 ends up here as a caught
         * IllegalStateException.
         */
        @Override
        protected Metadata doInBackgroundConnected(Void... params) {
            DriveApi.DriveContentsResult result = Drive.DriveApi.newDriveContents(
                    getGoogleApiClient()).await();
            if (!result.getStatus().isSuccess()) {
                return null;
            }
            final DriveContents driveContents = result.getDriveContents();

            // The bytes are copied into the contents before any folder work, so a failed folder
            // lookup discards a finished copy.
            OutputStream outputStream = driveContents.getOutputStream();

            try {
                InputStream is = new FileInputStream(mFile);
                final int CHUNK = 1024;
                byte[] buffer = new byte[CHUNK];
                int len;
                // read returns -1 at end of file, which ends the loop; each pass writes only the
                // len bytes just read, e.g. 300 on a last partial chunk.
                while ((len = is.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, len);
                }
                is.close();
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                    .setTitle(mFile.getName())
                    .setMimeType(fileType)
                    .build();

            DriveFolder sectionFolder;

            try {
                DriveFolder mainFolder = initializeMainFolder(getGoogleApiClient());
                if (mainFolder == null) {
                    return null;
                }
                sectionFolder = getSectionFolder(getGoogleApiClient(), mainFolder, group);
            } catch (IllegalStateException ignored) {
                return null;
            }

            if (sectionFolder == null) {
                return null;
            }

            // Creating the file commits the filled contents into the section folder under the
            // title and MIME type set above.
            DriveFolder.DriveFileResult fileResult = sectionFolder.createFile(
                    getGoogleApiClient(), changeSet, driveContents)
                    .await();
            if (!fileResult.getStatus().isSuccess()) {
                return null;
            }

            DriveResource.MetadataResult metadataResult = fileResult.getDriveFile().getMetadata(getGoogleApiClient()).await();
            if (!metadataResult.getStatus().isSuccess()) {
                return null;
            }
            return metadataResult.getMetadata();
        }
    }

    /**
     * Applies one metadata change to the file named by the encoded id fId; the result of the
     * update is not checked.
     */
    private class UpdateMetadataAsyncTask extends AsyncTask<Void, Void, Void> {

        final MetadataChangeSet metadataChangeSet;
        final String fId;
        private GoogleApiClient googleApiClient;

        public UpdateMetadataAsyncTask(GoogleApiClient googleApiClient, MetadataChangeSet metadataChangeSet, String fId) {
            this.googleApiClient = googleApiClient;
            this.metadataChangeSet = metadataChangeSet;
            this.fId = fId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // fId must be an encoded DriveId string, as produced by encodeToString.
            DriveId driveId = DriveId.decodeFromString(fId);
            DriveFile file = driveId.asDriveFile();
            file.updateMetadata(googleApiClient, metadataChangeSet).await();
            return null;
        }
    }
    //endregion
}
