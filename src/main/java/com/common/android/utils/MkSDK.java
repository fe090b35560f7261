/*
 * Process-wide SDK object that holds configuration flags and, once initialized, sets up IAP, ads,
 * analytics, network checking and native-engine bridges for the current platform (Android,
 * Cocos2d-x or Unity3D). Setup usually goes through Builder: its constructor creates the instance
 * and build() calls init(), which runs initSDK() once. After init, preProcess(activity) starts
 * mediation ads and, directly or after NetworkUtil reports the network is on, loads ads, notifies
 * the game engine, and may sign in anonymously, request GET_ACCOUNTS and run user data sync.
 * destroy() tears down the other singletons and clears the init flag.
 */
package com.common.android.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.common.android.InternalInterfaceManager;
import com.common.android.R;
import com.common.android.ads.AdsManager;
import com.common.android.ads.listener.AdsAnalyticsListener;
import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.analyticscenter.AnalyticsCenterJni;
import com.common.android.analyticscenter.AnalyticsManager;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.auth.AuthHelper;
import com.common.android.datasync.DataBackupSyncListener;
import com.common.android.iap.AndroidIAPListener;
import com.common.android.iap.IabResult;
import com.common.android.iap.OnIabSetupFinishedListener;
import com.common.android.iap.SSCIAPHelper;
import com.common.android.listener.AnalyticsListener;
import com.common.android.moregame.MoreGames;
import com.common.android.moregame.MoreGamesJni;
import com.common.android.newsblast.NewsBlast;
import com.common.android.permission.PermissionHelper;
import com.common.android.permission.PermissionJNI;
import com.common.android.permission.PermissionListener;
import com.common.android.system.SystemFunction;

import java.util.HashMap;

public class MkSDK implements AnalyticsListener, AdsAnalyticsListener {
    private static final String TAG = "MkSDK";
    private static MkSDK instance;
    /**
     * Static init flag shared by every instance. init() sets it, destroy() clears it, and
     * getInstance() and checkSDKInited() read it.
     */
    private static boolean bSdkInited;

    private Context context;

    private Application application = null;

    private int appPlatform = AppPlateform.ANDROID;
    /**
     * The default store code is 32. initIAP treats code 32 as requiring a Google Play public key
     * from the manifest meta-data "GpIapKey".
     */
    private int appStoreCode = 32;
    /**
     * -1 means "not set". initAds replaces an unset adType with 23, and initAnalytics replaces an
     * unset analyticsType with 69.
     */
    private int adType = -1;
    private int analyticsType = -1;
    private boolean debugMode = false;
    private boolean IapAlphaTest = false;
    private boolean needRateUsDlg = false;
    private boolean checkNetwork = true;
    private boolean showCheckNetworkProgress = false;
    private boolean needDataSync = false;
    private boolean needIAP = true;
    /**
     * Receives messages for the Unity3D game engine.
     */
    private UnityMessageListener unityMessageListener;
    private boolean bFirstPreloadAds = true;
    /**
     * Set only in unityIsReady. It is read when loading ads and when passing the data-sync result
     * to the game engine.
     */
    private boolean bUnityIsReady = false; // used for Unity3d

    /**
     * An Activity context is swapped for its application context, so the static instance does not
     * hold the activity. The new object becomes the static instance at once, before any init runs.
     */
    protected MkSDK(Context context) {
        if (context instanceof Activity)
            this.context = context.getApplicationContext();
        else this.context = context;
        instance = this;
    }

    /**
     * Throws if no instance was ever constructed. If one exists but is not initialized, the first
     * call runs init() on it. Example: after destroy() the flag is false but the instance remains,
     * so the next getInstance() runs initSDK again on the same object.
     */
    public static MkSDK getInstance() {
        if (!bSdkInited) {
            if (instance == null)
                throw new RuntimeException("MkSDK need to be initialized first!");
            else{
                instance.init();
            }
        }
        return instance;
    }

    public int getAppPlatform() {
        return appPlatform;
    }

