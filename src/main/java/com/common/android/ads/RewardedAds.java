package com.common.android.ads;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.common.android.ads.jni.RewardedAdsJni;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.multiple.AdUnitEntry;
import com.common.android.ads.platform.multiple.MkInnerRewardedVideoListener;
import com.common.android.ads.platform.multiple.SingleReward;
import com.common.android.ads.tools.AdsTools;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.utils.CustomActivityManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The rewarded video as AdsManager drives it. The units come from the meta-data "Phone Reward" /
 * "Pad Reward" (a list of "vendor:adUnitId" like the other kinds): one unit per vendor, in the
 * order the list names them, each taking turns through its vendor's ad unit ids.
 */
public class RewardedAds implements MkInnerRewardedVideoListener {
    private static final String TAG = "RewardedAds";
    private static RewardedAds instance;
    final List<SingleReward> mRewards = new ArrayList<>();
    private AdsListener adsListener;
    private boolean bInited = false;
    private boolean bUnitsInited = false;
    private boolean isDebug = false;
    private boolean isAdsShowing = false;

    protected RewardedAds() {
    }

    public static RewardedAds getInstance() {
        if (instance == null) {
            synchronized (RewardedAds.class) {
                if (instance == null) {
                    instance = AppPlateform.isCocos2dx() ? new RewardedAdsJni() : new RewardedAds();
                }
            }
        }
        return instance;
    }

    public void setDebugMode(boolean debug) {
        isDebug = debug;
    }

    /**
     * @param inited whether rewarded videos are among the app's ad types; only then are they loaded
     */
    public void setInited(boolean inited) {
        bInited = inited;
    }

    public void setAdsListener(AdsListener listener) {
        adsListener = listener;
        for (SingleReward reward : mRewards) {
            reward.setAdsListener(listener);
        }
    }

    private void initRewards() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        String ads = AdsTools.isTestAds(context) ? AdsTools.getTestAdsInfo(context, "TestAds_Reward")
                : AdsTools.getMetaData(context, AdsTools.isTablet(context) ? "Pad Reward" : "Phone Reward");
        if (ads == null)
            return;
        Map<Integer, SingleReward> rewardsByVendor = new LinkedHashMap<>();
        for (String id : ads.split(",")) {
            id = id.trim();
            if (TextUtils.isEmpty(id))
                continue;
            int vendor = new AdUnitEntry(id).getVendor();
            if (!rewardsByVendor.containsKey(vendor)) {
                rewardsByVendor.put(vendor, new SingleReward.Builder(context).setAppID(AdsTools.getMetaData(context, "ADMOB_APP_ID"))
                        .setAdListener(adsListener).setMkCustomRewardedVideoListener(this).setIndex(rewardsByVendor.size()).build());
            }
            rewardsByVendor.get(vendor).addAdID(id);
        }
        mRewards.addAll(rewardsByVendor.values());
    }

    public void preload() {
        if (!bInited)
            return;
        if (!bUnitsInited) {
            initRewards();
            bUnitsInited = true;
        }
        for (SingleReward reward : mRewards) {
            reward.preload();
        }
    }

    /**
     * @return whether a rewarded video is shown (or already showing)
     */
    public boolean show() {
        if (isAdsShowing)
            return true;
        if (isDebug)
            Log.i(TAG, "JavaLog show Rewarded Ads.");
        for (SingleReward reward : mRewards) {
            if (reward.isPreloaded() && reward.show())
                return true;
        }
        return false;
    }

    public static synchronized void onDestroy() {
        if (instance != null) {
            for (SingleReward reward : instance.mRewards) {
                reward.destroy();
            }
            instance = null;
        }
    }

    @Override
    public void onRewardedVideoAdLoaded(int vendor) {
    }

    @Override
    public void onRewardedVideoAdOpened(int vendor) {
        isAdsShowing = true;
    }

    @Override
    public void onRewardedVideoAdOpenedFailed(int vendor) {
        isAdsShowing = false;
    }

    @Override
    public void onRewardedVideoAdClosed(int vendor) {
        isAdsShowing = false;
    }

    @Override
    public void onRewardedVideoAdLeftApplication(int vendor) {
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int vendor, String errorMsg) {
    }
}
