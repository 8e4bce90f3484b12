/*
 * Lazily created single instance with checks and requests for the accounts and storage
 * permissions. The request methods only start the system dialog; the result arrives in the
 * Activity's or Fragment's permission-result callback with request code 1010 for accounts or 1003
 * for storage.
 */
package com.ellalor.file.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

public class PermissionHelper {

    private static PermissionHelper instance;

    /**
     * Created on first use without locking; the object has no fields of its own, so every instance
     * behaves the same.
     */
    public static PermissionHelper getInstance() {
        if (instance == null)
            instance = new PermissionHelper();

        return instance;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasAccountsPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestAccountsPermission(Context context) {
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.GET_ACCOUNTS}, 1010);
        }
    }


    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasStoragePermission(Context context) {
        // Below Android 6.0 permissions are granted at install time, so true is returned without a
        // check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * Requests write and read storage together; a non-Activity context cannot start the request,
     * so a short toast is shown instead.
     */
    public void requestStoragePermission(Context context) {
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1003);
        } else {
            Toast.makeText(context, "Request permission have to called from Activity", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The result goes to the fragment's own callback; below M nothing is requested, matching
     * hasStoragePermission, which treats storage as granted there.
     */
    public void requestStoragePermissionFromFragment(Fragment fragment) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1003);
        }
    }

}
