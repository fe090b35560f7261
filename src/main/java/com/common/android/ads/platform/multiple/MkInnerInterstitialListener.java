package com.common.android.ads.platform.multiple;

/**
 * What an interstitial unit reports to the manager of the interstitial units.
 */
public interface MkInnerInterstitialListener {
    void onInterstitialAdLoaded(SingleInterstitial singleInterstitial);

    void onInterstitialAdOpened(SingleInterstitial singleInterstitial);

    void onInterstitialAdLeftApplication(SingleInterstitial singleInterstitial);

    void onInterstitialAdOpenedFailed(SingleInterstitial singleInterstitial);

    void onInterstitialAdClosed(SingleInterstitial singleInterstitial);

    void onInterstitialAdFailedToLoad(SingleInterstitial singleInterstitial, String errMsg);
}
