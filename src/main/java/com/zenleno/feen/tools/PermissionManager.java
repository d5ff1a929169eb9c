/*
 * Runtime-permission helpers. checkForPermission returns true when the permission is already
 * granted; otherwise it asks for it, first through an explanation dialog if Android says one is
 * due, and returns false. The activity's result callback then passes through
 * onRequestPermissionsResult, which matches the request code and reads the first grant result.
 */
package com.zenleno.feen.tools;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.zenleno.feen.R;

public class PermissionManager {
    public static final String PERMISSION_READ_PHONE_STATE = Manifest.permission.READ_PHONE_STATE;
    public static final int REQUEST_CODE_READ_PHONE_STATE = 5;
    public static final String PERMISSION_READ_CONTACTS = Manifest.permission.READ_CONTACTS;
    public static final int REQUEST_CODE_READ_CONTACTS = 6;

    /**
     * False means the request is still pending, not refused; the answer arrives later in the
     * activity's callback.
     */
    public static boolean checkForPermission(final Activity activity, final String permissionTag, final int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, permissionTag)
                != PackageManager.PERMISSION_GRANTED) { //not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionTag)) { //explanation needed

                // The system prompt is only requested from this dialog's ok().
                DialogManager.showConfirmDialog(activity, activity.getString(R.string.label_msg_permission_explanation), new DialogManager.Confirm() {
                    @Override
                    public void ok() {
                        ActivityCompat.requestPermissions(activity, new String[]{permissionTag}, requestCode);
                    }
                });
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{permissionTag}, requestCode);
            }

            return false;
        } else { //granted
            return true;
        }
    }

    public static boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults, int targetRequestCode) {
        if (requestCode == targetRequestCode) {
            // Only the first entry is read, since each request asks for a single permission; an
            // empty array, as on a cancelled request, counts as denied.
            return (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
        return false;
    }
}
