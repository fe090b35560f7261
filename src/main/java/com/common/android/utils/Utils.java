package com.common.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class Utils {
    private static final String TAG = "Utils";
    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    /**
     * Whether Google Play services is installed on the device.
     */
    public static boolean checkPlayServices(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Google Play services is not installed");
            return false;
        }
    }

    /**
     * Whether the device has a connected network.
     */
    public static boolean checkNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getMetaData(Context context, String key) {
        return com.common.android.analyticscenter.utils.Util.getMetaData(context, key);
    }
}
