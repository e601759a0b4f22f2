/*
 * Launches whichever activity the manifest marks as LAUNCHER, after optionally copying recordings
 * onto the emulated storage. It answers the activity's last permission request by granting
 * everything, then lets queued main-thread work run. Finally it lays out and draws the window into
 * a bitmap saved as a PNG. The steps run in this order so the screenshot shows the screen after
 * permissions are granted and its work has run.
 */
package com.sollatra.automaticcallrecorder;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does, with Robolectric as the host: launches the manifest's LAUNCHER
 * activity, grants the permissions it asks for as a user would, and writes a PNG of its window to
 * target/screens/main.png. Recordings in the folder named by -Dstart.recordings are put on the
 * device's storage first. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // When the property is set, it must name an existing folder, or listFiles returns null and
        // the loop fails. A file that already exists in the target folder makes Files.copy throw.
        String recordings = System.getProperty("start.recordings");
        if (recordings != null) {
            File folder = new File(Environment.getExternalStorageDirectory(), "CallRecorder");
            folder.mkdirs();
            for (File file : new File(recordings).listFiles())
                Files.copy(file.toPath(), new File(folder, file.getName()).toPath());
        }

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is loaded by the name in the resolved intent, so the test is not tied
        // to one activity class.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // Made visible so the window's decor view is attached before it is drawn.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();

        // Only the most recent request is answered; an activity that asks for no permissions skips
        // this step.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            // Grants the permissions on the package manager, then delivers a matching all-granted
            // result to the activity, as the system would after the user agrees.
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        ShadowLooper.idleMainLooper();

        View root = activity.getWindow().getDecorView();
        // At xhdpi, 360 × 640 dp is 720 × 1280 px, matching the configured qualifiers.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/main.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("StartApp: wrote " + out.getAbsolutePath());
    }
}