    /**
     * The platform is also pushed into AppPlateform immediately, so later platform checks (for
     * example in setUnityMessageListener) see the new value.
     */
    public void setAppPlatform(int appPlatform) {
        this.appPlatform = appPlatform;
        AppPlateform.setPlateform(this.appPlatform);
    }

    public int getAppStoreCode() {
        return appStoreCode;
    }

    public void setAppStoreCode(int appStoreCode) {
        this.appStoreCode = appStoreCode;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public boolean isNeedRateUsDlg() {
        return needRateUsDlg;
    }

    public void setNeedRateUsDlg(boolean needRateUsDlg) {
        this.needRateUsDlg = needRateUsDlg;
    }

    public boolean isCheckNetwork() {
        return checkNetwork;
    }

    public void setCheckNetwork(boolean checkNetwork) {
        this.checkNetwork = checkNetwork;
    }

    public boolean isNeedDataSync() {
        return needDataSync;
    }

    public void setNeedDataSync(boolean needDataSync) {
        this.needDataSync = needDataSync;
    }

    public int getAdType() {
        return adType;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public int getAnalyticsType() {
        return analyticsType;
    }

    public void setAnalyticsType(int analyticsType) {
        this.analyticsType = analyticsType;
    }

    public boolean isIapAlphaTest() {
        return IapAlphaTest;
    }

    public boolean isNeedIAP() {
        return needIAP;
    }

    /**
     * Whether you need to use IAP function
     */
    public void setNeedIAP(boolean needIAP) {
        this.needIAP = needIAP;
    }

    public void setIapAlphaTest(boolean iapAlphaTest) {
        IapAlphaTest = iapAlphaTest;
    }

    public boolean isShowCheckNetworkProgress() {
        return showCheckNetworkProgress;
    }

    public void setShowCheckNetworkProgress(boolean showCheckNetworkProgress) {
        this.showCheckNetworkProgress = showCheckNetworkProgress;
    }

    public Application getApplication() {
        return application;
    }

    /**
     * The application is also handed to CustomActivityManager.
     */
    public void setApplication(Application app) {
        this.application = app;
        CustomActivityManager.getInstance().setApplication(this.application);
    }

    public UnityMessageListener getUnityMessageListener() {
        return unityMessageListener;
    }

    public void setUnityMessageListener(UnityMessageListener unityMessageListener) {
        this.unityMessageListener = unityMessageListener;
        // Registration only takes effect when AppPlateform reports Unity3D at this moment. initSDK
        // calls registerUnityMessageListener again after setting the platform, so Builder call
        // order does not decide the final result.
        registerUnityMessageListener();
    }

    public SSCIAPHelper getIAPHelper() {
        return mIAPHelper;
    }

    public InternalInterfaceManager getInternalManager(){return InternalInterfaceManager.getInstance();}

    public void setAndroidDataSyncListener(InternalInterfaceManager.DataSyncListener androidDataSyncListener){
        getInternalManager().setDataSyncListener(androidDataSyncListener);
    }

    public void setAndroidNativeIapListener(AndroidIAPListener androidNativeIapListener)
    {
        // On non-Android platforms this only logs an error and still sets the listener. mIAPHelper
        // is null before init or when IAP is disabled, and the listener is then dropped.
        if (!AppPlateform.isAndroid())
            Log.e(TAG, "Method [setAndroidNativeIapListener] is only apply for android native app!");
        if (getIAPHelper() != null) {
            getIAPHelper().setAndroidIapListener(androidNativeIapListener);
        }
    }

    protected SSCIAPHelper mIAPHelper;

    private void init() {
        Log.e(TAG, "MKSDK init call------");
        // A second init on the same process throws. The flag is set before initSDK, so if initSDK
        // throws, getInstance will not try to initialize again.
        if (bSdkInited)
            throw new RuntimeException("MK SDK is already initialized! ");
        bSdkInited = true;
        initSDK();
    }

    /**
     * builder.build() already runs init, so the builder must not have been built before, or init
     * throws because the SDK is already initialized.
     */
    public static void init(Builder builder) {
        if (builder == null)
            throw new RuntimeException("Mk SDK can not be initialized, builder must not be null! ");
        instance = builder.build();
    }

    public static void init(Context context, Application app) {
        if (context == null)
            throw new RuntimeException("Mk SDK can not be initialized, context must not be null ! ");
        // Shorthand for a Builder with default settings plus the given Application.
        instance = new Builder(context).setApplication(app).build();
    }

    /**
     * Returns early when IAP is disabled, which leaves mIAPHelper null. The static platformCode is
     * set before the helper is constructed. For store code 32 a missing or empty key throws, which
     * aborts the rest of initSDK. Billing setup starts last, after the listener and alpha flag are
     * in place.
     */
    private void initIAP() {
        if (!isNeedIAP())
            return;
        SSCIAPHelper.platformCode = getAppStoreCode();
        mIAPHelper = new SSCIAPHelper(context);
        mIAPHelper.setDebugMode(isDebugMode());
        mIAPHelper.initIAP();
        if (getAppStoreCode() == 32) {
            String key = getGPIapKey();
            if (TextUtils.isEmpty(key))
                throw new RuntimeException("Google IAP needs a public key,check whether the 'GpIapKey' value is null ?");
            else mIAPHelper.setPublicKey(key);
        }
        mIAPHelper.setSetupBillingListener(new OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // The setup result is only logged; nothing else depends on it here.
                if (result.isSuccess())
                    Log.i("SSCIAPHelper", "=======Billing support======");
                else Log.i("SSCIAPHelper", "=======Billing unsupported======");
            }
        });
        mIAPHelper.setAlphaTesting(isIapAlphaTest());
        mIAPHelper.onStartSetupBilling();
    }

