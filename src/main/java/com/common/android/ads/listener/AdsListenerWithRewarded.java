package com.common.android.ads.listener;

public interface AdsListenerWithRewarded extends AdsListener {
    void onRewarded(String itemName, int amount, boolean isSkipped);
}
