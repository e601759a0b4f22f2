/*
 * Each test starts from a four-byte recording in the cache and a connected Drive client. It then
 * sets up the folders and the remembered folder id its case needs, and uploads through
 * GoogleDrive. Finally it waits for the copy under the expected folder and checks which folder id
 * was stored in settings.
 */
package com.sollatra.automaticcallrecorder;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.sollatra.automaticcallrecorder.cloud.GoogleDrive;
import com.sollatra.automaticcallrecorder.utils.Settings;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * GoogleDrive's choice of the main folder: the remembered one, else one found by title ignoring
 * case (then remembered), else a new one.
 */
public class DriveTest extends Host {

    private File recording;
    private GoogleApiClient client;

    @Before
    public void aRecording() throws Exception {
        recording = new File(app.getCacheDir(), "c15551234b20261217091500b0003.wav");
        try (FileOutputStream out = new FileOutputStream(recording)) {
            // Four known bytes let uploadAndWait compare the upload byte for byte.
            out.write(new byte[]{4, 5, 6, 7});
        }
        client = new GoogleApiClient.Builder(app).addApi(Drive.API).build();
        client.connect();
    }

    private String createFolder(String title) {
        // Creates the folder at the Drive root and returns its id in the encoded string form that
        // settings keep.
        return Drive.DriveApi.getRootFolder(client).createFolder(client, new MetadataChangeSet.Builder().setTitle(title).build())
                .await().getDriveFolder().getDriveId().encodeToString();
    }

    private void uploadAndWait(String expectedFolder) throws Exception {
        new GoogleDrive(app).uploadFile("audio/x-wav", "Today", recording);
        // The test expects the copy under drive/<folder title>/Today, where Today is the section
        // name passed to uploadFile.
        File uploaded = new File(app.getFilesDir(), "drive/" + expectedFolder + "/Today/" + recording.getName());
        // The length is polled while the looper runs, and the contents are compared only once the
        // whole file has arrived.
        waitFor(() -> uploaded.length() == recording.length());
        assertArrayEquals(new byte[]{4, 5, 6, 7}, java.nio.file.Files.readAllBytes(uploaded.toPath()));
    }

    private String rememberedFolder() {
        return app.getSharedPreferences(Settings.KEY, 0).getString(GoogleDrive.FOLDER_ID, null);
    }

    @Test
    public void theRememberedFolderIsUsedBeforeAnySearch() throws Exception {
        String elsewhere = createFolder("Elsewhere");
        createFolder("Recordings");
        // The remembered id points at Elsewhere while a Recordings folder also exists, so the
        // upload shows which of the two wins.
        new Settings(app).getEditor().putString(GoogleDrive.FOLDER_ID, elsewhere).commit();

        uploadAndWait("Elsewhere");
        // Recordings stays empty, so no title search sent the upload there.
        assertEquals(0, new File(app.getFilesDir(), "drive/Recordings").list().length);
    }

    @Test
    public void aFolderFoundByTitleIgnoringCaseIsUsedAndRemembered() throws Exception {
        String found = createFolder("RECORDINGS");

        uploadAndWait("RECORDINGS");
        // A single folder under drive shows that no second Recordings folder was created beside
        // the one found.
        assertEquals(1, new File(app.getFilesDir(), "drive").list().length);
        assertEquals(found, rememberedFolder());
    }

    @Test
    public void withoutOneTheFolderIsCreatedAndRemembered() throws Exception {
        uploadAndWait("Recordings");
        // The root held no children before the upload, so its first child is the folder just
        // created.
        Metadata created = Drive.DriveApi.getRootFolder(client).listChildren(client).await().getMetadataBuffer().get(0);
        assertEquals("Recordings", created.getTitle());
        assertEquals(created.getDriveId().encodeToString(), rememberedFolder());
    }
}
