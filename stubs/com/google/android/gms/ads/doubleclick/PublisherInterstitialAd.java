/*
 * Stand-in for Google Mobile Ads' DFP interstitial
 * (com.google.android.gms.ads.doubleclick.PublisherInterstitialAd). The ad service is not part of
 * this project: a load reports to the listener on the main looper, loaded when the device has a
 * connected network, failed with the network-error code when it has none; show() reports opened.
 * getAdListener() lets a caller act as the user who clicks or closes it.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class PublisherInterstitialAd extends InterstitialAd {
    private AppEventListener appEventListener;

    public PublisherInterstitialAd(Context context) {
        super(context);
    }

    public void setAppEventListener(AppEventListener appEventListener) {
        this.appEventListener = appEventListener;
    }

    public void loadAd(PublisherAdRequest request) {
        loadAd((AdRequest) null);
    }
}
