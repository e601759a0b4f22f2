package com.sollatra.automaticcallrecorder;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sollatra.automaticcallrecorder.adapters.Call;
import com.sollatra.automaticcallrecorder.core.BookmarkProvider;
import com.sollatra.automaticcallrecorder.core.CallProvider;
import com.sollatra.automaticcallrecorder.core.StorageManager;
import com.sollatra.automaticcallrecorder.receiver.CallReceiver;
import com.sollatra.automaticcallrecorder.recorder.AudioService;
import com.sollatra.automaticcallrecorder.utils.Settings;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the device's part (permissions, files on storage, waiting for background
 * work) and a fresh start of the app's process-wide state before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {

    protected Application app;

    @Before
    public void freshProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new process starts with no open databases and no call in progress.
        setStatic(CallProvider.class, "sInstance", null);
        setStatic(BookmarkProvider.class, "sInstance", null);
        setStatic(CallReceiver.class, "recording", false);
        setStatic(CallReceiver.class, "incoming", false);
        setStatic(CallReceiver.class, "reservedNumber", null);
    }

    protected void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE);
    }

    /** Launches the app with the permissions granted and the policy accepted. */
    protected MainActivity startMain() {
        grantPermissions();
        new Settings(app).setAcceptedPolicy();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Android binds the player to AudioService. */
    protected ServiceController<AudioService> bindAudioService() {
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.get().onBind(new Intent("android.media.browse.MediaBrowserService")));
        return service;
    }

    /** A recording file on storage, named as the recorder names it. */
    protected static File recordingFile(boolean incoming, String number, long date, long duration, String ext) throws IOException {
        new File(StorageManager.getPath()).mkdirs();
        File file = new File(StorageManager.createCallFile(incoming, number, new Date(date), duration) + ext);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        return file;
    }

    /** A recording as the recorder leaves it: its file and its row. */
    protected Call addCall(String number, long date, boolean incoming, boolean favourite) throws IOException {
        CallProvider provider = CallProvider.getInstance(app);
        // Opened first: creating the database scans storage for recordings already there.
        provider.getWritableDatabase();
        File file = recordingFile(incoming, number, date, 65000, ".m4a");
        Call call = new Call(app, number, file.getAbsolutePath(), date, 65000, incoming);
        call.setFavourite(favourite);
        provider.addToDatabase(call, provider.getWritableDatabase());
        return call;
    }

    /** The rows the list shows, binding each one; a section header reads "# title". */
    protected static List<String> shownRows(MainActivity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerview);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View view = holder.itemView;
            rows.add(view instanceof TextView ? "# " + ((TextView) view).getText()
                    : ((TextView) view.findViewById(R.id.name)).getText().toString());
        }
        return rows;
    }

    /** The action bar's menu, as the user sees it. */
    protected static Menu optionsMenu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
    }

    protected static MaterialDialog latestDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name) throws Exception {
        for (Class<?> type = owner.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null)
                    throw e;
            }
        }
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
