package com.common.android.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Tracks the application's activities: the main one, the top (resumed) one, and whether the main
 * activity is resumed back from another activity of the app.
 */
public class CustomActivityManager implements Application.ActivityLifecycleCallbacks {
    private static CustomActivityManager instance;

    private Application application;
    private Activity mainActivity;
    private Activity topActivity;
    private boolean bResumeFromInAppActivity = false;

    public static synchronized CustomActivityManager getInstance() {
        if (instance == null)
            instance = new CustomActivityManager();
        return instance;
    }

    public static synchronized void destroy() {
        if (instance != null && instance.application != null)
            instance.application.unregisterActivityLifecycleCallbacks(instance);
        instance = null;
    }

    public void setApplication(Application application) {
        if (this.application != null)
            this.application.unregisterActivityLifecycleCallbacks(this);
        this.application = application;
        if (application != null)
            application.registerActivityLifecycleCallbacks(this);
    }

    public Context getApplicationContext() {
        return application;
    }

    public Activity getTopActivity() {
        return topActivity;
    }

    public Activity getMainActivity() {
        return mainActivity;
    }

    public boolean isMainActivity(Activity activity) {
        return activity != null && activity == mainActivity;
    }

    public boolean resumeFromInAppActivity(Activity activity) {
        return isMainActivity(activity) && bResumeFromInAppActivity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (mainActivity == null)
            mainActivity = activity;
        if (topActivity == null)
            topActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        bResumeFromInAppActivity = isMainActivity(activity) && topActivity != null && topActivity != activity;
        topActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity == mainActivity)
            mainActivity = null;
        if (activity == topActivity)
            topActivity = null;
    }
}
