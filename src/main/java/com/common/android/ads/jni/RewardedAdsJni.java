package com.common.android.ads.jni;

import com.common.android.ads.RewardedAds;

/**
 * The Cocos2d-x game's face of RewardedAds: getInstance() is RewardedAds.getInstance(), so the settings made
 * here reach the same ads that AdsManager shows.
 */
public class RewardedAdsJni extends RewardedAds {
}
