/*
 * Wraps one interstitial ad unit from an ad SDK picked by a vendor code, and handles its loading,
 * automatic retry, showing, show time-out and expiry. preload() hands off to the UI thread, which
 * runs the vendor's init-and-load step, and that step is guarded by the flags in
 * newRequestWillCanceled(). The SDK callbacks, through the shared Google AdListener or
 * MopubAdsListener, all flow into the dealWith* methods. These update bLoaded, bShowing,
 * mLoadingCount and mValidCounter and notify both listeners. A failed load arms a Timer that posts
 * to a main-looper Handler, which calls preload() again, and pause() turns that retry into a wait
 * for resume(). show() arms a time-out and a lock mask that the opened callback clears.
 */
package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.ads.tools.AdsLog;
import com.common.android.ads.tools.AdsTools;
import com.common.android.analyticscenter.utils.BaseApplication;
import com.common.android.utils.CustomActivityManager;
import com.common.android.view.LockMask;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.doubleclick.AppEventListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements AppEventListener so the DFP interstitial can pass app events back to onAppEvent().
 */
public class SingleInterstitial implements AppEventListener {
    private static final String TAG = "SingleInterstitial";

    // Reload handler messages
    private static final int MSG_RETRY_BEFOR_AD_LOADED = 60002;
    /**
     * Handler what-codes: the first retries a load after a failure, and this one checks every
     * mReloadInterval whether resume() has been called yet.
     */
    private static final int MSG_RETRY_BEFOR_AD_IS_RESUMED = 70001;

    /**
     * Holds the application context, so no Activity is kept here. destory() sets it to null, after
     * which preload() returns at once and every show path returns false.
     */
    private Context mContext;

    // All the sdk's InterstitialAd object
    private PublisherInterstitialAd dfpInterstitialAd;
    private InterstitialAd admobInterstitialAd;
    private MoPubInterstitial moPubInterstitial;

    /**
     * Created lazily by getGoogleAdsListener() and shared by the DFP and AdMob ad objects.
     */
    private AdListener googleAdsListener;
    // The callback listener which is set by the upper layer
    private AdsListener mAdsListener;
    /**
     * Told about opened, open-failed, load-failed and closed events, with this instance passed as
     * the argument.
     */
    private MkInnerInterstitialListener mkInnerInterstitialListener;

    // Log the ad status
    private boolean bLoaded = false;

    // The following variable is for automatically loading when fail to load
    protected Handler mReloadHandler = null;
    /**
     * Milliseconds; resetReloadTimer logs it as 10000 / 1000 = 10s.
     */
    protected int mReloadInterval = 10000;
    protected Timer mTimer = null;
    /**
     * Counts requests in flight: +1 just before each SDK load, -1 on a load callback or when a
     * retry message fires. While it is above zero, newRequestWillCanceled() blocks new preloads.
     */
    protected int mLoadingCount = 0;

    // The ad_unit_id
    private String mAdID = null;
    // The ad sdk vendor info
    private int mAdVendor = -1;

    // Indicate whether the ad is showing at present
    private boolean bShowing = false;

    // This ad unit's serial number which consist with it's order in ad unit table
    private int index = -1;

    // The callback which is used for mopub sdk
    private MopubAdsListener mopubAdsListener = new MopubAdsListener();

    /**
     * Time of the last successful load, in whole seconds since the epoch, or -1 when there is no
     * loaded ad.
     */
    private long mValidCounter = -1;

    // Ad Video Showing Time-Out Handler
    private Timer mShowVideoTimeoutTimer;
    /**
     * 1800 s is 30 minutes, the age limit used by isAdVaild().
     */
    private static final long AD_VALID_INTERVAL = 1800; // unit:second
    /**
     * Milliseconds to wait for the opened callback after show() before the show counts as failed.
     */
    private int mAdsShowTimeout = 6000;

    /**
     * Read by preload() and by the retry handler; while false, loads are deferred instead of sent.
     */
    private boolean bActive = true;

    // This is for pausing loading ad
    public void pause() {
        // Cancels no load already in flight. Only later preload() calls and retries are deferred.
        bActive = false;
    }

    public void resume() {
        bActive = true;
    }

    public boolean isActive() {
        return bActive;
    }

    public void setMkInnerInterstitialListener(MkInnerInterstitialListener listener) {
        mkInnerInterstitialListener = listener;
    }

    public void setAdsListener(AdsListener adsListener) {
        mAdsListener = adsListener;
    }

