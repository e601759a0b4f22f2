// Stand-in for the Google Drive API (see Drive): the bytes of a file before it is created.
package com.google.android.gms.drive;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class DriveContents {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public OutputStream getOutputStream() {
        return bytes;
    }

    byte[] toByteArray() {
        return bytes.toByteArray();
    }
}