    private void initAds() {
        if (getAdType() == -1) {
            adType = 23;
        }
        AdsManager.getInstance().setup(adType, isDebugMode());
    }

    private void initAnalytics() {
        if (getAnalyticsType() == -1) {
            analyticsType = 69;
        }
        // Cocos2d-x apps go through the JNI analytics bridge and every other platform goes through
        // AnalyticsCenter. Both receive the same debug mode, store code and analytics type.
        if (AppPlateform.isCocos2dx()) {
            AnalyticsCenterJni.getInstace().setDebugMode(isDebugMode());
            AnalyticsCenterJni.getInstace().setPlateform(getAppStoreCode());
            AnalyticsCenterJni.getInstace().startSession(context, analyticsType);
        } else {
            AnalyticsCenter.getInstace().setDebugMode(isDebugMode());
            AnalyticsCenter.getInstace().setPlateform(getAppStoreCode());
            AnalyticsCenter.getInstace().startSession(context, analyticsType);
        }
    }

    private void initSDK() {
        AppPlateform.setPlateform(getAppPlatform());
        // init IAP
        initIAP();
        // Runs after initIAP so that a newly created mIAPHelper also receives the Unity listener.
        registerUnityMessageListener();
        // init ads
        initAds();
        // init analytics
        initAnalytics();

        // The configured flags are copied into InternalInterfaceManager and NetworkUtil here.
        // Changing them through the setters after init does not reach those objects.
        InternalInterfaceManager.getInstance().setAllowedToCheckNetwork(isCheckNetwork());
        InternalInterfaceManager.getInstance().setAllowedUserDataSync(isNeedDataSync());
        InternalInterfaceManager.getInstance().setNeedRateUsDlg(isNeedRateUsDlg());
        NetworkUtil.getInstance().setAllowedToShowLoadingView(isShowCheckNetworkProgress());
        // setup native environment
        setupNativeEnvironment();
    }

