package com.common.android.ads.platform.multiple;

/**
 * What a banner unit reports to the manager of the banner units.
 */
public interface MkInnerBannerListener {
    void onBannerAdLoaded(SingleBanner banner);

    void onBannerAdClicked(SingleBanner banner);

    void onBannerAdClosed(SingleBanner banner);

    void onBannerAdFailedToLoad(SingleBanner banner, String error);

    void onBannerAdLeftApplication(SingleBanner banner);

    void onBannerAdOpened(SingleBanner banner);
}
