package com.common.android.ads.jni;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.InterstitialAds;
import com.common.android.ads.listener.AdsListener;

/**
 * The Cocos2d-x game's face of InterstitialAds: getInstance() is InterstitialAds.getInstance(), so the settings made
 * here reach the same ads that AdsManager shows. In the Cocos2d-x game it is that instance and the listener
 * of its ads: each event goes on to the engine through a native method.
 */
public class InterstitialAdsJni extends InterstitialAds implements AdsListener {

    public InterstitialAdsJni() {
        setAdsListener(this);
    }

    @Override
    public void onAdsClicked(AdType adType) {
        nativeOnAdsClicked();
    }

    @Override
    public void onAdsCollapsed(AdType adType) {
        nativeOnAdsCollapsed();
    }

    @Override
    public void onAdsExpanded(AdType adType) {
        nativeOnAdsExpanded();
    }

    @Override
    public void onAdsLoaded(AdType adType) {
        nativeOnAdsLoaded();
    }

    @Override
    public void onAdsFailed(AdType adType, AdsErrorCode errorCode) {
        nativeOnAdsFailed(errorCode.name());
    }

    private native void nativeOnAdsClicked();

    private native void nativeOnAdsCollapsed();

    private native void nativeOnAdsExpanded();

    private native void nativeOnAdsLoaded();

    private native void nativeOnAdsFailed(String errorCode);
}
