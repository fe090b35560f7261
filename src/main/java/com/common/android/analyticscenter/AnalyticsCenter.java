package com.common.android.analyticscenter;

import android.content.Context;
import android.util.Log;

import com.common.android.analyticscenter.utils.DebugUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the app's analytics events to the platforms that the analytics type names
 * (1 Flurry, 4 Google Analytics, 8 Quantcast, 64 Firebase). In debug mode each event is
 * logged per platform through DebugUtil and shown as a toast.
 */
public class AnalyticsCenter {
    private static final String TAG = "AnalyticsCenter";
    private static final int[] PLATFORMS = {1, 4, 8, 64};
    private static AnalyticsCenter instance;

    private Context context;
    private boolean debugMode = false;
    private int plateform = 32;
    private List<Integer> platforms = new ArrayList<>();

    public static synchronized AnalyticsCenter getInstace() {
        if (instance == null)
            instance = new AnalyticsCenter();
        return instance;
    }

    public static synchronized void destroy() {
        instance = null;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /**
     * @param plateform the store code, 32 Google Play or 33 Amazon
     */
    public void setPlateform(int plateform) {
        this.plateform = plateform;
    }

    public void startSession(Context context, int analyticsType) {
        this.context = context.getApplicationContext();
        platforms.clear();
        for (int platform : PLATFORMS) {
            if ((analyticsType & platform) == platform)
                platforms.add(platform);
        }
        Log.d(TAG, "session started, platforms " + platforms + ", store " + plateform);
        if (debugMode)
            DebugUtil.checkSdkInitInfo(this.context, platforms, true);
    }

    public void sendEvent(String category, String action) {
        sendEvent(category, action, null, -1L);
    }

    public void sendEvent(String category, String action, String label, long value) {
        Log.d(TAG, "event " + category + "/" + action + "/" + label + "/" + value);
        if (debugMode)
            DebugUtil.logEvent(context, platforms, true, category, action, label, value);
    }

    public void endSession() {
        Log.d(TAG, "session ended");
        platforms.clear();
    }
}
