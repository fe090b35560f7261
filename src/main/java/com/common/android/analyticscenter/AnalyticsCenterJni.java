package com.common.android.analyticscenter;

import android.content.Context;

/**
 * The Cocos2d-x face of the analytics: it starts the same AnalyticsCenter that the SDK's Java side uses.
 */
public class AnalyticsCenterJni {
    private static AnalyticsCenterJni instance;

    public static synchronized AnalyticsCenterJni getInstace() {
        if (instance == null)
            instance = new AnalyticsCenterJni();
        return instance;
    }

    public void setDebugMode(boolean debugMode) {
        AnalyticsCenter.getInstace().setDebugMode(debugMode);
    }

    public void setPlateform(int plateform) {
        AnalyticsCenter.getInstace().setPlateform(plateform);
    }

    public void startSession(Context context, int analyticsType) {
        AnalyticsCenter.getInstace().startSession(context, analyticsType);
    }
}
