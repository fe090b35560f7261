/*
 * Abstract base for rectangle ads that, unlike BaseBanner, never moves its view between
 * activities. For activities that AdsTools reports as registered for rects, its lifecycle
 * callbacks only forward resume and pause to an optional RectViewLifecycleCallback, and creation
 * of any activity is merely logged. Subclasses supply the views, either a single one or several
 * placed into a caller's container. They also handle RecyclerView holder reuse. Reloading uses the
 * same single-pending Timer that posts to a subclass-provided Handler.
 */
package com.common.android.ads.platform;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.common.android.ads.listener.AdsAnalyticsListener;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.listener.BannerAdsListener;
import com.common.android.ads.listener.NativeAdsListener;
import com.common.android.ads.listener.RectAdsListener;
import com.common.android.ads.tools.AdsTools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseRect implements Application.ActivityLifecycleCallbacks {

    public static final String TABLET_RECT_KEY = "Pad Rect";
    public static final String PHONE_RECT_KEY = "Phone Rect";
    private static final String TAG = "BaseRect";
    private static Map<Activity, ViewGroup> adViewContainerMap = new HashMap<>();
    protected Context context;
    /*
     * Parameters for ad view
     */
    protected String adId;
    protected FrameLayout.LayoutParams adViewLayoutParams;
    protected boolean isDebug = false;
    /*
     * Flag for status of Ad banner
     */
    protected boolean isLoad; // Flag for being loaded
    protected boolean bVisible; // Flag for visible state
    protected boolean isAutoShow; // Flag for auto show while it is loaded
    protected boolean bNeedShow = false;  // Flag for showing when the banner
    protected int loadingCounter = 0;  // Counter for counting failure count when ad banner loading
    protected AdsAnalyticsListener adsAnalyticsListener;
    protected BannerAdsListener bannerAdsListener;
    protected RectAdsListener rectAdsListener;
    protected NativeAdsListener nativeAdsListener;
    protected AdsListener adsListener;
    protected Handler mReloadHandler = null;
    protected int mRefreshInterval = 1000 * 60;
    /**
     * In milliseconds: 60000 for refresh and 5000 for reload.
     */
    protected int mReloadInterval = 1000 * 5;
    protected Timer mTimer = null;
    protected RectViewLifecycleCallback mRectViewLifecycleCallback;

    /**
     * Constructor
     */
    public BaseRect() {
    }

    @Deprecated
    public BaseRect(Context ctx) {
        // Unlike BaseBanner, the context is stored as given, so an Activity passed here is kept.
        this.context = ctx;
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public boolean isLoad() {
        return isLoad;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public void setDebug(boolean debug) {
        isDebug = debug;
    }

    public boolean isAutoShow() {
        return isAutoShow;
    }

    public void setAutoShow(boolean autoShow) {
        isAutoShow = autoShow;
    }

    public AdsAnalyticsListener getAdsAnalyticsListener() {
        return adsAnalyticsListener;
    }

    public void setAdsAnalyticsListener(AdsAnalyticsListener adListener) {
        adsAnalyticsListener = adListener;
    }

    public AdsListener getAdsListener() {
        return adsListener;
    }

    public void setAdsListener(AdsListener adsListener) {
        this.adsListener = adsListener;
    }

    public void setRectViewLifecycleCallback(RectViewLifecycleCallback callback) {
        this.mRectViewLifecycleCallback = callback;
    }

    /**
     * Cancel the reload timer
     */
    public void cancelReloadTimer() {
        // purge drops cancelled tasks and cancel ends the timer thread. A cancelled Timer cannot
        // be rescheduled, hence the reset to null.
        if (mTimer != null) {
            mTimer.purge();
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Reset reload timer
     *
     * @param delayTime
     */
    protected synchronized void resetReloadTimer(final int delayTime) {
        // Cancelling first leaves at most one reload pending, and each call restarts the delay
        // from zero.
        cancelReloadTimer();
        mTimer = new Timer();
        Log.d(TAG, "Create a new timer for Rect Ad reloading......<--->");
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer thread, and the Handler moves the reload onto its own
                // thread. Without a handler only a log line is written.
                if (mReloadHandler != null) {
                    mReloadHandler.sendEmptyMessage(60001);
                }
                Log.d(TAG, "Send a msg for Rect Ad reloading......<--->");
            }
        }, delayTime);
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Logs for every activity with no registration check, and nothing else happens on
        // creation.
        Log.d(TAG, this + " ==>onActivityCreated->" + activity);
    }

    public void onActivityResumed(Activity activity) {
        // Only activities registered for rects reach the callback.
        if (AdsTools.isContextRegisteredForRect(activity)) {
            Log.d(TAG, this + " ==>onActivityResumed->" + activity);
            if (mRectViewLifecycleCallback != null) {
                mRectViewLifecycleCallback.onRectViewResume(activity);
            }
        }
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
        if (AdsTools.isContextRegisteredForRect(activity)) {
            Log.d(TAG, this + " ==>onActivityPaused->" + activity);
            if (mRectViewLifecycleCallback != null) {
                mRectViewLifecycleCallback.onRectViewPause(activity);
            }
        }
    }

    public void onActivityStopped(Activity activity) {
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public void onActivityDestroyed(Activity activity) {
    }

    public abstract void preload();

    public abstract void remove();

    public abstract void destory();

    public abstract void setLayout(FrameLayout.LayoutParams params);

    protected abstract void initBanner();

    public abstract View getAdView();

    /**
     * Subclasses place showNumber ad views into the given container, using paddingDp as the
     * padding in dp.
     */
    public abstract void showAdIn(int showNumber, int paddingDp, ViewGroup container);

    /**
     * Returns up to num views for callers that lay them out themselves.
     */
    public abstract List<View> getAdViews(int num);

    /**
     * Lets subclasses react when a RecyclerView holder showing an ad is recycled.
     */
    public abstract void handleRecycle(RecyclerView.ViewHolder holder);

    /**
     * Ads action analystics
     *
     * @param actionName
     * @param resultName
     * @param message
     */
    protected void adsActionAnalystics(String actionName, String resultName, String message) {
    }

    /**
     * onRectViewResume and onRectViewPause are called by the resume and pause callbacks, and only
     * for registered activities.
     */
    public interface RectViewLifecycleCallback {
        void onRectViewResume(Activity activity);

        void onRectViewDestory(Activity activity);

        void onRectViewPause(Activity activity);
    }
}
