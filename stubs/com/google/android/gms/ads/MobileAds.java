/*
 * Stand-in for Google Mobile Ads' entry point (com.google.android.gms.ads.MobileAds).
 * The ad service itself is not part of this project: initializing keeps nothing, and each
 * rewarded video instance is a plain stand-in that answers loads by the device's network state.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd(context);
    }
}
