/*
 * Stand-in for Google Mobile Ads' reward (com.google.android.gms.ads.reward.RewardItem):
 * what the user earned by watching a rewarded video.
 */
package com.google.android.gms.ads.reward;

public interface RewardItem {
    String getType();

    int getAmount();
}
