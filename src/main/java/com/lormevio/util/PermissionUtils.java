/*
 * Runs the runtime-permission flow for one Activity. A chain of with, requestCode and permissions
 * configures an instance; request then either reports an immediate grant or asks the system for
 * only the missing permissions under that request code. When the system answers,
 * handlePermissionResult sorts the results and calls the target's PermissionCallback once, and
 * showSettingsDialog offers a jump to the app's system settings page.
 */
package com.lormevio.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限：请求、结果分发与去设置页的提示
 */
public final class PermissionUtils {
    /**
     * request and handlePermissionResult each call at most one of these two methods per
     * invocation.
     */
    public interface PermissionCallback {
        void onPermissionGranted(int requestCode, List<String> perms);

        void onPermissionDenied(int requestCode, List<String> perms);
    }

    private final Activity activity;
    private String rationale;
    private int requestCode;
    /**
     * Starts empty so request on an unconfigured instance finds nothing missing instead of failing
     * on null.
     */
    private String[] permissions = new String[0];

    private PermissionUtils(Activity activity) {
        this.activity = activity;
    }

    public static PermissionUtils with(Activity activity) {
        return new PermissionUtils(activity);
    }

    public PermissionUtils rationale(String rationale) {
        this.rationale = rationale;
        return this;
    }

    public PermissionUtils requestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public PermissionUtils permissions(String[] permissions) {
        this.permissions = permissions;
        return this;
    }

    /**
     * 已全部授权时直接回调 onPermissionGranted，否则向系统请求
     */
    public void request() {
        List<String> missing = new ArrayList<String>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }
        // With every permission already granted the system dialog is skipped and the callback gets
        // the full configured list; an Activity that does not implement PermissionCallback gets no
        // call at all.
        if (missing.isEmpty()) {
            if (activity instanceof PermissionCallback) {
                ((PermissionCallback) activity).onPermissionGranted(requestCode, java.util.Arrays.asList(permissions));
            }
        } else {
            // Only the missing permissions are requested; the system's answer comes back with this
            // same requestCode.
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), requestCode);
        }
    }

    public static void handlePermissionResult(Object target, int requestCode, String[] permissions, int[] grantResults) {
        if (!(target instanceof PermissionCallback)) {
            return;
        }
        List<String> granted = new ArrayList<String>();
        List<String> denied = new ArrayList<String>();
        // grantResults is read at the same index as permissions, so it must be at least as long.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        // A single denial reports only the denied list, e.g. three permissions with one refused
        // gives onPermissionDenied with that one and the two grants go unreported; an empty
        // permissions array counts as granted with an empty list.
        if (denied.isEmpty()) {
            ((PermissionCallback) target).onPermissionGranted(requestCode, granted);
        } else {
            ((PermissionCallback) target).onPermissionDenied(requestCode, denied);
        }
    }

    public static void showSettingsDialog(final Activity activity, String message, int positiveRes, int negativeRes,
                                          DialogInterface.OnClickListener negativeListener, List<String> perms) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(positiveRes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens this app's details page in system settings, addressed by a
                        // package: URI built from the activity's package name.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton(negativeRes, negativeListener)
                .show();
    }
}
