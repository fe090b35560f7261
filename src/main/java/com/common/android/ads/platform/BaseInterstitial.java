package com.common.android.ads.platform;

import android.content.Context;

import com.common.android.ads.listener.AdsListener;

public abstract class BaseInterstitial {
    protected String adId;
    protected AdsListener adsListener;
    protected boolean isAdsShowing = false; // Flag for an ad being on screen
    protected boolean isAutoShow = false; // Flag for auto show while it is loaded

    public BaseInterstitial() {
    }

    @Deprecated
    public BaseInterstitial(Context ctx) {
    }

    public String getAdId() {
        return adId;
    }

    public void setAdsListener(AdsListener adsListener) {
        this.adsListener = adsListener;
    }

    public abstract void initInterstitial();

    public abstract void preload();

    public abstract boolean isPreloaded();

    public abstract boolean isLoad();

    public abstract boolean show();

    public abstract void setAutoShow(boolean autoShow);

    public abstract boolean isAutoShow();

    public abstract void onDestroy();
}
