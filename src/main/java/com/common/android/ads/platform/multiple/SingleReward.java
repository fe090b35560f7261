/*
 * Manages one rewarded-video ad slot: it cycles through configured ad unit IDs, loads a video
 * through the Google Mobile Ads rewarded-video API on the UI thread, shows it, and forwards
 * lifecycle events to two optional listeners and to AdsMsg analytics events. preload() dispatches
 * by vendor; the DFP path sets bWaittingLoaded, and the SDK listener then either sets bLoaded or
 * schedules a Timer whose task posts a message to a main-looper Handler that calls preload()
 * again. show() arms a 6-second timeout and a lock mask; the SDK's opened callback cancels both,
 * and closing the video triggers a fresh preload after 300 ms. pause()/resume() toggle bActive,
 * and while it is false requests are deferred and rechecked periodically. Builder configures an
 * instance, and destroy() releases the timers, handler, SDK object and listeners.
 */
package com.common.android.ads.platform.multiple;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.listener.AdsListenerWithRewarded;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.ads.tools.AdsLog;
import com.common.android.ads.tools.AdsTools;
import com.common.android.analyticscenter.utils.BaseApplication;
import com.common.android.utils.CustomActivityManager;
import com.common.android.view.LockMask;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.Timer;
import java.util.TimerTask;

public class SingleReward {
    private static final String TAG = "SingleReward";

    private RewardAdUnitEntry mAdUnitInfo;
    private Context mContext;
    private AdsListener mAdsListener;
    private MkInnerRewardedVideoListener mkInnerRewardedVideoListener;

    private RewardedVideoAd dfpRewardedVideoAd;
    private RewardedVideoAdListener dfpRewardedVideoAdListener;


    /**
     * True from a successful load until the ad opens, the show timeout fires or a load fails;
     * isPreloaded reports it only for the DFP vendor.
     */
    private boolean bLoaded = false;
    /**
     * Set only when a load request is actually issued; while true, dfpPreload returns at once, and
     * load success or failure clears it.
     */
    private boolean bWaittingLoaded = false;

    private boolean isSkipped = false;
    /**
     * Armed by createShowVideoTimeoutTimer and null whenever no show is pending.
     */
    private Timer mShowVideoTimeoutTimer;

    protected Handler mReloadHandler = null;
    /**
     * Delay in milliseconds used both for retrying after a failed load and for rechecking while
     * paused.
     */
    protected int mReloadInterval= 10000;
    /**
     * One-shot reload timer; resetReloadTimer always cancels the previous one, so at most one
     * reload is pending.
     */
    protected Timer mTimer = null;

    /**
     * Incremented when a DFP request starts, decremented on load success and each time a reload
     * message is handled.
     */
    protected int mLoadingCount = 0;

    /**
     * Advances on every changeAdId call and is taken modulo the ID count, so it only ever grows.
     */
    private int mAdIdIndexCounter = 0;
    private String mCurrentAdID = null;
    /**
     * Guards initDfpReward so the SDK instance and its listener are set up once per object.
     */
    private boolean bAdVendorSDKInited = false;

    /**
     * Stays -1 until setIndex is called; logs print it as "Ad_" plus index + 1.
     */
    private int index = -1;
    /**
     * While false, preload() does not request and instead schedules a 70001 recheck.
     */
    private boolean bActive = true;
    
    public SingleReward(Context context){
        mContext = context;
        mAdUnitInfo = new RewardAdUnitEntry();
        // The handler is created up front so any timer task that fires has a main-looper target
        // before the first preload.
        initReloadHandler();
    }

    public void pause() {
        bActive = false;
    }

    public void resume() {
        bActive = true;
    }

    public boolean isActive() {
        return bActive;
    }

    public void setMkInnerRewardedVideoListener(MkInnerRewardedVideoListener mkInnerRewardedVideoListener) {
        this.mkInnerRewardedVideoListener = mkInnerRewardedVideoListener;
    }
    public void setAdsListener(AdsListener adsListener){
        this.mAdsListener = adsListener;
    }

