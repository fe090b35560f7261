package com.common.android.ads.jni;

import com.common.android.ads.InterstitialAds;

/**
 * The Cocos2d-x game's face of InterstitialAds: getInstance() is InterstitialAds.getInstance(), so the settings made
 * here reach the same ads that AdsManager shows.
 */
public class InterstitialAdsJni extends InterstitialAds {
}