    public void setupNativeEnvironment() {
        // When Utils.checkPlayServices returns false, SystemFunction, NewsBlast and the permission
        // setup are all skipped.
        if (!Utils.checkPlayServices(context)) {
            return;
        }
        if (AppPlateform.isCocos2dx()) {
            // Cocos2d-x also initializes the native environment of each module and of the IAP
            // helper if it exists. Other platforms only set the modules up and register this
            // object as the NewsBlast analytics listener.
            SystemFunction.setup(context, getAppStoreCode()).initNativeEnv();
            if (mIAPHelper != null)
                mIAPHelper.initNativeEnv();
            NewsBlast.setup(context, getAppStoreCode()).initNativeEnv();
            PermissionJNI.setup();
        } else {
            SystemFunction.setup(context, getAppStoreCode());
            NewsBlast.setup(context, getAppStoreCode());
            NewsBlast.getInstance().setAnalyticsLitener(this);
            PermissionHelper.getInstance().setContext(null);
        }
    }

    private void registerUnityMessageListener() {
        // Only Unity3D apps pass the listener on to ads, the internal manager, permissions and the
        // IAP helper. A null listener is passed on as it is.
        if (AppPlateform.isUnity3D()) {
            AdsManager.getInstance().setUnityMsgLister(unityMessageListener);
            InternalInterfaceManager.getInstance().setUnityMessageListener(unityMessageListener);
            AnalyticsManager.getInstance();
            PermissionHelper.getInstance().setUnityMessageListener(unityMessageListener);
            if (mIAPHelper != null)
                mIAPHelper.setUnityMessageListener(unityMessageListener);
        }
    }

    /**
     * Returns null when the package lookup fails or the meta-data has no "GpIapKey" entry, since
     * Bundle.getString returns null for a missing key.
     */
    private String getGPIapKey() {
        String iabKey = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            iabKey = ai.metaData.getString("GpIapKey");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return iabKey;
    }

    public void preProcess(Activity activity) {
        // Requires a completed init and a non-null activity, otherwise it throws a
        // RuntimeException.
        if (!checkSDKInited())
            throw new RuntimeException("MkSDK is not initialized! ");
        if (activity == null)
            throw new RuntimeException("preProcess(activity):this method must be called in Activity! ");
        AdsManager.getInstance().initMediationAdsSDKs();
        checkNetwork(activity);
    }

    public static boolean checkSDKInited() {
        return bSdkInited;
    }

    @Override
    public void onAnalytics(String category, String action) {
        AnalyticsCenter.getInstace().sendEvent(category, action);
    }

    @Override
    public void onAnalytics(String category, String action, String label, long value) {
        AnalyticsCenter.getInstace().sendEvent(category, action, label, value);
    }

    @Override
    public void onAdsAnalytics(HashMap<String, Object> params) {
        // Same mapping as the ad-analytics handler in BaseActivity: the three keys must be
        // present, and the value is always -1.
        if (params == null || params.isEmpty()) return;
        String category = params.get("Category").toString();
        String action = params.get("Action").toString();
        String label = params.get("Label").toString();
        AnalyticsCenter.getInstace().sendEvent(category, action, label, -1L);
    }

    /**
     * Get platform code you define in your AndroidManifest.xml file.
     * If the package is not found, this method will return 32.
     */
    public static int getPlatformCode(Context context) {
        // 32 is returned only when the package lookup fails. If the meta-data exists but has no
        // "PlatformCode" entry, Bundle.getInt returns 0.
        int code = 32;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            code = ai.metaData.getInt("PlatformCode");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return code;
    }

    public static boolean getDebugMode(Context context) {
        // true is returned only when the package lookup fails. A missing "DebugMode" entry makes
        // Bundle.getBoolean return false.
        Boolean debugMode = true;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            debugMode = ai.metaData.getBoolean("DebugMode");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return debugMode;
    }