    public void setAppID(String appID){
        if (mAdUnitInfo != null) {
            mAdUnitInfo.setAppId(appID);
        }
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void addAdID(String adid){
        if (mAdUnitInfo != null) {
            mAdUnitInfo.addAdUnits(adid);
        }
    }

    public boolean isPreloaded(){
        if (getVendor() == AdVendor.DFP) {
            return bLoaded;
        } else {
            return false;
        }
    }

    /**
     * Synchronized with show and resetReloadTimer on this instance, but the DFP request itself
     * still runs later on the UI thread.
     */
    public synchronized void preload(){
// 判断如果此时是未激活状态，则不请求广告，重置定时器稍后再检查
        if (!isActive()) {
            AdsLog.d(mContext, TAG, "Ad_" + (getIndex() + 1) +" paused,request will be canceled."
                    + "(id = " + mCurrentAdID + ")");
            // The handler re-enters preload on 70001 only once the instance is active again;
            // otherwise it reschedules, so a paused slot polls every mReloadInterval.
            resetReloadTimer(mReloadInterval, 70001);
            return;
        }
        switch (getVendor()) {
            case AdVendor.DFP:
                dfpPreload();
                break;
            case AdVendor.ADCOLONY:
                adcolonyPreload();
                break;

            default:
                break;

        }
    }

    /**
     * True only means a DFP show was queued after the network and bLoaded checks on the caller's
     * thread; whether the video appears is reported later by SDK callbacks or the show timeout.
     */
    public synchronized boolean show(){
        boolean result = false;
        switch (getVendor()) {
            case AdVendor.DFP:
                result = dfpShow();
                break;
            case AdVendor.ADCOLONY:
                result = adcolonyShow();
                break;

            default:
                break;

        }
        return result;
    }


    /**
     * 获取广告平台
     *
     * @return 返回当前使用的广告平台，未设置时返回-1
     */
    public int getVendor() {
        if (mAdUnitInfo != null) {
            return mAdUnitInfo.getVendor();
        }
        return -1;
    }

    public String getAdAppID() {
        if (mAdUnitInfo != null) {
            return mAdUnitInfo.getAppId();
        }
        return null;
    }


    /**
     * Round-robin over the configured IDs: with IDs a, b, c the counter values 0, 1, 2, 3 give a,
     * b, c, a. Returns null when there is no entry info or no IDs.
     */
    public String changeAdId() {
        if (mAdUnitInfo != null) {
            if (!(mAdUnitInfo.getAdUnits().isEmpty())) {
                int index = mAdIdIndexCounter % (mAdUnitInfo.getAdUnits().size());
                mAdIdIndexCounter++;
                return mAdUnitInfo.getAdUnits().get(index).getAdUnitId();
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    private void initReloadHandler() {
        if(mReloadHandler == null) {
            // Runs on the main looper, so every timer-driven preload executes on the main thread
            // even though the Timer fires on its own thread.
            mReloadHandler = new Handler(Looper.getMainLooper()){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // 60004 is the retry after a failed load; it calls preload unconditionally
                    // because preload itself checks activity.
                    if (msg.what == 60004) {
                        mLoadingCount --;
                        preload();
                    } else if(msg.what == 70001){
                        if (isActive()) {
                            mLoadingCount --;
                            preload();
                        } else {
                            resetReloadTimer(mReloadInterval, 70001);
                        }
                    }
                }
            };
        }
    }

    /**
     * Also called from notifyRewardLoaded, so a pending retry is dropped once an ad has loaded.
     */
    public void cancelReloadTimer() {
        if(mTimer != null){
            mTimer.purge();
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * 重置广告请求定时器．出现异常或暂停时定时后重新请求广告
     */
    protected synchronized void resetReloadTimer(int delay, final int msgWhat) {
        // Cancelling first makes a new schedule replace, not add to, any pending reload.
        cancelReloadTimer();
        if (msgWhat == 60004) {
            AdsLog.d(mContext, TAG, "Ad_" + (getIndex() + 1) +" will try to load after " + (delay / 1000) + "s"
                    + "," + "(id = " + mCurrentAdID + ")");
        } else {
            AdsLog.d(mContext, TAG, "Ad_" + (getIndex() + 1) +" is waitting for being resumed,"
                    + "check in" + (delay / 1000) + "s" + ",(id = " + mCurrentAdID + ")");
        }
        // The timer task only posts msgWhat to the handler; the msgWhat value also chooses which
        // log line is written here and which branch the handler takes.
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // After destroy the handler is null, so a task that still fires does nothing.
                if (mReloadHandler != null) {
                    mReloadHandler.sendEmptyMessage(msgWhat);
                }
            }
        }, delay);
    }

    private void notifyRewawrdCollpose() {
        // 补充延迟
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                AdsLog.i(mContext,TAG ,AdUnitEntry.getVendorKey(getVendor())+"  rewarded video collposed,adid = " + mCurrentAdID);
                if (mAdsListener != null) {
                    mAdsListener.onAdsCollapsed(AdType.AdTypeRewardedAds);
                }
                if (mkInnerRewardedVideoListener != null) {
                    mkInnerRewardedVideoListener.onRewardedVideoAdClosed(getVendor());
                }

                preload(); // 重新请求视频
            }}, 300);

    }

    /**
     * Clearing both flags lets the next dfpPreload issue a new request.
     */
    private void resetAdsLoadedStatus(){
        bLoaded = false;
        bWaittingLoaded = false;
    }

    private void notifyRewardLoaded() {
        AdsLog.i(mContext,TAG , AdUnitEntry.getVendorKey(getVendor()) +" onRewardedVideoLoadSuccess,adid = " + mCurrentAdID);
        if (mAdsListener != null) {
            mAdsListener.onAdsLoaded(AdType.AdTypeRewardedAds);
        }
        if (mkInnerRewardedVideoListener != null) {
            mkInnerRewardedVideoListener.onRewardedVideoAdLoaded(getVendor());
        }
        bLoaded = true;
        bWaittingLoaded = false;
        // Drops any reload still scheduled from an earlier failure so it cannot trigger a
        // redundant request after success.
        cancelReloadTimer();
        mLoadingCount --;
    }

    /**
     * Reached from the timeout's Timer thread, the SDK opened callback and destroy; closing the
     * mask is always posted to the UI thread, and only while a context is still set.
     */
    private synchronized void cancelShowVideoTimeoutTimer() {
        if(mShowVideoTimeoutTimer != null){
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

    private void createShowVideoTimeoutTimer() {
        // A second show while a timeout is pending keeps the original 6 s window, although the
        // mask is shown again below.
        if(mShowVideoTimeoutTimer == null){
            mShowVideoTimeoutTimer =new Timer();
            mShowVideoTimeoutTimer.schedule(new TimerTask(){
                public void run(){
                    // On expiry the ad never reported opening, so listeners get a playback error,
                    // load state is cleared and a new load starts.
                    cancelShowVideoTimeoutTimer();
                    if(mAdsListener != null){
                        mAdsListener.onAdsFailed(AdType.AdTypeRewardedAds, AdsErrorCode.VIDEO_PLAYBACK_ERROR);
                    }
                    if(mkInnerRewardedVideoListener != null){
                        mkInnerRewardedVideoListener.onRewardedVideoAdOpenedFailed(getVendor());
                    }
                    resetAdsLoadedStatus();
                    preload();
                }
            },6000);
        }
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LockMask.getInstance().showMask(CustomActivityManager.getInstance().getTopActivity(),LockMask.DEFAULT_UI_1,153);
            }
        });
    }

    private void initDfpReward() {
        if(!bAdVendorSDKInited){
            dfpRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(mContext);
            dfpRewardedVideoAd.setRewardedVideoAdListener(getDfpRewardedVideoAdListener());
            bAdVendorSDKInited = true;
        }
    }
    private void dfpPreload(){
// 判断是否有广告正在加载，如果存在则直接返回，否则才进行加载
        if(bWaittingLoaded){ // 此时是等待加载中
            return;
        }

        if (mContext == null) {
            return;
        }
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(bWaittingLoaded){ // 其他线程的请求已先开始加载
                    return;
                }
                if(dfpRewardedVideoAd==null){
                    initDfpReward(); // 当前还未初始化，则初始化
                }
                // The ID rotates even when the check below finds an ad already loaded and no
                // request is sent.
                mCurrentAdID = changeAdId(); // 轮换使用下一个广告ID
                // 判断当前是否已经缓存广告方可进行加载操作
                if(dfpRewardedVideoAd != null && !dfpRewardedVideoAd.isLoaded()){ // 当前未缓存过广告
                    bWaittingLoaded = true; // 只有真正的开始加载时才置为正在加载
                    mLoadingCount++;
                    AdsLog.i(mContext,TAG , AdUnitEntry.getVendorKey(getVendor()) +"  preload Rewarded ads,adid = " + mCurrentAdID);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    dfpRewardedVideoAd.loadAd(mCurrentAdID, adRequest);
                    AdsMsg.sendAdsEvent("ads_request", mCurrentAdID);
                    // bLoaded becomes true only later, through the load callback.
                    bLoaded = false;
                }
            }
        });

    }

    private boolean dfpShow(){
        if (AdsTools.isNetworkAvailable(mContext)) {
            // isPreloaded is true only for DFP after a load callback, so show fails fast before
            // any load has completed.
            if(isPreloaded() && mContext != null){ // 显示时直接判断是否存在缓存
                BaseApplication.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Rechecked on the UI thread; if the SDK no longer holds an ad, nothing is
                        // shown and no timeout is armed.
                        if(dfpRewardedVideoAd.isLoaded()){
                            AdsLog.i(mContext,TAG , AdUnitEntry.getVendorKey(getVendor()) +"  Rewarded ads show,adid = " + mCurrentAdID);
                            createShowVideoTimeoutTimer();
                            dfpRewardedVideoAd.show();
                            if (mkInnerRewardedVideoListener != null) {
                                mkInnerRewardedVideoListener.onRewardedVideoAdOpened(getVendor());
                            }
                        }
                    }
                });
                return true;
            }
            return false;

        } else {
            return false;
        }
    }

    /**
     * Created once and cached; initDfpReward attaches it to the SDK instance and destroy clears
     * the reference.
     */
    public RewardedVideoAdListener getDfpRewardedVideoAdListener() {
        if(dfpRewardedVideoAdListener == null){
            dfpRewardedVideoAdListener = new RewardedVideoAdListener(){
                @Override
                public void onRewardedVideoAdLoaded() {
                    notifyRewardLoaded();
                    bLoaded = true;
                    bWaittingLoaded = false;

                    AdsMsg.sendAdsEvent("ads_loaded", mCurrentAdID);
                }

                @Override
                public void onRewardedVideoAdOpened() {
                    AdsLog.i(mContext,TAG , AdUnitEntry.getVendorKey(getVendor()) +" onRewardedVideoExpanded,adid = " + mCurrentAdID);
                    if (mAdsListener != null) {
                        mAdsListener.onAdsExpanded(AdType.AdTypeRewardedAds);
                    }

                    if (mkInnerRewardedVideoListener != null) {
                        mkInnerRewardedVideoListener.onRewardedVideoAdOpened(getVendor());
                    }
                    // 广告显示成功
                    Bundle bundle = new Bundle();
                    bundle.putString("is_new_creative", "1");
                    AdsMsg.sendAdsEventWithExtra("ads_showed", mCurrentAdID, bundle);
                    cancelShowVideoTimeoutTimer();
                    resetAdsLoadedStatus();
                }

                @Override
                public void onRewardedVideoAdClosed() {
                    notifyRewawrdCollpose();
                }

                @Override
                public void onRewarded(RewardItem reward) {
                    // Reward type and amount come from the SDK's RewardItem and are passed only to
                    // listeners that implement AdsListenerWithRewarded.
                    String type = reward.getType();
                    int amount = reward.getAmount();
                    AdsLog.i(mContext,TAG , AdUnitEntry.getVendorKey(getVendor()) +" onRewarded,adid = " + mCurrentAdID +
                            ",Reward name : "+ type + ";Reward amount :" + amount);
                    isSkipped = false;
                    if (mAdsListener != null && mAdsListener instanceof AdsListenerWithRewarded) {
                        ((AdsListenerWithRewarded) mAdsListener).onRewarded(type, amount, isSkipped);
                    }
                }

                @Override
                public void onRewardedVideoAdLeftApplication() {
                    if (mkInnerRewardedVideoListener != null) {
                        mkInnerRewardedVideoListener.onRewardedVideoAdLeftApplication(getVendor());
                    }
                    AdsMsg.sendAdsEvent("ads_clicked", mCurrentAdID);
                }

                // Flags are cleared so the scheduled retry can pass the preload guard; an active
                // slot retries with 60004 after mReloadInterval, and a paused one waits with 70001
                // until resumed.
                @Override
                public void onRewardedVideoAdFailedToLoad(int errorCode) {
                    resetAdsLoadedStatus();
                    AdsLog.i(mContext,TAG , AdUnitEntry.getVendorKey(getVendor())
                            +" rewarded video is not available with an error = " + errorCode + ",adid = " + mCurrentAdID
                            + "，will try to reload after " + mReloadInterval + "ms");
                    if (mAdsListener != null) {
                        mAdsListener.onAdsFailed(AdType.AdTypeRewardedAds, AdsErrorCode.UNSPECIFIED);
                    }
                    if (mkInnerRewardedVideoListener != null) {
                        mkInnerRewardedVideoListener.onRewardedVideoAdFailedToLoad(getVendor(),""+errorCode);
                    }
                    if (isActive()) {
                        resetReloadTimer(mReloadInterval, 60004);
                    } else {
                        resetReloadTimer(mReloadInterval, 70001);
                    }
                }

                @Override
                public void onRewardedVideoStarted() {

                }

                @Override
                public void onRewardedVideoCompleted() {

                }
            };
        }

        return dfpRewardedVideoAdListener;
    }

    private void adcolonyPreload(){

    }

    private void initAdcolonyReward(){

    }

    public boolean adcolonyShow() {

        return false;

    }



    /**
     * The show timeout is cancelled while mContext is still set, because that method closes the
     * mask only when a context exists; the handler's queue is cleared so already-posted reload
     * messages never reach preload.
     */
    public void destroy() {
        cancelReloadTimer();
        cancelShowVideoTimeoutTimer();
        if (mReloadHandler != null) {
            mReloadHandler.removeCallbacksAndMessages(null);
            mReloadHandler = null;
        }

        if(dfpRewardedVideoAd != null){
            dfpRewardedVideoAd.destroy(mContext);
            dfpRewardedVideoAd = null;
        }

        mAdsListener = null;
        // Clearing the cached listener means a later getDfpRewardedVideoAdListener call would
        // build a new one.
        dfpRewardedVideoAdListener = null;
        mContext = null;
        mkInnerRewardedVideoListener = null;
    }

    /**
     * The wrapped instance is created in the Builder constructor, every setter changes that same
     * object, and build returns it, so one Builder yields exactly one SingleReward.
     */
    public static class Builder {
        private SingleReward reward;

        public Builder(Context context) {
            reward = new SingleReward(context);
        }

        public Builder setAppID(String appID){
            reward.setAppID(appID);
            return this;
        }

        public Builder setAdListener(AdsListener mAdsListener){
            reward.setAdsListener(mAdsListener);
            return this;
        }

        public Builder setMkCustomRewardedVideoListener(MkInnerRewardedVideoListener mkInnerRewardedVideoListener) {
            reward.setMkInnerRewardedVideoListener(mkInnerRewardedVideoListener);
            return this;
        }

        public Builder addAdID(String adID){
            reward.addAdID(adID);
            return this;
        }

        public Builder setIndex(int index) {
            reward.setIndex(index);
            return this;
        }

        public SingleReward build(){
            Log.d("SingleReward","this ＝ "+reward);
            return reward;
        }
    }
}
