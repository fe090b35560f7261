/*
 * Abstract base for a banner ad view that follows the app from activity to activity. As an
 * ActivityLifecycleCallbacks it acts only on activities that AdsTools reports as registered for
 * banners. When such an activity is created or resumed, it detaches the subclass's ad view from
 * its current parent and adds it to that activity's content frame. Resume and pause are also
 * forwarded to an optional BannerViewLifecycleCallback. Subclasses supply the view and the
 * preload, show, remove and destroy logic, while this class holds the shared state flags, the
 * listeners and a single-shot reload timer that posts to a subclass-provided Handler.
 */
package com.common.android.ads.platform;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.common.android.ads.listener.AdsAnalyticsListener;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.tools.AdsTools;
import com.common.android.ads.view.AdViewParent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseBanner implements Application.ActivityLifecycleCallbacks {

    public static final String TABLET_NATIVE_KEY = "";
    public static final String PHONE_NATIVE_KEY = "";
    public static final String PHONE_RECT_KEY = "";
    public static final String TABLET_RECT_KEY = "";
    public static final String TABLET_BANNER_KEY = "Pad Banner";
    public static final String PHONE_BANNER_KEY = "Phone Banner";
    private static final String TAG = "BaseBanner";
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
    protected boolean isActive;  // Flag for initialization
    protected boolean isLoad; // Flag for being loaded
    protected boolean bVisible; // Flag for visible state
    protected boolean isAutoShow; // Flag for auto show while it is loaded
    protected boolean bNeedShow = false;  // Flag for showing when the banner
    protected int loadingCounter = 0;  // Counter for counting failure count when ad banner loading
    protected ViewGroup adViewContainer;
    protected RelativeLayout adViewPanel;
    protected AdsAnalyticsListener adsAnalyticsListener;
    protected AdsListener adsListener;
    protected Handler mReloadHandler = null;
    /**
     * Both intervals are in milliseconds: 60000 for refresh and 5000 for reload.
     */
    protected int mRefreshInterval = 1000 * 60;
    protected int mReloadInterval = 1000 * 5;
    protected Timer mTimer = null;
    protected VisibilityChangedListener adsViewVisibilityChangedListener;
    protected BannerViewLifecycleCallback mBannerViewLifecycleCallback;

    /**
     * Constructor
     */
    public BaseBanner() {
    }

    @Deprecated
    public BaseBanner(Context ctx) {
        // Keeping the application context rather than the Activity stops this long-lived banner
        // from referencing an activity after it is destroyed.
        if (ctx instanceof Activity) {
            this.context = ctx.getApplicationContext();
        } else {
            this.context = ctx;
        }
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

    public FrameLayout.LayoutParams getAdViewLayoutParams() {
        return adViewLayoutParams;
    }

    public AdsListener getAdsListener() {
        return adsListener;
    }

    public void setAdsListener(AdsListener adsListener) {
        this.adsListener = adsListener;
    }

    public VisibilityChangedListener getAdsViewVisibilityChangedListener() {
        return adsViewVisibilityChangedListener;
    }

    public void setAdsViewVisibilityChangedListener(VisibilityChangedListener adsViewVisibilityChangedListener) {
        this.adsViewVisibilityChangedListener = adsViewVisibilityChangedListener;
    }

    public void setBannerViewLifecycleCallback(BannerViewLifecycleCallback callback) {
        this.mBannerViewLifecycleCallback = callback;
    }

    public boolean isbVisible() {
        return bVisible;
    }

    /**
     * Get the width of Ad Banner View
     *
     * @return Ad Banner View's width
     */
    public int getAdViewWidth() {
        // Returns 0 when there is no ad view, and also while the view has not yet been through a
        // layout pass, because measured sizes are 0 until then.
        int width = 0;
        if (getAdView() != null) {
            width = getAdView().getMeasuredWidth();
        }
        Log.d(TAG, "Banner width = " + width);
        return width;
    }

    /**
     * Get the height of Ad Banner View
     *
     * @return Ad Banner View's height
     */
    public int getAdViewHeight() {
        int height = 0;
        if (getAdView() != null) {
            height = getAdView().getMeasuredHeight();
        }
        Log.d(TAG, "Banner width = " + height);
        return height;
    }

    /**
     * Check whether the activity is the owner
     *
     * @param activity
     * @return
     */
    public boolean isAppOwnerActivity(Activity activity) {
        // A null activity or context gives false.
        if (activity != null && context != null) {
            String activityName = activity.getClass().getName();
            String packageName = context.getPackageName();
            List<String> activitiesPkg = AdsTools.getActivitiesPkg();
            // A non-empty list from AdsTools decides on its own, with no fallback to the app's
            // package name. For example, with the list ["com.example.game"],
            // "com.example.game.MainActivity" matches and any other activity class gives false.
            if (activitiesPkg != null && !activitiesPkg.isEmpty()) {
                for (String pkg : activitiesPkg) {
                    if (activityName.contains(pkg)) {
                        return true;
                    }
                }
                return false;
            }
            // With no list configured, the activity's class name must contain the app's package
            // name, or the stored context must be that very activity.
            return (activityName != null && packageName != null && activityName.contains(packageName)) || (context == activity);
        }
        return false;
    }

    /**
     * Reset Ad banner View to new activity
     * Here we want to remove ad view first
     * Then, need to remove from the parent
     * Finally, add to the new activity
     *
     * @param activity
     */
    private void reset(Activity activity) {
        // The view is removed from its old parent first because a View can have only one parent,
        // and addView throws IllegalStateException if it still has one.
        View adview = getAdView();
        if (adview != null && adview.getParent() != null) {
            Log.d(TAG, "adview.getParent() ->" + adview.getParent() + " removeview <-> adview =" + adview);
            ((ViewGroup) adview.getParent()).removeView(adview);
        }
        // adViewContainer is switched to the new activity's content frame even when the view ends
        // up not being added below.
        adViewContainer = (ViewGroup) activity.findViewById(android.R.id.content);
        // Adding is skipped for a missing view, one already in this container, one that is not an
        // AdViewParent, and one whose AdViewParent reports it removed. So a banner that was
        // removed is not brought back by the next activity change.
        if (adview != null && adViewContainer != null && (adViewContainer.indexOfChild(adview) < 0) && (adview instanceof AdViewParent) && !((AdViewParent) adview).isRemoved()) {
            Log.d(TAG, "adViewContainer ->" + adViewContainer + " addview <-> adview =" + adview);
            adViewContainer.addView(adview);
        }

    }

    /**
     * Cancel the reload timer
     */
    public void cancelReloadTimer() {
        // A cancelled Timer cannot be scheduled again, so the field is cleared and
        // resetReloadTimer builds a fresh Timer each time.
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
        // Cancelling first keeps at most one reload pending, and each call restarts the countdown.
        // For example, calling with 5000, then calling again 3000 ms later, fires once, 5000 ms
        // after the second call.
        cancelReloadTimer();
        mTimer = new Timer();
        Log.d(TAG, "Create a new timer for banner reloading......<--->");
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The task runs on the Timer's background thread, and sending to the Handler moves
                // the work onto that handler's thread. With no handler set, the tick only logs.
                if (mReloadHandler != null) {
                    mReloadHandler.sendEmptyMessage(60001);
                }
                Log.d(TAG, "Send a msg for banner reloading......<--->");
            }
        }, delayTime);
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Reattaching here makes the banner appear in a newly created registered activity.
        if (AdsTools.isContextRegisteredForBanner(activity)) {
            Log.d(TAG, this + " ==>onActivityCreated->" + activity);
            reset(activity);
        }
    }

    public void onActivityResumed(Activity activity) {
        if (AdsTools.isContextRegisteredForBanner(activity)) {
            Log.d(TAG, this + " ==>onActivityResumed->" + activity);
            // Reattaching on resume covers returning to an earlier activity. The view was moved to
            // the later activity and must be pulled back into this one.
            reset(activity);
            if (mBannerViewLifecycleCallback != null) {
                mBannerViewLifecycleCallback.onBannerViewResume(activity);
            }
        }
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
        if (AdsTools.isContextRegisteredForBanner(activity)) {
            Log.d(TAG, this + " ==>onActivityPaused->" + activity);
            if (mBannerViewLifecycleCallback != null) {
                mBannerViewLifecycleCallback.onBannerViewPause(activity);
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

    public abstract void show();

    public abstract void remove();

    public abstract void destory();

    public abstract void setLayout(FrameLayout.LayoutParams params);

    protected abstract void initBanner();

    /**
     * No-op here, so subclasses that track visibility override it.
     */
    public void setVisible(boolean isShow) {

    }

    public abstract View getAdView();

    public int getRefreshInterval() {
        return mRefreshInterval;
    }

    public void setRefreshInterval(int mRefreshInterval) {
        this.mRefreshInterval = mRefreshInterval;
    }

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
     * Receives an int visibility value, and is stored and returned through its getter and setter.
     */
    public interface VisibilityChangedListener {
        void onVisibilityChanged(int visible);
    }

    /**
     * For registered activities, onBannerViewResume runs after the view has been reattached, and
     * onBannerViewPause runs on pause.
     */
    public interface BannerViewLifecycleCallback {
        void onBannerViewResume(Activity activity);

        void onBannerViewDestory(Activity activity);

        void onBannerViewPause(Activity activity);
    }
}