    private void checkNetwork(final Activity activity) {
        // When NetworkUtil is allowed to check, the work waits for onPostCheck. A result with the
        // network off does nothing and leaves the listener in place for a later check. A result
        // with the network on runs the work once and then clears the listener. When checking is
        // not allowed, the same work runs immediately.
        if (NetworkUtil.getInstance().isAllowedToCheckNetwork()) {
            NetworkUtil.getInstance().setNetworkListener(new AnalyticsListener.NetworkListener() {
                @Override
                public void onPreCheck(NetworkUtil networkUtil) {
                }

                @Override
                public void onPostCheck(NetworkUtil networkUtil, boolean isOn) {
                    if (isOn) {
                        loadAdsAndNotifyNetWorkStatus2GameEngine();
                        if (InternalInterfaceManager.getInstance().isAllowedUserDataSync())
                            signInAnonymous(activity);
                        NetworkUtil.getInstance().setNetworkListener(null);
                    }
                }
            });
        } else {
            loadAdsAndNotifyNetWorkStatus2GameEngine();
            if (InternalInterfaceManager.getInstance().isAllowedUserDataSync())
                signInAnonymous(activity);
        }
    }

    private void signInAnonymous(final Activity activity) {
        // Data sync only starts after a successful anonymous sign-in; a failed sign-in does
        // nothing further.
        AuthHelper.getInstance().signInAnonymously(new AuthHelper.AuthListener() {
            @Override
            public void onSignInSuccess() {
                tryDataSyncPermissions(activity);
            }

            @Override
            public void onSignInFailed() {
            }
        });
    }

    private void doDataSync() {
        // The finish listener is installed before userDataSync starts, so the sync result reaches
        // the game engine.
        InternalInterfaceManager.getInstance().setDataBackupSyncListener(new DataBackupSyncListener() {
            @Override
            public void onSyncFinished() {
                notifyDataSyncStatus2GameEngine();
            }
        });
        InternalInterfaceManager.getInstance().userDataSync();
    }

    private void tryDataSyncPermissions(final Activity activity) {

        // Granting and denying the permission both lead to doDataSync, so the permission prompt
        // never blocks the sync.
        PermissionListener permissionListener = new PermissionListener() {
            @Override
            public void onPermissionGranted(String... permission) {
                Log.d(TAG, "------------------>, onPermissionGranted");
                doDataSync();
            }

            @Override
            public void onPermissionDenied() {
                Log.d(TAG, "------------------>, onPermissionDenied");
                doDataSync();
            }
        };
        String[] permissions = new String[]{Manifest.permission.GET_ACCOUNTS};
        // If the rationale was already checked, the sync runs without prompting. Otherwise
        // GET_ACCOUNTS is requested, with custom title and message text except on Android native,
        // where both are null.
        if (PermissionHelper.getInstance().isPermissionRationaleChecked(activity, permissions)) {
            doDataSync();
        } else {
            String title = activity.getResources().getString(R.string.permission_custom_title);
            String msg = activity.getResources().getString(R.string.permission_custom_msg);
            // android native apps request without custom title and message
            if (AppPlateform.isAndroid()) {
                title = null;
                msg = null;
            }
            PermissionHelper.getInstance().requestPermissionWithText(activity, title, msg, permissionListener, permissions);
        }
    }

    private void loadAds() {
        AdsManager.getInstance().preloadAll();
        bFirstPreloadAds = false;
    }

    private void loadMoreGames() {
        // Only the three known platforms load MoreGames. Unity3D additionally receives the Unity
        // message listener, and any other platform value loads nothing.
        switch (AppPlateform.getPlateform()) {
            case AppPlateform.ANDROID:
                MoreGames.getInstance(context, getAppStoreCode());
                break;
            case AppPlateform.COCOS2DX:
                MoreGamesJni.setup(context, getAppStoreCode());
                break;
            case AppPlateform.UNITY3D:
                MoreGames.getInstance(context, getAppStoreCode());
                MoreGames.getInstance(context).setUnityMessageListener(unityMessageListener);
                break;
        }
    }

    private void notifyDataSyncStatus2GameEngine() {
        String result = InternalInterfaceManager.getInstance().getUserData();
        // A null or empty user-data string is normalized to "" before it is passed to the game
        // engine.
        if (TextUtils.isEmpty(result)) {
            result = "";
        }
        if (AppPlateform.isUnity3D() && bUnityIsReady) {
            InternalInterfaceManager.getInstance().notifyDataSync(result);
        } else {
            InternalInterfaceManager.getInstance().notifyDataSync(result);
        }
    }

