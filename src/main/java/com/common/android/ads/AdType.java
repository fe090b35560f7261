package com.common.android.ads;

/**
 * The kinds of ads; each value is the AdsManager AD_* code that the game engine uses for it.
 */
public enum AdType {
    AdTypeNone(0),
    AdTypeBannerAds(AdsManager.AD_BANNER),
    AdTypeRectAds(AdsManager.AD_RECT),
    AdTypeInterstitialAds(AdsManager.AD_INTERSTITIAL),
    AdTypeRewardedAds(AdsManager.AD_REWARDED),
    AdTypeNativeAds(AdsManager.AD_NATIVEBANNER);

    private final int value;

    AdType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
