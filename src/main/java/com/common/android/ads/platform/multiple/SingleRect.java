/*
 * Shows one 300x250 DFP rectangle ad inside a fixed-size LinearLayout hosted by this
 * RelativeLayout, and drives its load, show, refresh and teardown. A Builder fills in the ad unit,
 * vendor, listener and index. preload() runs through canCancelNewRequest() before
 * PublisherAdView.loadAd is called. DFPAdListener updates the shared loadingCounter and isLoad and
 * forwards events to the AdsListener; on failure it hands the rect to the AdsManager queue, and
 * pickFromQueue() retries it later. Timer threads post to a main-looper Handler, so reloads and
 * refreshes run on the UI thread, while pause() and resume() gate requests through bActive.
 */
package com.common.android.ads.platform.multiple;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.AdsManager;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.ads.tools.AdsLog;
import com.common.android.ads.tools.AdsTools;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SingleRect extends RelativeLayout {

    private static String TAG = "SingleRect";
    private Context mContext;
    private ViewGroup mParent;
    private FrameLayout mAdViewParent;
    private PublisherAdView publisherAdView;

    /**
     * One listener instance is attached to every PublisherAdView created here; as an inner class
     * it updates this rect's loadingCounter and isLoad.
     */
    private DFPAdListener dfpAdListener = new DFPAdListener();

    protected AdsListener adsListener;
    private LinearLayout adContainer;

    /**
     * Number of requests in flight: dfpRectPreload increments it, and the listener callbacks or a
     * thrown loadAd decrement it; any positive value makes canCancelNewRequest refuse new
     * requests.
     */
    protected int loadingCounter = 0;
    private boolean isLoad = false;
    /**
     * Bound to the main looper, so messages sent from Timer threads run preload on the UI thread.
     */
    protected Handler mReloadHandler = null;
    protected Runnable mReloadRunable = null;
    protected int mReloadInterval = 5000;//5 s
    protected int mRefreshInterval = 10000;//10 s
    protected Timer mReloadTimer = null;//timer for self-reload
    private Timer mRefreshTimer = null;//timer for refresh
    private int index = -1;//used in MulitRect

    private List<SingleRect> mSingleRectContainer;

    private String mAdUnitId;
    private int mAdVendor;
    /**
     * Set false by pause(); while false, canCancelNewRequest rejects every preload.
     */
    private boolean bActive = true;

    //show state
    boolean bShowed = false;
    private MkMultipleRects manager;
    /**
     * In seconds (30 * 60 = 1800), matching the second-based timestamps in mValidCounter.
     */
    private static final long AD_VALID_INTERVAL = 30 * 60;
    private static final int MSG_REFRESH = 131073;
    /**
     * Epoch seconds of the cached ad, or -1 for none; any value of zero or less counts as no
     * cached ad.
     */
    private long mValidCounter = -1;
    /**
     * True while the rect waits in the AdsManager queue or for a delayed reload; preload is
     * refused until pickFromQueue or the reload runnable clears it.
     */
    private boolean mReloadTimerOn = false;

    // true unless the whole view is visible on screen
    public boolean isCover() {

        Rect bounds = new Rect();

        boolean ret = getGlobalVisibleRect(bounds);
        // getGlobalVisibleRect returns false when the view is entirely off screen; otherwise the
        // clipped rect must cover the full measured size, e.g. a 300x250 view with only 300x120
        // visible counts as covered.
        if (ret && bounds.width() >= getMeasuredWidth() && bounds.height() >= getMeasuredHeight()) {
            return false;
        }

        return true;
    }

    /**
     * Expiry applies only to vendor values 2 and 4 with a stored timestamp; e.g. stamped at 1000 s
     * and checked at 2900 s gives 1900 >= 1800, so the ad is expired. Any other vendor never
     * expires.
     */
    public boolean isAdExpired() {
        int type = getAdVendor();
        boolean isThirdAds = (type == 2 || type == 4);

        boolean isCache = false;
        if (mValidCounter > 0) {
            isCache = true;
        }

        return isThirdAds && isCache && !isAdVaild();
    }

    private void updateAdValidCounter() {
        mValidCounter = System.currentTimeMillis() / 1000;
    }

    private void resetAdVaildCounter() {
        mValidCounter = -1;
    }

    /**
     * The comparison is strict, so an ad checked exactly 1800 seconds after its timestamp is
     * already invalid.
     */
    private boolean isAdVaild() {
        long current = System.currentTimeMillis() / 1000;
        if (mValidCounter > 0 && (current - mValidCounter) < AD_VALID_INTERVAL) {
            return true;
        }
        return false;
    }

    /**
     * Only a DFP view is paused; clearing bActive makes any later preload return early.
     */
    public void pause() {
        bActive = false;
        AdsLog.d(mContext, TAG, "Ad_" + (getIndex() + 1) + " <-pause->");
        if (getAdVendor() == AdVendor.DFP) {
            if (publisherAdView != null) {
                publisherAdView.pause();
            }
        }
    }

    /**
     * bActive is set before preload runs, otherwise canCancelNewRequest would reject the reload as
     * paused.
     */
    public void resume() {
        bActive = true;
        AdsLog.d(mContext, TAG, "Ad_" + (getIndex() + 1) + " <-resume->");
        if (getAdVendor() == AdVendor.DFP) {

            if (publisherAdView != null) {
                publisherAdView.resume();
            }
        }

        if (!isLoad() || isAdExpired()) {

            // Clears isLoad and the timestamp, so the rect counts as not loaded until the new
            // response arrives.
            if (isAdExpired()) {
                resetLoadedStatus();
                AdsLog.e(mContext, TAG, "Ad_" + (getIndex() + 1) + " is expired,reload again...Ad Unit id = " + getAdUnitId());
            }
            preload();
        }
    }

    public void resetLoadedStatus() {
        isLoad = false;
        resetAdVaildCounter();
    }

    public boolean isActive() {
        return bActive;
    }

    /**
     * Checks run in order and the first match logs its reason: loaded and unexpired, a request in
     * flight, waiting in the queue or reload delay, then paused.
     */
    private boolean canCancelNewRequest() {
        boolean canCancel = false;
        if (isLoad() && !isAdExpired()) {
            AdsLog.d(mContext, TAG, "Ad_" + (getIndex() + 1) + " already loaded,will cancel new request.Ad Unit id =" + getAdUnitId());
            canCancel = true;
        } else if (loadingCounter > 0) {
            AdsLog.d(mContext, TAG, "Ad_" + (getIndex() + 1) + " is loading,will cancel new request.Ad Unit id =" + getAdUnitId());
            canCancel = true;
        } else if (mReloadTimerOn) {
            AdsLog.d(mContext, TAG, "Ad_" + (getIndex() + 1) + "'s self-reload mechanism is running, will cancel new request," + "Ad Unit id =" + getAdUnitId());
            canCancel = true;
        } else if (!isActive()) {
            AdsLog.d(mContext, TAG, "Ad_" + (getIndex() + 1) + " is paused, will cancel new request," + "Ad Unit id =" + getAdUnitId());
            canCancel = true;
        }

        return canCancel;
    }

    public List<SingleRect> getSingleRectContainer() {
        return mSingleRectContainer;
    }

    public void setSingleRectContainer(List<SingleRect> mSingleRectContainer) {
        this.mSingleRectContainer = mSingleRectContainer;
    }

    public AdsListener getAdsListener() {
        return adsListener;
    }

    public void setAdsListener(AdsListener adsListener) {
        this.adsListener = adsListener;
    }

    public String getAdUnitId() {

        return mAdUnitId;
    }

    public void setAdUnitId(String mAdUnitId) {
        this.mAdUnitId = mAdUnitId;
    }

    public int getAdVendor() {
        return mAdVendor;
    }

    public void setAdVendor(int mAdVendor) {
        this.mAdVendor = mAdVendor;
    }

    public FrameLayout getAdViewParent() {
        return mAdViewParent;
    }

    public void setAdViewParent(FrameLayout mAdViewParent) {
        this.mAdViewParent = mAdViewParent;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Clears mReloadTimerOn first; otherwise the guard in preload would reject the very request
     * this rect was queued for.
     */
    public synchronized void pickFromQueue() {
        AdsLog.d(mContext, TAG, "Ad_" + (getIndex() + 1) + " is picked from request queue,will try to send new request.Ad Unit id =" + getAdUnitId());
        mReloadTimerOn = false;
        preload();
    }

    /**
     * Marks the rect as queued so further preload calls are refused until pickFromQueue runs.
     */
    private void cache2Queue() {

        AdsManager.getInstance(mContext).cacheToQueue(this);
        mReloadTimerOn = true;

    }

    /**
     * Both the view and mContext use the application context, so the rect holds no Activity; the
     * handler exists from construction so timers can post to it at once.
     */
    protected SingleRect(@NonNull Context context) {
        super(context.getApplicationContext());
        mContext = context.getApplicationContext();

        initReloadHandler();
    }

    /**
     * mAdUnitId must already be set, because it is read here; the 300x250 ad size matches the dp
     * size of the container.
     */
    protected void initDfpRect() {
        publisherAdView = new PublisherAdView(mContext);
        publisherAdView.setAdSizes(new AdSize(300, 250));
        publisherAdView.setAdUnitId(mAdUnitId);

        publisherAdView.setAdListener(dfpAdListener);

        initAdContainer();
        if (adContainer != null) {
            adContainer.addView(publisherAdView);
        }

    }

    /**
     * Returns early when the container already exists, so repeated calls add only one container;
     * e.g. at density 2.0 it becomes 600x500 px, with the casts truncating fractions.
     */
    private void initAdContainer() {

        if (adContainer != null) {
            return;
        }
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        adContainer = new LinearLayout(mContext);
        adContainer.setLayoutParams(p);

        // fixed 300x250 dp container
        int heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, mContext.getResources().getDisplayMetrics());//height
        int widthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, mContext.getResources().getDisplayMetrics());
        adContainer.getLayoutParams().width = widthPx;
        adContainer.getLayoutParams().height = heightPx;
        addView(adContainer);
    }

    protected void initFanRect() {

    }

    private void initFanNativeRectAd() {

        initAdContainer();
    }

    /**
     * Only the DFP vendor builds an ad view; for other vendors the rect stays empty.
     */
    protected void initRect() {
        if (getAdVendor() == AdVendor.DFP) {
            initDfpRect();
        }
    }

    public boolean isLoad() {

        return isLoad;
    }

    public boolean isShowed() {
        return bShowed;
    }

    public void setShowed(boolean bShowed) {
        this.bShowed = bShowed;
    }

    /**
     * Synchronized, so the guard check and the loadingCounter increment in dfpRectPreload happen
     * as one step.
     */
    public synchronized void preload() {

        if (canCancelNewRequest()) {
            return;
        }

        AdsLog.d(mContext, TAG, "sending a request to load Ad.....Ad Unit id =" + getAdUnitId());

        if (getAdVendor() == AdVendor.DFP) {
            dfpRectPreload();
        }

    }

    /**
     * Creates the view lazily, then raises the counter before loadAd so concurrent callers see a
     * request in flight. If loadAd throws, the counter is restored and the listener gets
     * NETWORK_INVALID_STATE; the request event is sent only when loadAd returns normally.
     */
    private void dfpRectPreload() {
        if (publisherAdView == null) {
            initDfpRect();
        }
        loadingCounter++;
        PublisherAdRequest request = new PublisherAdRequest.Builder().build();
        try {
            publisherAdView.loadAd(request);
            AdsMsg.sendAdsEvent("ads_request",getAdUnitId());
        } catch (Exception e) {
            loadingCounter--;
            if (adsListener != null) {
                adsListener.onAdsFailed(AdType.AdTypeRectAds, AdsErrorCode.NETWORK_INVALID_STATE);
            }
        }
    }

    private void fanRectPreload() {

    }

    private void fanNativeRectPreload() {

    }

    public MkMultipleRects getManager() {
        return manager;
    }

    public void setManager(MkMultipleRects manager) {
        this.manager = manager;
    }

    /**
     * Returns null for non-DFP vendors, or once destory has released the view.
     */
    public View getAdView() {
        if (getAdVendor() == AdVendor.DFP) {
            return publisherAdView;
        }
        return null;
    }

    public synchronized void removeFromParent() {
        if (getParent() != null) {

            Log.d(TAG, "Rect mParent = " + getParent());
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /**
     * Works only when the view already has margin-capable layout params; a view that was never
     * attached has none, so this returns false.
     */
    private boolean setMargins(View view, int left, int top, int right, int bottom) {

        boolean isSet = false;
        if (view.getLayoutParams() instanceof MarginLayoutParams) {
            MarginLayoutParams p = (MarginLayoutParams) view.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            view.requestLayout();
            isSet = true;
        }

        return isSet;
    }

    /**
     * Refuses a null parent or an expired ad. Horizontal padding defaults to 20 dp and is halved
     * per side: 20 dp at density 2 gives 40 px, so dx is 20; dy is a fixed 10 px. bShowed is set
     * even before a load, which lets onAdLoaded report a show later.
     */
    public synchronized boolean showIn(ViewGroup parent, int paddingDp) {
        if (parent == null || isAdExpired()) {
            return false;
        }
        bShowed = true;
        int dp = paddingDp > 0 ? paddingDp : 20;
        int dx = (int) AdsTools.convertDpToPixel(dp) / 2;
        int dy = 10;

        // Existing margin params are reused; otherwise the view is added with new LinearLayout
        // params that carry the same margins.
        if(setMargins(this, dx, dy, dx, dy)){
            parent.addView(this);
        }else{
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(dx, dy, dx, dy);
            parent.addView(this, lp);

            requestLayout();
        }

        Bundle bundle = new Bundle();
        bundle.putString("is_new_creative", "1");
        AdsMsg.sendAdsEventWithExtra("ads_showed", getAdUnitId(), bundle);

        return true;
    }

    /**
     * Cancels both timers, destroys the ad view and drops the listener and handler; a later
     * preload would create a fresh PublisherAdView through dfpRectPreload.
     */
    public synchronized void destory() {

        cancelReloadTimer();
        cancelRefreshTimer();
        if (publisherAdView != null) {
            publisherAdView.destroy();
            publisherAdView = null;
        }

        if (mReloadHandler != null) {
            mReloadHandler.removeCallbacksAndMessages(null);
            mReloadHandler = null;
        }
        adsListener = null;
    }

    /**
     * Also clears pending handler messages and the handler itself, and resets mReloadTimerOn so
     * preload is no longer blocked.
     */
    public synchronized void cancelReloadTimer() {
        if (mReloadTimer != null) {
            mReloadTimer.purge();
            mReloadTimer.cancel();
            mReloadTimer = null;
        }

        if (mReloadHandler != null) {//need remove handler callback first.
            mReloadHandler.removeCallbacksAndMessages(null);
            mReloadHandler = null;
        }

        mReloadTimerOn = false;
    }

    /**
     * Drops pending messages, then posts the reload runnable after interval milliseconds;
     * mReloadTimerOn is set even when no handler exists.
     */
    protected synchronized void resetReloadTimer(int interval) {
        if (mReloadHandler != null) {
            mReloadHandler.removeCallbacksAndMessages(null);
            mReloadHandler.postDelayed(mReloadRunable, interval);
        }
        mReloadTimerOn = true;
    }

    /**
     * Message 60005 triggers a plain preload. MSG_REFRESH reloads only a shown rect, clearing its
     * loaded state so the guard allows the request, then reschedules itself, which repeats every
     * mRefreshInterval (10 s by default).
     */
    private void initReloadHandler() {
        if (mReloadHandler == null) {
            mReloadHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == 60005) {
                        preload();
                    } else if (msg.what == MSG_REFRESH) {
                        if (isShowed()) {
                            resetLoadedStatus();
                            preload();
                            resetRefreshTimer(mRefreshInterval);
                        }

                    }
                }
            };
        }
        if (mReloadRunable == null) {
            mReloadRunable = new Runnable() {
                @Override
                public void run() {

                    // The flag is cleared before the message is sent, so the resulting preload
                    // passes its guard.
                    mReloadTimerOn = false;
                    mReloadHandler.sendEmptyMessage(60005);
                }
            };
        }
    }

    protected synchronized void cancelRefreshTimer() {
        if (mRefreshTimer != null) {
            mRefreshTimer.purge();
            mRefreshTimer.cancel();
            mRefreshTimer = null;
        }
    }

    /**
     * A new Timer is created each time after cancelling the old one; the TimerTask runs on the
     * timer thread, so it only posts a message to the main-thread handler.
     */
    protected synchronized void resetRefreshTimer(int interval) {
        cancelRefreshTimer();
        AdsLog.d(mContext, TAG, "will try to refresh the ad after " + interval / 1000 + " s,ad id = " + getAdUnitId());
        mRefreshTimer = new Timer();
        mRefreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mReloadHandler.sendEmptyMessage(MSG_REFRESH);
            }
        }, interval);
    }

    /**
     * Detaches the rect only when it sits anywhere inside the recycled item's view tree, so it can
     * be attached to another parent.
     */
    public void handleRecycle(RecyclerView.ViewHolder holder) {

        if (holder == null) {
            return;
        }

        boolean isContained = false;
        if (getParent() != null) {

            isContained = isContainedView(holder.itemView, this);
            if (isContained) {
                AdsLog.d(mContext, TAG, "Ad_" + (getIndex() + 1) + " Recycled in RecyclerView,remove from parent,ad id = " + getAdUnitId());
                removeFromParent();
            }
        }

    }

    /**
     * Depth-first search of first's descendants for second by identity; first itself is never
     * compared with second.
     */
    private boolean isContainedView(View first, View second) {

        boolean isContained = false;

        if (first != null && second != null) {

            if (first instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) first;

                for (int i = 0, size = parent.getChildCount(); i < size; i++) {
                    View view = parent.getChildAt(i);
                    if (view == second) {
                        isContained = true;
                        break;
                    } else {
                        isContained = isContainedView(view, second);
                        if (isContained) {
                            break;
                        }
                    }
                }

            }
        }

        return isContained;

    }

    /**
     * Each setter writes straight to one rect instance, so calling build twice returns the same
     * object. The ad view is created later, by initRect or the first preload.
     */
    public static class Builder {
        private SingleRect rect;

        public Builder(Context context) {
            rect = new SingleRect(context);
        }

        public Builder setManager(MkMultipleRects manager) {
            rect.setManager(manager);
            return this;
        }

        public Builder setAdVendor(int vendor) {

            rect.setAdVendor(vendor);
            return this;
        }

        public Builder setAdUnitId(String id) {

            rect.setAdUnitId(id);
            return this;
        }

        public Builder setAdListener(AdsListener listener) {
            rect.setAdsListener(listener);
            return this;
        }

        public Builder setAdViewParent(FrameLayout parent) {
            rect.setAdViewParent(parent);
            return this;
        }

        public Builder setContainer(List<SingleRect> container) {
            rect.setSingleRectContainer(container);
            return this;
        }

        public Builder setIndex(int index) {
            rect.setIndex(index);
            return this;
        }

        public SingleRect build() {
            Log.d(TAG, "this ＝ " + rect);
            return rect;
        }
    }

    private class DFPAdListener extends AdListener {
        public DFPAdListener() {
        }

        @Override
        public void onAdLoaded() {

            super.onAdLoaded();

            // The clamp keeps the counter from going below zero if more callbacks arrive than
            // requests were sent.
            loadingCounter--;
            if (loadingCounter < 0) {
                loadingCounter = 0;
            }

            isLoad = true;
            AdsMsg.sendAdsEvent("ads_loaded",getAdUnitId());
            AdsLog.i(mContext, TAG, "JavaLog RectLoaded.Ad Unit id = " + getAdUnitId());
            if (adsListener != null) {

                adsListener.onAdsLoaded(AdType.AdTypeRectAds);
            }

            // Reports a show when a new creative loads into a rect that is already marked as
            // shown.
            if (isShowed()) {
                Bundle bundle = new Bundle();
                bundle.putString("is_new_creative", "1");
                AdsMsg.sendAdsEventWithExtra("ads_showed", getAdUnitId(), bundle);
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);

            loadingCounter--;
            if (loadingCounter < 0) {
                loadingCounter = 0;
            }
            AdsLog.d(mContext, TAG, "DFP Rect ad failed to load.Ad Unit id = " + getAdUnitId());
            if (adsListener != null) {
                adsListener.onAdsFailed(AdType.AdTypeRectAds, AdsErrorCode.NETWORK_NO_FILL);
            }
            // The rect is not retried at once; it is handed to the queue, and mReloadTimerOn
            // blocks preload until it is picked.
            cache2Queue();
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            AdsLog.i(mContext, TAG, "JavaLog RectExpanded. Ad Unit id = " + getAdUnitId());
            if (adsListener != null) {
                adsListener.onAdsExpanded(AdType.AdTypeRectAds);
            }
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            if (adsListener != null) {
                adsListener.onAdsCollapsed(AdType.AdTypeRectAds);
            }
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
            // Leaving the app through the ad is reported as a click for this ad unit.
            AdsMsg.sendAdsEvent("ads_clicked",getAdUnitId());
        }
    }
}
