package com.sollatra.automaticcallrecorder.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * All checks go through ContextCompat and ActivityCompat. Each method reads the permission state
 * at the moment it is called and keeps nothing between calls.
 */
public class PermissionsHelper {

    /**
     * Checks the necessary permissions to work with the phone's internal storage.
     *
     * @param activity {@link Activity} calling method.
     * @param request  {@code true} if this method start permission request, {@code false} otherwise.
     * @return {@code true} if you have the necessary permissions, {@code false} otherwise.
     */
    public static boolean checkStoragePermission(Activity activity, boolean request) {
        // Uses request code 0, so the result callback cannot tell this request apart from any
        // other request sent with code 0.
        return checkStoragePermission(activity, request, 0);
    }

    /**
     * Checks the necessary permissions to work with the phone internal storage.
     *
     * @param activity    {@link Activity} calling method.
     * @param request     {@code true} if this method start permission request, {@code false} otherwise.
     * @param requestCode request code.
     * @return {@code true} if you have the necessary permissions, {@code false} otherwise.
     */
    public static boolean checkStoragePermission(Activity activity, boolean request, int requestCode) {
        int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Both a denied and a never-requested permission land here. The method still returns false
        // after sending a request, because the user's answer arrives later in the activity's
        // onRequestPermissionsResult with this request code.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (request) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Determines whether the {@link android.provider.Settings#ACTION_APPLICATION_DETAILS_SETTINGS} activity
     * should be shown instead of a storage permission rationale.
     *
     * @param activity {@link Activity} calling method.
     * @return {@code true} if no rationale should be shown for the storage permission, {@code false} otherwise.
     */
    public static boolean shouldOpenSettings(Activity activity) {
        // The rationale check is also false before the permission has ever been requested. So true
        // here does not by itself mean the user has chosen not to be asked again.
        return !ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Checks the necessary permissions for correct use of the application.
     *
     * @param context {@link Context} calling method.
     * @return {@code true} if you have the necessary permissions, {@code false} otherwise.
     */
    public static boolean checkAllPermissions(Context context) {
        int microphonePermission =
                ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
        int storagePermission =
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int contactsPermission =
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
        int phoneStatePermission =
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);

        // All four must be granted; any single denial gives false.
        return microphonePermission == PackageManager.PERMISSION_GRANTED &&
                storagePermission == PackageManager.PERMISSION_GRANTED &&
                contactsPermission == PackageManager.PERMISSION_GRANTED &&
                phoneStatePermission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks whether you show the explanation in relation to permissions.
     *
     * @param activity {@link Activity} calling method.
     * @return {@code true} if you necessary to show the explanation, {@code false} otherwise.
     */
    public static boolean shouldShowRationale(Activity activity) {
        // True as soon as any one of the four permissions calls for a rationale. Evaluation stops
        // at the first true.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.RECORD_AUDIO) ||
                ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.READ_CONTACTS) ||
                ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Checks the necessary permissions for correct use of the application.
     *
     * @param activity    {@link Activity} calling method.
     * @param request     {@code true} if this method start permission request, {@code false} otherwise.
     * @param requestCode request code.
     * @return {@code true} if you have the necessary permissions, {@code false} otherwise.
     */
    public static boolean checkAllPermissions(Activity activity, boolean request, int requestCode) {
        int microphonePermission =
                ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
        int storagePermission =
                ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int contactsPermission =
                ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS);
        int phoneStatePermission =
                ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);

        // This checks the same four permissions as the Context overload, so the two lists have to
        // be changed together.
        if (microphonePermission == PackageManager.PERMISSION_GRANTED &&
                storagePermission == PackageManager.PERMISSION_GRANTED &&
                contactsPermission == PackageManager.PERMISSION_GRANTED &&
                phoneStatePermission == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        if (request) {
            // All four are requested even if some are already granted. Grant results come back in
            // this array order (storage, audio, contacts, phone state), which differs from the
            // check order above.
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.READ_CONTACTS,
                            Manifest.permission.READ_PHONE_STATE},
                    requestCode);
        }
        // Also reached right after a request is sent, since the outcome is delivered
        // asynchronously.
        return false;
    }
}
