package com.common.android.ads;

import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.common.android.ads.jni.BannerAdsJni;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.BaseBanner;
import com.common.android.ads.platform.multiple.MkMultipleBanners;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.analyticscenter.utils.BaseApplication;
import com.common.android.utils.MkSDK;

/**
 * The banner as AdsManager drives it: several banner units taking turns (MkMultipleBanners), shown
 * in the content view of the activities registered for banners.
 */
public class BannerAds {
    private static final String TAG = "BannerAds";
    // The banner positions that setLayout takes, as gravity in the activity's content view
    private static final int[] LAYOUT_GRAVITY = {
            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, // 0 bottom, the default
            Gravity.TOP | Gravity.CENTER_HORIZONTAL,    // 1 top
            Gravity.TOP | Gravity.LEFT,                 // 2 top left
            Gravity.TOP | Gravity.RIGHT,                // 3 top right
            Gravity.BOTTOM | Gravity.LEFT,              // 4 bottom left
            Gravity.BOTTOM | Gravity.RIGHT,             // 5 bottom right
            Gravity.CENTER};                            // 6 center
    private static BannerAds instance;
    BaseBanner mBanner;
    private boolean bInited = false;

    protected BannerAds() {
        mBanner = MkMultipleBanners.getInstance();
        // the banner follows the activities: it moves into the resumed one and pauses with it
        if (MkSDK.getInstance().getApplication() != null)
            MkSDK.getInstance().getApplication().registerActivityLifecycleCallbacks(mBanner);
    }

    public static BannerAds getInstance() {
        if (instance == null) {
            synchronized (BannerAds.class) {
                if (instance == null) {
                    instance = AppPlateform.isCocos2dx() ? new BannerAdsJni() : new BannerAds();
                }
            }
        }
        return instance;
    }

    public void setDebugMode(boolean debug) {
        mBanner.setDebug(debug);
    }

    /**
     * @param inited whether banners are among the app's ad types; only then are they loaded and shown
     */
    public void setInited(boolean inited) {
        bInited = inited;
    }

    public void setAdsListener(AdsListener listener) {
        mBanner.setAdsListener(listener);
    }

    public void preload() {
        if (bInited)
            mBanner.preload();
    }

    public void show() {
        if (bInited)
            mBanner.show();
    }

    public void remove() {
        mBanner.remove();
    }

    public void setVisible(final boolean visible) {
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBanner.getAdView().setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * @param layout the banner's position: 0 bottom (default), 1 top, 2 top left, 3 top right,
     *               4 bottom left, 5 bottom right, 6 center
     */
    public void setLayout(int layout) {
        mBanner.setLayout(newLayoutParams(LAYOUT_GRAVITY[layout >= 0 && layout < LAYOUT_GRAVITY.length ? layout : 0]));
    }

    /**
     * Places the banner's top left corner at (x, y) px in the content view.
     */
    public void setPosition(int x, int y) {
        FrameLayout.LayoutParams params = newLayoutParams(Gravity.TOP | Gravity.LEFT);
        params.setMargins(x, y, 0, 0);
        mBanner.setLayout(params);
    }

    /**
     * Places the banner centered horizontally, its top y px down the content view.
     */
    public void setPositionVertical(int y) {
        FrameLayout.LayoutParams params = newLayoutParams(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        params.topMargin = y;
        mBanner.setLayout(params);
    }

    private FrameLayout.LayoutParams newLayoutParams(int gravity) {
        FrameLayout.LayoutParams current = mBanner.getAdViewLayoutParams();
        return new FrameLayout.LayoutParams(current.width, current.height, gravity);
    }

    public int getAdViewWidth() {
        return mBanner.getAdViewWidth();
    }

    public int getAdViewHeight() {
        return mBanner.getAdViewHeight();
    }

    public void setRefreshInterval(int second) {
        mBanner.setRefreshInterval(second * 1000);
    }

    public static synchronized void onDestroy() {
        if (instance != null) {
            Log.d(TAG, "destroy banner ads");
            if (MkSDK.getInstance().getApplication() != null)
                MkSDK.getInstance().getApplication().unregisterActivityLifecycleCallbacks(instance.mBanner);
            instance.mBanner.destory();
            instance = null;
        }
    }
}
