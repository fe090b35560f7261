package com.common.android.ads.platform.multiple;

/**
 * What a rewarded video unit reports, by its vendor, to the owner of the rewarded units.
 */
public interface MkInnerRewardedVideoListener {
    void onRewardedVideoAdLoaded(int vendor);

    void onRewardedVideoAdOpened(int vendor);

    void onRewardedVideoAdOpenedFailed(int vendor);

    void onRewardedVideoAdClosed(int vendor);

    void onRewardedVideoAdLeftApplication(int vendor);

    void onRewardedVideoAdFailedToLoad(int vendor, String errorMsg);
}
