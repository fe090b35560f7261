package com.common.android.ads;

import android.util.Log;

import com.common.android.ads.jni.InterstitialAdsJni;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.BaseInterstitial;
import com.common.android.ads.platform.multiple.MkMultipleInterstitials;
import com.common.android.analyticscenter.utils.AppPlateform;

/**
 * The interstitial as AdsManager drives it: several interstitial units (MkMultipleInterstitials),
 * the first loaded one shown.
 */
public class InterstitialAds {
    private static final String TAG = "InterstitialAds";
    private static InterstitialAds instance;
    BaseInterstitial mInterstitial;
    private boolean bInited = false;
    private boolean isDebug = false;

    protected InterstitialAds() {
        mInterstitial = MkMultipleInterstitials.getInstance();
    }

    public static InterstitialAds getInstance() {
        if (instance == null) {
            synchronized (InterstitialAds.class) {
                if (instance == null) {
                    instance = AppPlateform.isCocos2dx() ? new InterstitialAdsJni() : new InterstitialAds();
                }
            }
        }
        return instance;
    }

    public void setDebugMode(boolean debug) {
        isDebug = debug;
    }

    /**
     * @param inited whether interstitials are among the app's ad types; only then are they loaded
     */
    public void setInited(boolean inited) {
        bInited = inited;
    }

    public void setAdsListener(AdsListener listener) {
        mInterstitial.setAdsListener(listener);
    }

    public void preload() {
        if (bInited)
            mInterstitial.preload();
    }

    /**
     * @return whether an interstitial is shown (or already showing)
     */
    public boolean show() {
        if (isDebug)
            Log.i(TAG, "JavaLog show Interstitial Ads.");
        return mInterstitial.show();
    }

    public static synchronized void onDestroy() {
        if (instance != null) {
            instance.mInterstitial.onDestroy();
            instance = null;
        }
    }
}
