/*
 * Runs one shared manager that switches ad formats (banner, rect, interstitial, rewarded) on,
 * preloads them, shows them and tears them down. On Unity builds it also turns the format
 * callbacks into JSON messages for a Unity listener. setup takes a bitmask of formats and picks
 * either the Java ad classes or the JNI bridge classes. It then starts a daemon Timer that posts
 * message 70002 to a main-looper Handler. Each time that message arrives, the first queued
 * SingleBanner and SingleRect are processed, and each is dropped from its queue once it is active.
 * The static destroy tears down the format singletons, releases the timer and handler, and clears
 * the shared instance.
 */
package com.common.android.ads;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.common.android.ads.jni.BannerAdsJni;
import com.common.android.ads.jni.InterstitialAdsJni;
import com.common.android.ads.jni.RewardedAdsJni;
import com.common.android.ads.listener.AdsListenerWithRewarded;
import com.common.android.ads.platform.multiple.SingleBanner;
import com.common.android.ads.platform.multiple.SingleInterstitial;
import com.common.android.ads.platform.multiple.SingleRect;
import com.common.android.ads.platform.multiple.SingleReward;
import com.common.android.ads.tools.AdsTools;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.utils.CustomActivityManager;
import com.google.android.gms.ads.MobileAds;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsManager implements AdsListenerWithRewarded {

    private static final String TAG = "AdsManager";

    /**
     * The format constants are distinct bits, so setup can take several at once; for example,
     * AD_BANNER | AD_INTERSTITIAL is 5.
     */
    public static final int AD_BANNER = 1;
    public static final int AD_RECT = 2;
    public static final int AD_INTERSTITIAL = 4;
    private static final String ACTION_ALARM_REPAT_5 = "ACTION_ALARM_REPAT_5";
    public static final int AD_REWARDED = 16;
    public static final int AD_NATIVEBANNER = 32;

    /**
     * Created lazily. The static destroy sets it back to null, so the next getInstance builds a
     * new manager with no listener, no game object name and empty queues.
     */
    private static AdsManager instance = null;
    private UnityMessageListener unityMessageListener;
    private String gameObjName;

    /**
     * Only the deprecated constructor sets this. The methods shown here read the context from
     * CustomActivityManager instead.
     */
    private Context context;

    private AdsManager() {
    }

    @Deprecated
    private AdsManager(Context context) {
        // An Activity is swapped for its application context, so the singleton does not hold on to
        // a screen.
        if (context instanceof Activity) {
            this.context = context.getApplicationContext();
        } else {
            this.context = context;
        }
    }

    @Deprecated
    public static AdsManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdsManager(context);
        }
        return instance;
    }

    public static AdsManager getInstance() {
        if (instance == null) {
            synchronized (AdsManager.class) {
                // This second null check runs inside the class lock, so a thread that waited on
                // the lock does not build a second manager.
                if (instance == null) {
                    instance = new AdsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Reads the cross-promotion app id and signature from manifest meta-data and starts Chartboost
     * with the main activity. preloadAll calls this as its last step.
     */
    private void cbcpConfig() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        String appId = AdsTools.getMetaData(context, "Crosspromotion AppID");
        String appSignature = AdsTools.getMetaData(context, "Crosspromotion Signature");
        Log.d(TAG, "CBCP cofing:" + ("APP_ID_KEY :" + appId + "; APP_SIGNATURE :" + appSignature));

        Chartboost.startWithAppId(CustomActivityManager.getInstance().getMainActivity(), appId, appSignature);
    }

    /**
     * Treats placeholder meta-data as missing. A null or empty value, or one beginning with
     * "Replace to" (for example "Replace to your id"), returns false.
     */
    private boolean checkValueAvliable(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }

        if (value.startsWith("Replace to")) {
            return false;
        }

        return true;
    }

    /**
     * AdMob is set up whenever its app id passes checkValueAvliable. MoPub is set up only when a
     * main activity exists and the chosen id passes the same check. In test mode that id comes
     * from the test-ads info instead of the manifest.
     */
    public void initMediationAdsSDKs() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        String admobAppIdKey = AdsTools.getMetaData(context, "ADMOB_APP_ID");
        String mopubAnyAdIdKey = null;

        if (!checkValueAvliable(admobAppIdKey)) {
            Log.e(TAG, "Admob initiation needs app id !!!");
        } else {
            MobileAds.initialize(context, admobAppIdKey);
        }

        Activity mainActivity = CustomActivityManager.getInstance().getMainActivity();
        if (mainActivity != null) {
            if (!AdsTools.isTestAds(context)) {
                mopubAnyAdIdKey = AdsTools.getMetaData(context, "MOPUB_ANY_AD_ID");
            } else {
                mopubAnyAdIdKey = AdsTools.getTestAdsInfo(context, "TestAds_MopubAnyId");
            }

            // Returns without touching MoPub when its id is missing or still a placeholder. AdMob
            // setup above has already run at this point.
            if (!checkValueAvliable(mopubAnyAdIdKey)) {
                return;
            }
            final SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(
                    mopubAnyAdIdKey).build();

            MoPub.initializeSdk(context, sdkConfiguration, null);
        }
    }

    /**
     * Each format is enabled when its bit is set. For example, adTypes 5 gives 5&1 = 1, so banners
     * are on; 5&2 = 0, so rects are skipped; 5&4 = 4, so interstitials are on.
     */
    public void setup(@NonNull int adTypes, @NonNull boolean test) {
        if (AppPlateform.isAndroid() || AppPlateform.isUnity3D()) {
            if ((adTypes & AD_BANNER) == AD_BANNER) {
                BannerAds.getInstance().setDebugMode(test);
                BannerAds.getInstance().setInited(true);
                // On Unity the manager registers itself as the format listener, so that format's
                // events reach unityMessageListener through the callbacks below.
                if (AppPlateform.isUnity3D()) {
                    BannerAds.getInstance().setAdsListener(this);
                }

            }
            if ((adTypes & AD_RECT) == AD_RECT) {
                RectAds.getInstance().setDebugMode(test);
                RectAds.getInstance().setInited(true);
                if (AppPlateform.isUnity3D()) {
                    RectAds.getInstance().setAdsListener(this);
                }
            }
            if ((adTypes & AD_INTERSTITIAL) == AD_INTERSTITIAL) {
                InterstitialAds.getInstance().setDebugMode(test);
                InterstitialAds.getInstance().setInited(true);
                if (AppPlateform.isUnity3D()) {
                    InterstitialAds.getInstance().setAdsListener(this);
                }
            }

            if ((adTypes & AD_REWARDED) == AD_REWARDED) {
                RewardedAds.getInstance().setDebugMode(test);
                RewardedAds.getInstance().setInited(true);
                if (AppPlateform.isUnity3D()) {
                    RewardedAds.getInstance().setAdsListener(this);
                }
            }

        } else {
            // The JNI branch has no rect case, so AD_RECT is ignored on these platforms.
            if ((adTypes & AD_BANNER) == AD_BANNER) {
                BannerAdsJni.getInstance().setDebugMode(test);
                BannerAdsJni.getInstance().setInited(true);
            }
            if ((adTypes & AD_INTERSTITIAL) == AD_INTERSTITIAL) {
                InterstitialAdsJni.getInstance().setDebugMode(test);
                InterstitialAdsJni.getInstance().setInited(true);
            }
            if ((adTypes & AD_REWARDED) == AD_REWARDED) {
                RewardedAdsJni.getInstance().setDebugMode(test);
                RewardedAdsJni.getInstance().setInited(true);
            }
        }
        // Runs on every setup call. The null checks inside keep a second call from creating a
        // second timer or handler.
        initTimerAndHandler();
    }

    public UnityMessageListener getUnityMsgLister() {
        return unityMessageListener;
    }

    public void setUnityMsgLister(UnityMessageListener listener) {
        unityMessageListener = listener;
    }

    /**
     * Calls preload on all four format singletons, whichever formats setup switched on, and then
     * configures Chartboost.
     */
    public void preloadAll() {
        if (BannerAds.getInstance() != null) {
            BannerAds.getInstance().preload();
        }
        if (RectAds.getInstance() != null) {
            RectAds.getInstance().preload();
        }
        if (InterstitialAds.getInstance() != null) {
            InterstitialAds.getInstance().preload();
        }
        if (RewardedAds.getInstance() != null) {
            RewardedAds.getInstance().preload();
        }

        cbcpConfig();
    }

    @Deprecated
    protected void preloadAd(int type) {
        // Native, none and unknown types fall through to default and preload nothing.
        AdType adType = getAdType(type);
        switch (adType) {
            case AdTypeBannerAds:
                if (BannerAds.getInstance() != null) {
                    BannerAds.getInstance().preload();
                }
                break;
            case AdTypeRectAds:
                if (RectAds.getInstance() != null) {
                    RectAds.getInstance().preload();
                }
                break;
            case AdTypeInterstitialAds:
                if (InterstitialAds.getInstance() != null) {
                    InterstitialAds.getInstance().preload();
                }
                break;
            case AdTypeRewardedAds:
                if (RewardedAds.getInstance() != null) {
                    RewardedAds.getInstance().preload();
                }
                break;
            default:
                break;
        }
    }

    /***
     *
     * @param type
     * @return whether the ad was shown; a banner always reports true when available
     */
    public boolean showAd(int type) {
        // There is no rect case, so a rect type, like native or an unknown int, returns false
        // without showing anything.
        AdType adType = getAdType(type);
        switch (adType) {
            case AdTypeBannerAds:
                if (BannerAds.getInstance() != null) {
                    BannerAds.getInstance().show();
                    return true;
                }
                break;
            case AdTypeInterstitialAds:
                if (InterstitialAds.getInstance() != null) {
                   return InterstitialAds.getInstance().show();
                }
                break;
            case AdTypeRewardedAds:
                if (RewardedAds.getInstance() != null) {
                    return RewardedAds.getInstance().show();
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Calls the per-instance onDestroy of each format. It does not stop the timer or clear the
     * singleton; the static destroy below does that.
     */
    public void destory() {
        if (BannerAds.getInstance() != null) {
            BannerAds.getInstance().onDestroy();
        }
        if (RectAds.getInstance() != null) {
            RectAds.getInstance().onDestroy();
        }
        if (InterstitialAds.getInstance() != null) {
            InterstitialAds.getInstance().onDestroy();
        }
        if (RewardedAds.getInstance() != null) {
            RewardedAds.getInstance().onDestroy();
        }
    }

    /**
     * Only banners can be removed; every other type is ignored.
     */
    public void removeAd(int type) {
        AdType adType = getAdType(type);
        switch (adType) {
            case AdTypeBannerAds:
                if (BannerAds.getInstance() != null) {
                    BannerAds.getInstance().remove();
                }
                break;
            default:
                break;
        }
    }

    @Deprecated
    protected void setHidden(int type, boolean isHidden) {
        // Visibility is the inverse of the flag, so isHidden true calls setVisible(false).
        AdType adType = getAdType(type);
        switch (adType) {
            case AdTypeBannerAds:
                if (BannerAds.getInstance() != null) {
                    BannerAds.getInstance().setVisible(!isHidden);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The layout value is passed to the banner unchanged, and only for the banner type.
     */
    public void setBannerPosition(int type, int layout) {
        AdType adType = getAdType(type);
        switch (adType) {
            case AdTypeBannerAds:
                if (BannerAds.getInstance() != null) {
                    BannerAds.getInstance().setLayout(layout);
                }
                break;
            default:
                break;
        }
    }

    public void setBannerPositionXY(int x, int y) {
        if (BannerAds.getInstance() != null) {
            BannerAds.getInstance().setPosition(x, y);
        }
    }

    public void setBannerPositionY(int y) {
        if (BannerAds.getInstance() != null) {
            BannerAds.getInstance().setPositionVertical(y);
        }
    }

    /**
     * The type argument is not read. The result is the banner view width, or 0 when there is no
     * BannerAds instance.
     */
    public int getAdBannerWidth(int type) {
        if (BannerAds.getInstance() != null) {
            return BannerAds.getInstance().getAdViewWidth();
        }
        return 0;
    }

    /**
     * Works like getAdBannerWidth: the type is ignored, and 0 is returned when no banner instance
     * exists.
     */
    public int getAdBannerHeight(int type) {
        if (BannerAds.getInstance() != null) {
            return BannerAds.getInstance().getAdViewHeight();
        }
        return 0;
    }

    /**
     * Returns "" for rect, native and unknown types. It also returns "" when the underlying
     * getAdId gives null, so callers never receive null.
     */
    public String getAdid(int type) {
        AdType adType = getAdType(type);
        String adid = "";
        switch (adType) {
            case AdTypeBannerAds:
                if (BannerAds.getInstance() != null) {
                    adid = BannerAds.getInstance().mBanner.getAdId();
                }
                break;
            case AdTypeInterstitialAds:
                if (InterstitialAds.getInstance() != null) {
                    adid = InterstitialAds.getInstance().mInterstitial.getAdId();
                }
                break;
            case AdTypeRewardedAds:
                // Rewarded ads expose no ad id
                RewardedAds.getInstance();
                break;
            default:
                break;
        }
        return adid != null ? adid : "";
    }

    /**
     * Compares against each AdType value in turn. Any unmatched int, such as 99, maps to
     * AdTypeNone, which sends the callers' switches to their default branch.
     */
    private AdType getAdType(int type) {
        if (type == AdType.AdTypeBannerAds.getValue()) {
            return AdType.AdTypeBannerAds;
        } else if (type == AdType.AdTypeInterstitialAds.getValue()) {
            return AdType.AdTypeInterstitialAds;
        } else if (type == AdType.AdTypeRewardedAds.getValue()) {
            return AdType.AdTypeRewardedAds;
        } else if (type == AdType.AdTypeNativeAds.getValue()) {
            return AdType.AdTypeNativeAds;
        } else if (type == AdType.AdTypeNone.getValue()) {
            return AdType.AdTypeNone;
        } else if (type == AdType.AdTypeRectAds.getValue()) {
            return AdType.AdTypeRectAds;
        }
        return AdType.AdTypeNone;
    }

    /***
     * Sets the banner refresh interval.
     *
     * @param type
     * @param second
     */
    public void setRefreshInterval(int type, int second) {
        // Only banners accept a refresh interval. The seconds value is passed through unchanged.
        AdType adType = getAdType(type);

        switch (adType) {
            case AdTypeBannerAds:

                if (BannerAds.getInstance() != null) {
                    BannerAds.getInstance().setRefreshInterval(second);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The Unity object name that every callback message is addressed to. It is null until
     * setGameObjName is called.
     */
    public String getGameObjName() {
        return gameObjName;
    }

    public void setGameObjName(String gameObjName) {
        this.gameObjName = gameObjName;
    }

    public static void registerContextForBanner(Context context) {
        AdsTools.registerContextForBanner(context);
    }

    public static void unRegisterContextForBanner(Context context) {
        AdsTools.unRegisterContextForBanner(context);
    }


    /**
     * All four plain callbacks follow this pattern. They are synchronized, do nothing without a
     * listener, and send {"ad_type": "<value>"}; for example, a value of 4 becomes
     * {"ad_type":"4"}. A JSONException is only printed, and the message is still sent.
     */
    @Override
    public synchronized void onAdsClicked(AdType adType) {
        Log.d(TAG, "call back onAdsClicked----" + adType);
        String uMsg = null;
        if (unityMessageListener == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ad_type", String.valueOf(adType.getValue()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        uMsg = jsonObject.toString();

        unityMessageListener.sendMessage(getGameObjName(), "OnAdsClicked", uMsg);
    }

    @Override
    public synchronized void onAdsCollapsed(AdType adType) {
        Log.d(TAG, "call back onAdsCollapsed----" + adType);
        String uMsg = null;
        if (unityMessageListener == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ad_type", String.valueOf(adType.getValue()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        uMsg = jsonObject.toString();

        unityMessageListener.sendMessage(getGameObjName(), "OnAdsCollapsed", uMsg);
    }

    @Override
    public synchronized void onAdsExpanded(AdType adType) {
        Log.d(TAG, "call back onAdsExpanded----" + adType);
        String uMsg = null;
        if (unityMessageListener == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ad_type", String.valueOf(adType.getValue()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        uMsg = jsonObject.toString();

        unityMessageListener.sendMessage(getGameObjName(), "OnAdsExpanded", uMsg);
    }

    @Override
    public synchronized void onAdsLoaded(AdType adType) {
        Log.d(TAG, "call back onAdsLoaded----" + adType);
        String uMsg = null;
        if (unityMessageListener == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ad_type", String.valueOf(adType.getValue()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        uMsg = jsonObject.toString();

        unityMessageListener.sendMessage(getGameObjName(), "OnAdsLoaded", uMsg);
    }

    /**
     * Adds an error_msg entry holding errorCode.toString() next to ad_type.
     */
    @Override
    public synchronized void onAdsFailed(AdType adType, AdsErrorCode errorCode) {
        Log.d(TAG, "call back onAdsFailed----" + adType);
        String uMsg = null;
        if (unityMessageListener == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ad_type", String.valueOf(adType.getValue()));
            jsonObject.put("error_msg", errorCode.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        uMsg = jsonObject.toString();

        unityMessageListener.sendMessage(getGameObjName(), "OnAdsFailed", uMsg);
    }

    /**
     * Sends item_name, amount as a string, and isskipped as "1" or "0"; for example ("coin", 10,
     * false) gives amount "10" and isskipped "0". Here the send is inside the try block, so if
     * building the JSON fails, no message goes out.
     */
    @Override
    public synchronized void onRewarded(String itemName, int amount, boolean isSkipped) {
        Log.d(TAG, "call back onRewarded----");
        String uMsg = null;
        if (unityMessageListener == null) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("item_name", itemName);
            jsonObject.put("amount", String.valueOf(amount));
            jsonObject.put("isskipped", String.valueOf(isSkipped ? 1 : 0));
            uMsg = jsonObject.toString();

            unityMessageListener.sendMessage(getGameObjName(), "OnRewarded", uMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Tears down the format singletons first, then the timer and handler of the current instance
     * if there is one, and finally clears the instance.
     */
    public static void destroy() {
        BannerAds.onDestroy();
        InterstitialAds.onDestroy();
        RewardedAds.onDestroy();
        RectAds.onDestroy();

        if (instance != null) {
            instance.releaseTimerAndHandler();
        }

        instance = null;
    }


    /**
     * Pending ad requests, kept one list per format. Only the banner and rect lists are drained by
     * handleRequestInQueue.
     */
    private List<SingleBanner> cacheBannersQueue = new ArrayList<SingleBanner>();
    private List<SingleInterstitial> cacheInterstitialsQueue = new ArrayList<SingleInterstitial>();
    private List<SingleReward> cacheRewardsQueue = new ArrayList<SingleReward>();
    private List<SingleRect> cacheRectsQueue = new ArrayList<SingleRect>();

    /**
     * contains, which uses equals, keeps duplicates out. Each instanceof check is separate, so an
     * object matching several types is added to each matching list.
     */
    public synchronized void cacheToQueue(Object object) {
        if (object == null) return;

        if (object instanceof SingleBanner) {
            if (!cacheBannersQueue.contains(object)) {
                cacheBannersQueue.add((SingleBanner) object);
            }
        }
        if (object instanceof SingleInterstitial) {
            if (!cacheInterstitialsQueue.contains(object)) {
                cacheInterstitialsQueue.add((SingleInterstitial) object);
            }
        }
        if (object instanceof SingleReward) {
            if (!cacheRewardsQueue.contains(object)) {
                cacheRewardsQueue.add((SingleReward) object);
            }
        }
        if (object instanceof SingleRect) {
            if (!cacheRectsQueue.contains(object)) {
                cacheRectsQueue.add((SingleRect) object);
            }
        }
    }

    /**
     * Removes the object from every list whose type it matches. An object that is not queued is
     * left alone.
     */
    public synchronized void removeFromQueue(Object object) {
        if (object == null) return;

        if (object instanceof SingleBanner) {
            if (cacheBannersQueue.contains(object)) {
                cacheBannersQueue.remove(object);
            }
        }
        if (object instanceof SingleInterstitial) {
            if (cacheInterstitialsQueue.contains(object)) {
                cacheInterstitialsQueue.remove(object);
            }
        }
        if (object instanceof SingleReward) {
            if (cacheRewardsQueue.contains(object)) {
                cacheRewardsQueue.remove(object);
            }
        }
        if (object instanceof SingleRect) {
            if (cacheRectsQueue.contains(object)) {
                cacheRectsQueue.remove(object);
            }
        }
    }

    /**
     * Runs on the main thread through the handler. Each tick looks only at the head of each list.
     * A head that is not yet active stays in place and is tried again on the next tick, 5 seconds
     * later, which holds back everything queued behind it.
     */
    private void handleRequestInQueue() {
        // process the first queued banner and rect; drop them once active
        if (!cacheBannersQueue.isEmpty()) {
            SingleBanner banner = cacheBannersQueue.get(0);
            banner.pickFromQueue();
            if(banner.isActive()){
                removeFromQueue(banner);
            }
        }
        if(!cacheRectsQueue.isEmpty()){
            SingleRect rect = cacheRectsQueue.get(0);
            rect.pickFromQueue();
            if(rect.isActive()){
                removeFromQueue(rect);
            }
        }

    }


    private PendingIntent mAlarmIntent;
    private String mAlarmAction;
    private Thread mThread;
    private boolean mRunning = true;

    /**
     * Created in initTimerAndHandler and cleared in releaseTimerAndHandler. A null value means the
     * queue processing is stopped.
     */
    private Handler mHandler;
    private Timer mTimer;

    /**
     * Cancels the timer first, then removes any 70002 messages still pending, so no queued tick
     * calls handleRequestInQueue after the release.
     */
    private void releaseTimerAndHandler() {
        if (mTimer != null) {
            mTimer.purge();
            mTimer.cancel();
            mTimer = null;
        }
        if (mHandler != null) {
            mHandler.removeMessages(70002);
            mHandler = null;
        }
    }

    private void initTimerAndHandler() {
        if (mHandler == null) {
            // Bound to the main looper, so queue processing runs on the UI thread even though the
            // timer fires on its own thread.
            mHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == 70002) {
                        handleRequestInQueue();
                    }
                }
            };
        }

        if (mTimer == null) {
            // A daemon timer, so it does not keep the JVM process alive by itself.
            mTimer = new Timer(true);
            // The first tick comes 10 seconds after setup, then one every 5 seconds at a fixed
            // rate: 10 s, 15 s, 20 s and so on.
            mTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    Handler handler = mHandler; // destroy() may release it meanwhile
                    if (handler != null)
                        handler.sendEmptyMessage(70002);
                }
            }, 10 * 1000, 5 * 1000);
        }
    }
}
