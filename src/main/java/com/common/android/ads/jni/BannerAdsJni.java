package com.common.android.ads.jni;

import com.common.android.ads.BannerAds;

/**
 * The Cocos2d-x game's face of BannerAds: getInstance() is BannerAds.getInstance(), so the settings made
 * here reach the same ads that AdsManager shows.
 */
public class BannerAdsJni extends BannerAds {
}
