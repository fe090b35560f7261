package com.common.android.analyticscenter;

/**
 * The Unity3D face of the analytics; events go to AnalyticsCenter.
 */
public class AnalyticsManager {
    private static AnalyticsManager instance;

    public static synchronized AnalyticsManager getInstance() {
        if (instance == null)
            instance = new AnalyticsManager();
        return instance;
    }

    public static synchronized void destroy() {
        instance = null;
    }
}
