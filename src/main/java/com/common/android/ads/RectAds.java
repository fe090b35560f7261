package com.common.android.ads;

import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.BaseRect;
import com.common.android.ads.platform.multiple.MkMultipleRects;
import com.common.android.utils.MkSDK;

/**
 * The rect ads as AdsManager drives them: several rect units (MkMultipleRects) that the app puts
 * into its own views.
 */
public class RectAds {
    private static RectAds instance;
    BaseRect mRect;
    private boolean bInited = false;

    protected RectAds() {
        mRect = MkMultipleRects.getInstance();
        // the rect units pause and resume with the activities registered for rects
        if (MkSDK.getInstance().getApplication() != null)
            MkSDK.getInstance().getApplication().registerActivityLifecycleCallbacks(mRect);
    }

    public static RectAds getInstance() {
        if (instance == null) {
            synchronized (RectAds.class) {
                if (instance == null) {
                    instance = new RectAds();
                }
            }
        }
        return instance;
    }

    public void setDebugMode(boolean debug) {
        mRect.setDebug(debug);
    }

    /**
     * @param inited whether rects are among the app's ad types; only then are they loaded
     */
    public void setInited(boolean inited) {
        bInited = inited;
    }

    public void setAdsListener(AdsListener listener) {
        mRect.setAdsListener(listener);
    }

    public void preload() {
        if (bInited)
            mRect.preload();
    }

    public static synchronized void onDestroy() {
        if (instance != null) {
            if (MkSDK.getInstance().getApplication() != null)
                MkSDK.getInstance().getApplication().unregisterActivityLifecycleCallbacks(instance.mRect);
            instance.mRect.destory();
            instance = null;
        }
    }
}
