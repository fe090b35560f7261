/*
 * Stand-in for Google Mobile Ads' DFP banner view (com.google.android.gms.ads.doubleclick.PublisherAdView).
 * The ad service is not part of this project: a load reports to the listener on the main looper,
 * loaded when the device has a connected network, failed with the network-error code when it has
 * none. getAdListener() lets a caller act as the user who opens, leaves for or closes the ad.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class PublisherAdView extends AdView {
    private AdSize[] adSizes;
    private AppEventListener appEventListener;

    public PublisherAdView(Context context) {
        super(context);
        setBackgroundColor(0xFF1E88E5); // the stand-in ad shows as a plain blue block
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes;
    }

    public void setAppEventListener(AppEventListener appEventListener) {
        this.appEventListener = appEventListener;
    }

    public void loadAd(PublisherAdRequest request) {
        loadAd((AdRequest) null);
    }

    // The stand-in fetches nothing on its own, so there is no refresh to pause or resume.
    public void pause() {
    }

    public void resume() {
    }
}
