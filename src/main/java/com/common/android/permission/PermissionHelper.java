package com.common.android.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.analyticscenter.utils.AppPlateform;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the user for runtime permissions, with an optional explanation shown first.
 * The activity passes its permission and activity results on through
 * {@link #notifyPermissionsChange} and {@link #checkPermissionsGranted}.
 */
public class PermissionHelper {
    private static final String TAG = "PermissionHelper";
    private static final String SP_PERMISSION = "sharedPre_permission";
    private static final String UNITY_GAME_OBJECT = "PermissionHelper";
    public static final int REQ_CODE_PERMISSION = 0xB1;

    private static PermissionHelper instance;

    private Context mContext;
    private UnityMessageListener unityMessageListener;

    // the request waiting for the user's answer
    private Activity mActivity;
    private PermissionListener mListener;
    private String[] mPermissions;

    public static PermissionHelper getInstance() {
        if (instance == null) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    public static void destroy() {
        instance = null;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void setUnityMessageListener(UnityMessageListener unityMessageListener) {
        this.unityMessageListener = unityMessageListener;
    }

    /**
     * Whether the user has already been asked for one of these permissions, denied it and checked
     * "don't ask again": the system would then deny a new request without showing anything.
     */
    public boolean isPermissionRationaleChecked(Activity activity, String[] permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        SharedPreferences sp = activity.getSharedPreferences(SP_PERMISSION, Context.MODE_PRIVATE);
        for (String permission : getDeniedPermissions(activity, permissions)) {
            if (sp.getBoolean(permission, false) && !activity.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requests the permissions that are not granted yet. When both title and msg are given, a dialog
     * with them explains the request first.
     */
    public void requestPermissionWithText(final Activity activity, String title, String msg,
                                          PermissionListener listener, String... permissions) {
        mActivity = activity;
        mListener = listener;
        mPermissions = permissions;

        final String[] denied = getDeniedPermissions(activity, permissions).toArray(new String[0]);
        if (denied.length == 0) {
            notifyResult(true);
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // granted at install time only, so the missing ones cannot be requested
            notifyResult(false);
            return;
        }
        if (title != null && msg != null) {
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions(activity, denied);
                        }
                    })
                    .show();
        } else {
            requestPermissions(activity, denied);
        }
    }

    /**
     * Called with the result of the system's permission request; ignored when no request waits.
     */
    public void notifyPermissionsChange(String[] permissions, int[] grantResults) {
        Log.d(TAG, "notifyPermissionsChange");
        if (mPermissions == null) {
            return;
        }
        boolean granted = grantResults != null && grantResults.length > 0;
        if (granted) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
        }
        notifyResult(granted);
    }

    /**
     * Called with an activity result: for this helper's request code, the permissions of the waiting
     * request are checked again.
     */
    public void checkPermissionsGranted(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQ_CODE_PERMISSION || mPermissions == null) {
            return;
        }
        Context context = mActivity != null ? mActivity : mContext;
        notifyResult(getDeniedPermissions(context, mPermissions).isEmpty());
    }

    private void requestPermissions(Activity activity, String[] permissions) {
        SharedPreferences.Editor editor = activity.getSharedPreferences(SP_PERMISSION, Context.MODE_PRIVATE).edit();
        for (String permission : permissions) {
            editor.putBoolean(permission, true);
        }
        editor.apply();
        activity.requestPermissions(permissions, REQ_CODE_PERMISSION);
    }

    private List<String> getDeniedPermissions(Context context, String[] permissions) {
        List<String> denied = new ArrayList<String>();
        for (String permission : permissions) {
            if (context.checkPermission(permission, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    private void notifyResult(boolean granted) {
        PermissionListener listener = mListener;
        String[] permissions = mPermissions;
        mActivity = null;
        mListener = null;
        mPermissions = null;

        if (listener != null) {
            if (granted) {
                listener.onPermissionGranted(permissions);
            } else {
                listener.onPermissionDenied();
            }
        }
        if (AppPlateform.isUnity3D() && unityMessageListener != null) {
            unityMessageListener.sendMessage(UNITY_GAME_OBJECT,
                    granted ? "OnPermissionGranted" : "OnPermissionDenied",
                    TextUtils.join(",", permissions));
        }
    }
}