    public void setAdVendor(int vendor) {
        mAdVendor = vendor;
    }

    public void setAdUnitID(String id) {
        mAdID = id;
    }

    public String getAdUnitId() {
        return mAdID;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getVendor() {
        return mAdVendor;
    }

    /**
     * Keeps only the application context and creates the main-looper retry handler right away, so
     * retry messages can be delivered before any load is made.
     */
    public SingleInterstitial(Context context) {
        mContext = context.getApplicationContext();

        initReloadHandler();
    }

    /**
     * Synchronized on this instance. The vendor work is posted to the UI thread, so this returns
     * before any request is sent.
     */
    public synchronized void preload() {
        if (mContext == null) {
            return;
        }
        if (!isActive()) {
            AdsLog.d(mContext, TAG, "Ad_" + (getIndex() + 1) + " paused," +
                    "request will be canceled.(id = " + getAdUnitId() + ")");
            // While paused, no request is made and mLoadingCount is left unchanged. The handler
            // checks again after mReloadInterval.
            resetReloadTimer(mReloadInterval, MSG_RETRY_BEFOR_AD_IS_RESUMED);
            return;
        }
        // Any vendor code without a case, including the initial -1, does nothing.
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getVendor() != -1) {
                    AdsLog.d(mContext, TAG, "Ad_" + (getIndex() + 1) + " send an new request." +
                            "(id = " + getAdUnitId() + ")");
                }

                switch (getVendor()) {
                    case AdVendor.MOPUB:
                        mopubInterstitialPreload();
                        break;
                    case AdVendor.DFP:
                        dfpInterstitialPreload();
                        break;
                    case AdVendor.ADMOB:
                        admobInterstitialPreload();
                        break;
                    case AdVendor.APPLOVIN:
                        appLovinInterstitialPreload();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Returns true once the show has been posted to the UI thread, before the SDK has actually
     * shown anything. It returns false for an unknown vendor or an ad that is not loaded.
     */
    public synchronized boolean show() {
        boolean ret = false;
        switch (getVendor()) {
            case AdVendor.MOPUB:
                ret = mopubInterstitialShow();
                break;
            case AdVendor.DFP:
                ret = dfpInterstitialShow();
                break;
            case AdVendor.ADMOB:
                ret = admobInterstitialShow();
                break;
            case AdVendor.APPLOVIN:
                ret = applovinInterstitialShow();
                break;
            default:
                break;
        }
        return ret;
    }

    public synchronized boolean isShowing() {
        return bShowing;
    }

    /**
     * Timers are cancelled first so that none of them can fire into the state cleared below.
     * cancelShowVideoTimeoutTimer() still sees mContext set and can close the lock mask.
     */
    public void destory() {
        cancelReloadTimer();
        cancelShowVideoTimeoutTimer();

        // With the handler set to null, a reload TimerTask that still fires finds null and sends
        // nothing.
        if (mReloadHandler != null) {
            mReloadHandler.removeCallbacksAndMessages(null);
            mReloadHandler = null;
        }

        // Only the object for the current vendor is released. MoPub also needs destroy(), while
        // the Google objects are simply dropped.
        switch (getVendor()) {
            case AdVendor.DFP:
                dfpInterstitialAd = null;
                break;
            case AdVendor.ADMOB:
                admobInterstitialAd = null;
                break;
            case AdVendor.MOPUB:
                if (moPubInterstitial != null) {
                    moPubInterstitial.destroy();
                    moPubInterstitial = null;
                }
                break;
            default:
                break;
        }

        mkInnerInterstitialListener = null;
        mAdsListener = null;
        googleAdsListener = null;
        mContext = null;
    }

    public synchronized boolean isLoaded() {
        return bLoaded;
    }

    /**
     * Used both when the ad opens or closes and when the time-out fires. It stops the timer and
     * always closes the lock mask on the UI thread while a context exists.
     */
    private synchronized void cancelShowVideoTimeoutTimer() {
        if (mShowVideoTimeoutTimer != null) {
            mShowVideoTimeoutTimer.purge();
            mShowVideoTimeoutTimer.cancel();
            mShowVideoTimeoutTimer = null;
        }

        if (mContext != null) {
            BaseApplication.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LockMask.getInstance().closeMask();
                }
            });
        }
    }

    /**
     * Only one time-out timer exists at a time; calling this again while one is pending just shows
     * the mask again. The task runs on the Timer's own thread after mAdsShowTimeout ms (6000).
     */
    private void createShowVideoTimeoutTimer() {
        if (mShowVideoTimeoutTimer == null) {
            mShowVideoTimeoutTimer = new Timer();
            mShowVideoTimeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // On time-out the ad is treated as spent: bLoaded is cleared so that preload()
                    // passes newRequestWillCanceled(), and a new load starts at once.
                    cancelShowVideoTimeoutTimer();
                    bLoaded = false;
                    preload();

                    AdsLog.d(mContext, TAG, AdUnitEntry.getVendorKey(getVendor()) + " Ad_" + (getIndex() + 1) + " " +
                            "showing-time-out error occured,ad unit id = " + getAdUnitId());
                    if (null != mkInnerInterstitialListener) {
                        mkInnerInterstitialListener.onInterstitialAdOpenedFailed(SingleInterstitial.this);
                    }
                }
            }, mAdsShowTimeout);
        }

        if (mContext != null) {
            BaseApplication.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The mask goes on whichever activity is on top, which blocks touches until
                    // the ad opens or the time-out fires. If there is no top activity, no mask is
                    // shown.
                    Activity activity = CustomActivityManager.getInstance().getTopActivity();
                    if (activity != null) {
                        LockMask.getInstance().showMask(activity, LockMask.DEFAULT_UI_1, 0x99);
                    }
                }
            });
        }
    }

    public void cancelReloadTimer() {
        if (mTimer != null) {
            mTimer.purge();
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Only one reload timer can exist because the old one is always cancelled first. msg decides
     * both the log text and which handler branch runs later.
     */
    protected synchronized void resetReloadTimer(int interval, final int msg) {
        cancelReloadTimer();

        if (msg == MSG_RETRY_BEFOR_AD_LOADED) {
            AdsLog.d(mContext, TAG, "Ad_" + (getIndex() + 1) + " will try to load after " + interval / 1000 + "s,(id = " + getAdUnitId() + ")");
        } else {
            AdsLog.d(mContext, TAG, "Ad_" + (getIndex() + 1) + " is waitting for being resumed,check in" + interval / 1000 + "s,(id = " + getAdUnitId() + ")");
        }

        mTimer = new Timer();

        // The task runs on the Timer thread and only posts msg, so the handling runs on the main
        // looper.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mReloadHandler != null) {
                    mReloadHandler.sendEmptyMessage(msg);
                }
            }
        }, interval);
    }

    private void initReloadHandler() {
        if (mReloadHandler == null) {
            // Bound to the main looper, so preload() and resetReloadTimer() called from here run
            // on the UI thread.
            mReloadHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == MSG_RETRY_BEFOR_AD_LOADED) {
                        // Releases the count that dealWithAdFailed left held. For example, a load
                        // raises it from 0 to 1, a failure keeps it at 1, this line drops it to 0,
                        // and preload() raises it to 1 again.
                        mLoadingCount--;
                        preload();
                    } else if (msg.what == MSG_RETRY_BEFOR_AD_IS_RESUMED) {
                        if (isActive()) {
                            if (mLoadingCount > 0) // a paused preload schedules this without a load
                                mLoadingCount--;
                            preload();
                        } else {
                            // Still paused, so the check is scheduled again; this repeats every
                            // mReloadInterval until resume().
                            resetReloadTimer(mReloadInterval, MSG_RETRY_BEFOR_AD_IS_RESUMED);
                        }
                    }
                }
            };
        }
    }

    /**
     * Returns true, and logs why, if the ad is already loaded, still has a request or retry
     * pending, or is showing. The checks run in that order.
     */
    private boolean newRequestWillCanceled() {
        if (isLoaded()) {
            AdsLog.d(mContext, TAG, "Canceled,since Ad_" + (getIndex() + 1) + " is loaded," +
                    "new request will be canceled.(id = " + getAdUnitId() + ")");
            return true;
        }

        if (mLoadingCount > 0) {
            AdsLog.d(mContext, TAG, "Canceled,since Ad_" + (getIndex() + 1) + " is loading/re-loading," +
                    "new request will be canceled.(id = " + getAdUnitId() + ")");
            return true;
        }

        if (isShowing()) {
            AdsLog.d(mContext, TAG, "Canceled,since Ad_" + (getIndex() + 1) + " is showing," +
                    "new request will be canceled.(id = " + getAdUnitId() + ")");
            return true;
        }

        return false;
    }

    private void updateAdValidCounter() {
        mValidCounter = System.currentTimeMillis() / 1000;
    }

    private void resetAdVaildCounter() {
        mValidCounter = -1;
    }

    /**
     * For example, loaded at 1000 s: at 2799 s the age is 1799 < 1800, so the ad is valid; at 2800
     * s it is not. Returns false when mValidCounter is -1.
     */
    private boolean isAdVaild() {
        long currentTime = System.currentTimeMillis() / 1000;

        if (mValidCounter > 0 && currentTime - mValidCounter < AD_VALID_INTERVAL) {
            return true;
        }

        return false;
    }

    public boolean isAdExpired() {
        // Expiry is only checked for vendor code 2. Any other vendor, or no load at all (counter
        // -1), reports not expired.
        if (getVendor() == 2) {
            if (mValidCounter > 0 && !isAdVaild()) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    // Initiate dfp interstitial entity
    private void initDfpInterstitial() {
        // A new PublisherInterstitialAd is made on every call. If there is no main activity, the
        // previous object, or null, is kept.
        Activity activity = CustomActivityManager.getInstance().getMainActivity();
        if (activity != null) {
            // Make sure the current activity exist
            dfpInterstitialAd = new PublisherInterstitialAd(activity);

            dfpInterstitialAd.setAdListener(getGoogleAdsListener());
            dfpInterstitialAd.setAdUnitId(getAdUnitId());
        }
    }

    // Make sure if the admobInterstitialAd is null, it can reInit it in admobInterstitialPreload
    private void initAdmobInterstitial() {
        // The AdMob object is created once and then reused for later loads.
        if (admobInterstitialAd == null) {
            Activity activity = CustomActivityManager.getInstance().getMainActivity();
            if (activity != null) {
                // Make sure the current activity is exist
                admobInterstitialAd = new InterstitialAd(activity);

                admobInterstitialAd.setAdListener(getGoogleAdsListener());
                admobInterstitialAd.setAdUnitId(getAdUnitId());
            } else {
                Log.e(TAG, "Admob Interstitial initiation needs an activity passed in!!!");
            }
        }
    }

    // Make sure if the moPubInterstitial is null, it can reInit it in moPubInterstitialPreload
    private void initMopubInterstitial() {
        // The previous MoPub object is detached from its listener and destroyed, so every load
        // uses a new one and late callbacks from the old one are not received.
        if (moPubInterstitial != null) {
            moPubInterstitial.setInterstitialAdListener(null);
            moPubInterstitial.destroy();
            moPubInterstitial = null;
        }

        Activity activity = CustomActivityManager.getInstance().getMainActivity();
        if (activity != null) {
            // Make sure the current activity exist
            moPubInterstitial = new MoPubInterstitial(activity, getAdUnitId());
            moPubInterstitial.setInterstitialAdListener(mopubAdsListener);
        }
    }

    // Make sure the mopub interstitial is reinitiated, then try loading
    private void mopubInterstitialPreload() {
        // The guard runs before init, so a blocked request does not destroy a MoPub ad that is
        // already loaded.
        if (newRequestWillCanceled()) {
            return;
        }

        initMopubInterstitial();

        if (moPubInterstitial != null) {
            // The count is raised before load() so that a callback arriving at once cannot push it
            // below zero.
            mLoadingCount++;
            moPubInterstitial.load();
        }
    }

    private void admobInterstitialPreload() {
        if (newRequestWillCanceled()) {
            return;
        }

        initAdmobInterstitial();

        if (admobInterstitialAd != null) {
            AdRequest adRequest = new AdRequest.Builder().build();

            try {
                // If loadAd throws, the count is undone and the failure goes to mAdsListener. No
                // retry is scheduled on this path.
                mLoadingCount++;
                admobInterstitialAd.loadAd(adRequest);

                AdsMsg.sendAdsEvent("ads_request", getAdUnitId());
            } catch (Exception exception) {
                mLoadingCount--;
                if (mAdsListener != null) {
                    mAdsListener.onAdsFailed(AdType.AdTypeInterstitialAds, AdsErrorCode.NETWORK_NO_FILL);
                }
            }
        }
    }

    private void dfpInterstitialPreload() {
        if (newRequestWillCanceled()) {
            return;
        }

        initDfpInterstitial();
        if (dfpInterstitialAd != null) {
            PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();

            // The targeting pair is sent with every DFP request.
            builder.addCustomTargeting("openInStore", "_yes");

            // Lets DFP app events reach onAppEvent(); it is set again on each new ad object.
            dfpInterstitialAd.setAppEventListener(this);

            PublisherAdRequest adRequest = builder.build();

            try {
                mLoadingCount++;
                dfpInterstitialAd.loadAd(adRequest);

                AdsMsg.sendAdsEvent("ads_request", getAdUnitId());
            } catch (Exception exception) {
                mLoadingCount--;
                if (mAdsListener != null) {
                    mAdsListener.onAdsFailed(AdType.AdTypeInterstitialAds, AdsErrorCode.NETWORK_NO_FILL);
                }
            }
        }
    }

    private void appLovinInterstitialPreload() {

    }

    private void fanInterstitialPreload() {

    }

    private boolean admobInterstitialShow() {
        // Checks only this class's bLoaded flag, not the SDK's own loaded state.
        if (mContext != null && admobInterstitialAd != null && isLoaded()) {
            BaseApplication.runOnUiThread(new Runnable() {
                public void run() {
                    // The time-out is armed on the UI thread just before show(), so a show that
                    // never opens is still caught.
                    createShowVideoTimeoutTimer();

                    admobInterstitialAd.show();
                }
            });

            return true;
        }

        return false;
    }

    private boolean mopubInterstitialShow() {
        // MoPub also has to report isReady(), in addition to bLoaded.
        if (mContext != null && moPubInterstitial != null
                && isLoaded() && moPubInterstitial.isReady()) {
            BaseApplication.runOnUiThread(new Runnable() {
                public void run() {
                    createShowVideoTimeoutTimer();

                    moPubInterstitial.show();
                }
            });

            return true;
        }

        return false;
    }

    private boolean dfpInterstitialShow() {
        if (mContext != null && dfpInterstitialAd != null && isLoaded()) {
            BaseApplication.runOnUiThread(new Runnable() {
                public void run() {
                    createShowVideoTimeoutTimer();

                    dfpInterstitialAd.show();
                }
            });

            return true;
        }

        return false;
    }

    private boolean applovinInterstitialShow() {
        return false;
    }

    private boolean fanInterstitialShow() {
        return false;
    }

    /**
     * Each Google callback is passed on to the matching dealWith* method, so DFP and AdMob behave
     * the same way as MoPub.
     */
    private AdListener getGoogleAdsListener() {
        if (googleAdsListener == null) {
            googleAdsListener = new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    dealWithAdClosed();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    dealWithAdFailed(errorCode + "");
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    // Leaving the app is counted as a click.
                    dealWithAdClicked();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    dealWithAdOpened();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    dealWithAdLoaded();
                }
            };
        }

        return googleAdsListener;
    }

    private void initApplovinInterstitial() {

    }

    private void initFanInterstitial() {

    }

    // Use the build-mode for creating interface
    public static class Builder {
        /**
         * The instance being configured. build() returns this same object every time it is called.
         */
        private SingleInterstitial P;

        public Builder(Context context) {
            P = new SingleInterstitial(context);
        }

        public Builder setAdListener(AdsListener listener) {
            P.setAdsListener(listener);
            return this;
        }

        public Builder setMkCustomInterstitialListener(MkInnerInterstitialListener listener) {
            P.setMkInnerInterstitialListener(listener);
            return this;
        }

        public Builder setAdVendor(int vendor) {
            P.setAdVendor(vendor);
            return this;
        }

        public Builder setAdID(String id) {
            P.setAdUnitID(id);


            return this;
        }

        public Builder setIndex(int index) {
            P.setIndex(index);
            return this;
        }

        public SingleInterstitial build() {
            Log.d(TAG, "this ＝ " + P);
            return P;
        }
    }

    @Override
    public void onAppEvent(String name, String data) {
        AdsLog.d(mContext, TAG, "AppEvent name = " + name + ",data = " + data);
        if (!TextUtils.isEmpty(name)) {
            if (name.equals("click")) {
                AdsTools.openAppStore(mContext, data);
                AdsMsg.sendAdsEvent("ads_clicked", getAdUnitId());
            }
        }
    }

    /**
     * Maps each MoPub callback onto the same dealWith* method used for the Google events.
     */
    private class MopubAdsListener implements MoPubInterstitial.InterstitialAdListener {
        @Override
        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
            dealWithAdLoaded();
        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
            dealWithAdFailed(errorCode.toString());
        }

        @Override
        public void onInterstitialShown(MoPubInterstitial interstitial) {
            dealWithAdOpened();
        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial interstitial) {
            dealWithAdClicked();
        }

        @Override
        public void onInterstitialDismissed(MoPubInterstitial interstitial) {
            dealWithAdClosed();
        }
    }

    /**
     * mLoadingCount is left raised, so no other preload can start until the retry message releases
     * it.
     */
    private void dealWithAdFailed(String errorCode) {
        resetAdVaildCounter();

        AdsLog.i(mContext, TAG, "JavaLog onInterstitialFailed error = "
                + errorCode + ",Ad_" + (getIndex() + 1) + " priority = " + getIndex() + ",(id = " + getAdUnitId() + ")");
        if (mAdsListener != null) {
            mAdsListener.onAdsFailed(AdType.AdTypeInterstitialAds, AdsErrorCode.NETWORK_NO_FILL);
        }

        if (mkInnerInterstitialListener != null) {
            mkInnerInterstitialListener.onInterstitialAdFailedToLoad(this, errorCode);
        }

        // Retry this ad unit after the reload interval, or wait until it is resumed
        if (isActive()) {
            // Either way a timer is armed. While paused, the resumed-check path is used, which
            // later loads only after resume().
            resetReloadTimer(mReloadInterval, MSG_RETRY_BEFOR_AD_LOADED);
        } else {
            resetReloadTimer(mReloadInterval, MSG_RETRY_BEFOR_AD_IS_RESUMED);
        }
    }

    /**
     * Marks the ad as ready and records its load time for the expiry check.
     */
    private void dealWithAdLoaded() {
        AdsLog.i(mContext, TAG, "JavaLog onInterstitialLoaded." + "Ad_" + (getIndex() + 1) +
                " priority = " + getIndex() + ",(id = " + getAdUnitId() + ")");
        bLoaded = true;
        updateAdValidCounter();

        if (null != mAdsListener) {
            mAdsListener.onAdsLoaded(AdType.AdTypeInterstitialAds);
        }

        AdsMsg.sendAdsEvent("ads_loaded", getAdUnitId());

        // A pending retry is cancelled so that a late retry cannot start a second load. The
        // request that just succeeded is then released from mLoadingCount.
        cancelReloadTimer();
        mLoadingCount--;
    }

    private void dealWithAdClicked() {
        if (mAdsListener != null) {
            mAdsListener.onAdsClicked(AdType.AdTypeInterstitialAds);
        }

        AdsMsg.sendAdsEvent("ads_clicked", getAdUnitId());
    }

    /**
     * Sets bShowing, which blocks new preloads while the ad is on screen.
     */
    private void dealWithAdOpened() {
        AdsLog.i(mContext, TAG, "JavaLog onInterstitialShown." + "Ad_" + (getIndex() + 1) +
                " priority = " + getIndex() + ",(id = " + getAdUnitId() + ")");
        bShowing = true;

        if (mkInnerInterstitialListener != null) {
            mkInnerInterstitialListener.onInterstitialAdOpened(this);
        }

        if (null != mAdsListener) {
            mAdsListener.onAdsExpanded(AdType.AdTypeInterstitialAds);
        }

        Bundle bundle = new Bundle();
        bundle.putString("is_new_creative", "1");
        AdsMsg.sendAdsEventWithExtra("ads_showed", getAdUnitId(), bundle);

        // The ad opened, so the show time-out is stopped and the lock mask is closed.
        cancelShowVideoTimeoutTimer();
    }

    /**
     * Clears the loaded, expiry and showing state so that the next preload() is not blocked.
     */
    private void dealWithAdClosed() {
        // Must reset the following status
        bLoaded = false;
        resetAdVaildCounter();
        bShowing = false;

        AdsLog.i(mContext, TAG, "JavaLog onInterstitialDismissed." + "Ad_" + (getIndex() + 1) +
                " priority = " + getIndex() + ",(id = " + getAdUnitId() + ")");

        // The listeners hear about the close 300 ms later on the main looper, after the state
        // above has already been reset.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (null != mkInnerInterstitialListener)
                    mkInnerInterstitialListener.onInterstitialAdClosed(SingleInterstitial.this);

                if (null != mAdsListener)
                    mAdsListener.onAdsCollapsed(AdType.AdTypeInterstitialAds);
            }
        }, 300);

        cancelShowVideoTimeoutTimer();
    }
}