    /**
     * Always reports the network as on, then marks the network ready in InternalInterfaceManager
     * and loads MoreGames.
     */
    private void loadAdsAndNotifyNetWorkStatus2GameEngine() {
        if (AppPlateform.isUnity3D() && bUnityIsReady) {
            loadAds();
            InternalInterfaceManager.getInstance().notifyNetworkStatus(true);
        } else {
            loadAds();
            InternalInterfaceManager.getInstance().notifyNetworkStatus(true);
        }
        InternalInterfaceManager.getInstance().setNetworkIsReady(true);
        loadMoreGames();
    }

    private void unityIsReady() {
        bUnityIsReady = true;
        // If the network became ready before Unity did, the ad load and network notification run
        // again. The data-sync result is also sent if the user data is already synced.
        if (InternalInterfaceManager.getInstance().isNetworkIsReady()) {
            loadAdsAndNotifyNetWorkStatus2GameEngine();
            if (InternalInterfaceManager.getInstance().isUserDataSynced()) {
                notifyDataSyncStatus2GameEngine();
            }
        }
    }

    /**
     * The IAP helper sees the result first, when it exists, and InternalInterfaceManager sees it
     * second.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mIAPHelper != null)
            mIAPHelper.handleActivityResult(requestCode, resultCode, data);
        InternalInterfaceManager.getInstance().handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Tears down the other singletons and clears the init flag. The static instance and its
     * mIAPHelper are kept, so the next getInstance() reruns init on the same object.
     */
    public static void destroy() {
        Log.d("MKSDK", "releasing MK SDK..... ");
        InternalInterfaceManager.destroy();
        AnalyticsCenter.destroy();
        AnalyticsManager.destroy();
        PermissionHelper.destroy();
        AdsManager.destroy();
        CustomActivityManager.destroy();
        bSdkInited = false;
    }

    public static String getPublicLibsVersion() {
        return "1.0.1";
    }

    /**
     * Build the MkSDK using java code style
     */
    public static class Builder {
        private MkSDK P;

        public Builder(Context context) {
            // Creating the builder already makes the new object the static instance. Each builder
            // method writes straight onto that object.
            P = new MkSDK(context);
        }

        public Builder appPlatform(int platform) {
            P.setAppPlatform(platform);
            return this;
        }

        public Builder appStoreCode(int code) {
            P.setAppStoreCode(code);
            return this;
        }

        public Builder debugMode(boolean bDebug) {
            P.setDebugMode(bDebug);
            return this;
        }

        public Builder checkNetwork(boolean bCheck) {
            P.setCheckNetwork(bCheck);
            return this;
        }

        public Builder needRateUsDialog(boolean need) {
            P.setNeedRateUsDlg(need);
            return this;
        }

        public Builder needDataSync(boolean need) {
            P.setNeedDataSync(need);
            return this;
        }

        public Builder needShowNetwrokCheckingProgress(boolean need) {
            P.setShowCheckNetworkProgress(need);
            return this;
        }

        public Builder setAdTypes(int adTypes) {
            P.setAdType(adTypes);
            return this;
        }

        public Builder setAnalyticTypes(int analyticTypes) {
            P.setAnalyticsType(analyticTypes);
            return this;
        }

        /**
         * used for IAP.Defualt false
         */
        @Deprecated
        public Builder alphaTest(boolean alpha) {
            P.setIapAlphaTest(alpha);
            return this;
        }

        public Builder needIAP(boolean need) {
            P.setNeedIAP(need);
            return this;
        }

        public Builder setUnityMessageListener(UnityMessageListener unityMsgListener) {
            P.setUnityMessageListener(unityMsgListener);
            return this;
        }

        public Builder setApplication(Application application) {
            P.setApplication(application);
            return this;
        }

        public MkSDK build() {
            // Runs init(), which throws if the SDK is already initialized. A second build before
            // destroy() therefore fails.
            P.init();
            return P;
        }
    }
}
