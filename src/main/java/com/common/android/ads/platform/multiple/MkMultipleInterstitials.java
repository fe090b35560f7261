/*
 * Keeps one process-wide set of interstitial ad units and shows whichever is ready first. On first
 * use it reads a comma-separated list of unit ids (test ids in test mode, otherwise the phone or
 * tablet metadata entry). It builds one SingleInterstitial per distinct id, in the order listed,
 * and that list order is the priority order. preload() runs the one-time parsing before loading
 * every unit, and show() displays the first loaded, unexpired unit, then requests a replacement.
 * Callbacks from each unit update the shared isAdsShowing flag and start reloads, while activity
 * lifecycle callbacks pause or resume all units.
 */
package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.BaseInterstitial;
import com.common.android.ads.tools.AdsLog;
import com.common.android.ads.tools.AdsTools;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MkSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MkMultipleInterstitials extends BaseInterstitial implements MkInnerInterstitialListener, Application.ActivityLifecycleCallbacks {
    private static String TAG = "MkMultipleInterstitials";
    /**
     * Filled in step with mInterstitialAds during initIds, so the entry at a given position
     * describes the ad object at the same position.
     */
    private List<AdUnitEntry> mAdUnitIDs = new ArrayList<>();
    private List<SingleInterstitial> mInterstitialAds = new ArrayList<>();
    /**
     * Cleared by onDestroy, so the next getInstance call builds a fresh instance that parses the
     * ids again.
     */
    private static MkMultipleInterstitials instance;
    /**
     * Set once initIds has run, so repeated initInterstitial or preload calls on the same instance
     * never add units twice.
     */
    private boolean bInited = false;

    private MkMultipleInterstitials() {
        // Registering here forwards activity pause and resume to the units; if the application is
        // not yet set, no lifecycle events ever reach this instance.
        if (MkSDK.getInstance().getApplication() != null)
            MkSDK.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
    }

    private MkMultipleInterstitials(Context context) {
        super(context);
        if (MkSDK.getInstance().getApplication() != null)
            MkSDK.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
    }

    @Deprecated
    public static MkMultipleInterstitials getInstance(Context mContext) {
        // Only the first call uses the given context; later calls return the existing instance and
        // ignore their argument.
        if (instance == null)
            instance = new MkMultipleInterstitials(mContext);

        return instance;
    }

    public static MkMultipleInterstitials getInstance() {
        // Double-checked locking: the outer test avoids taking the lock once the instance exists,
        // and the inner test stops two threads that both passed the outer test from creating two
        // instances.
        if (instance == null)
            synchronized (MkMultipleInterstitials.class) {
                if (instance == null)
                    instance = new MkMultipleInterstitials();
            }

        return instance;
    }

    @Override
    public void setAdsListener(AdsListener adsListener) {
        // The base class keeps the listener so units built later in initIds receive it, and the
        // loop passes it to units that already exist.
        super.setAdsListener(adsListener);
        if (isInterstitialArrayAviable()) {
            for (SingleInterstitial singleInterstitial : mInterstitialAds) {
                singleInterstitial.setAdsListener(adsListener);
            }
        }
    }

    private int getAdsCount() {
        return mAdUnitIDs.size();
    }

    /**
     * get the priority index,normally each time it will return 0
     */
    private int getPriorityIndex() {
        // Scans in priority order for a unit that is loaded and unexpired; returning 0 when none
        // is ready makes 0 ambiguous between "first unit ready" and "nothing ready".
        if (isInterstitialArrayAviable()) {
            SingleInterstitial adItem;
            for (int i = 0; i < mInterstitialAds.size(); i++) {
                adItem = mInterstitialAds.get(i);

                if (adItem.isLoaded() && !adItem.isAdExpired()) {
                    return i;
                }
            }
        }

        return 0;
    }

    /**
     * load the adunits of certain device type,phone or tablet
     */
    private void initIds() {
        Context mContext = CustomActivityManager.getInstance().getApplicationContext();

        String ads;

        // Test mode takes its ids from the test info instead of the device-specific metadata.
        if (AdsTools.isTestAds(mContext)) {
            ads = AdsTools.getTestAdsInfo(mContext, "TestAds_Interstital");
        } else {
            getAdsCount();
            ads = AdsTools.getMetaData(mContext, AdsTools.isTablet(mContext) ? "Pad Interstitial" : "Phone Interstitial");
        }

        if (ads != null) {
            // Example: "idA,,idB" yields two units, idA with index 0 and idB with index 2, because
            // the index is the position in this split array, not the position in the list.
            String[] infos = ads.split(",");
            String adunitID;
            if (infos != null) {
                for (int i = 0; i < infos.length; i++) {
                    adunitID = infos[i].trim();
                    AdsLog.d(mContext, TAG, "adunit [" + i + "] = " + adunitID);
                    //add all ad types and ad units
                    if (!TextUtils.isEmpty(adunitID) && mAdUnitIDs != null) {
                        if (!isAdUnitContained(adunitID)) {
                            AdUnitEntry adUnitEntry = new AdUnitEntry(adunitID);
                            // Entry and ad object are added together to keep both lists aligned.
                            mAdUnitIDs.add(adUnitEntry);
                            //initialize the alternate SingleInterstitial
                            SingleInterstitial singleInterstitial = new SingleInterstitial.Builder(mContext).setAdListener(adsListener)
                                    .setMkCustomInterstitialListener(this)
                                    .setAdVendor(adUnitEntry.getVendor())
                                    .setAdID(adUnitEntry.getAdUnitId())
                                    .setIndex(i).build();
                            mInterstitialAds.add(singleInterstitial);
                        }

                    }
                }
            }
        }
    }

    private boolean isAdUnitContained(String id) {
        // An empty id counts as contained, so it is never added.
        if (TextUtils.isEmpty(id))
            return true;

        if (mAdUnitIDs != null) {
            for (AdUnitEntry unitEntry : mAdUnitIDs) {
                // Builds an AdUnitEntry from the candidate so both sides are compared in the id
                // form the entry produces, not the raw string.
                if (new AdUnitEntry(id).getAdUnitId().equals(unitEntry.getAdUnitId()))
                    return true;
            }
        }
        return false;
    }

    /**
     * call this method to initialize the ad entry list
     */
    @Override
    public void initInterstitial() {
        if (!bInited) {
            //initialize the ads
            initIds();
            bInited = true;
        }
    }

    @Override
    public void preload() {
        // Calling init first means the very first preload also parses the ids.
        initInterstitial();
        if (isInterstitialArrayAviable()) {
            for (SingleInterstitial singleInterstitial : mInterstitialAds) {
                singleInterstitial.preload();
            }
        }
    }

    /**
     * Returns the first unit in priority order that is not loaded or has expired, or null when
     * every unit is ready.
     */
    private SingleInterstitial getNextAdToLoad() {
        SingleInterstitial adItem;
        for (int i = 0; i < mInterstitialAds.size(); i++) {
            adItem = mInterstitialAds.get(i);

            if (!adItem.isLoaded() || adItem.isAdExpired()) {
                return adItem;
            }
        }
        return null;
    }

    /**
     * Picks another unit of the same vendor that needs loading, moving round-robin from the origin
     * unit.
     */
    private SingleInterstitial getNextSingleInterstitialByVendor(SingleInterstitial originSingleInterstitial, @AdUnitEntry.ADVANDOR int VENDOR) {
        if (!isInterstitialArrayAviable())
            return null;

        SingleInterstitial singleInterstitial;
        int maxIndex = -1;
        // Keys are list positions, so gaps are left where other vendors' units sit.
        Map<Integer, SingleInterstitial> mapCollection = new HashMap<>();
        //collect the adunits of this vendor by their position
        for (int i = 0; i < mInterstitialAds.size(); i++) {
            singleInterstitial = mInterstitialAds.get(i);
            if (singleInterstitial != null && singleInterstitial.getVendor() == VENDOR) {
                mapCollection.put(i, singleInterstitial);
                if (i > maxIndex) {
                    maxIndex = i;
                }
            }
        }

        if (!mapCollection.isEmpty()) {
            //no origin given,take the first one of this vendor that needs loading
            if (originSingleInterstitial == null) {
                for (int i = 0; i <= maxIndex; i++) {
                    singleInterstitial = mapCollection.get(i);
                    if (singleInterstitial != null && (!singleInterstitial.isLoaded() || singleInterstitial.isAdExpired())) {
                        return singleInterstitial;
                    }
                }
            } else {
                //get the origin position of this singleInterstitial
                int originIndex = originSingleInterstitial.getIndex();
                //check the way from originIndex to maxIndex
                if (originIndex < maxIndex) {
                    for (int i = originIndex + 1; i <= maxIndex; i++) {
                        singleInterstitial = mapCollection.get(i);
                        if (singleInterstitial != null && (singleInterstitial.isAdExpired() || !singleInterstitial.isLoaded())) {
                            return singleInterstitial;
                        }
                    }
                    //if the ads after the origin are fully occupied,restart from the beginning to origin index
                    for (int i = 0; i < originIndex; i++) {
                        singleInterstitial = mapCollection.get(i);
                        if (singleInterstitial != null && (singleInterstitial.isAdExpired() || !singleInterstitial.isLoaded())) {
                            return singleInterstitial;
                        }
                    }
                } else if (originIndex == maxIndex) {
                    //only one adunit within current vendor
                    if (mapCollection.size() == 1)
                        return null;
                    //get the first one of current vendor
                    for (int i = 0; i < maxIndex; i++) {
                        singleInterstitial = mapCollection.get(i);
                        if (singleInterstitial != null && (singleInterstitial.isAdExpired() || !singleInterstitial.isLoaded())) {
                            return singleInterstitial;
                        }
                    }
                }
            }
        }

        // Reached when the vendor has no units, when the origin index is beyond the vendor's last
        // position, or when every candidate is ready.
        return null;
    }

    @Override
    public boolean isPreloaded() {
        // Preloaded is treated the same as having at least one ready unit.
        return isLoad();
    }

    @Override
    public boolean isLoad() {
        if (isInterstitialArrayAviable()) {
            SingleInterstitial adItem;
            for (int i = 0; i < mInterstitialAds.size(); i++) {
                adItem = mInterstitialAds.get(i);

                if (adItem.isLoaded() && !adItem.isAdExpired()) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean show() {
        // While an ad is on screen, further show calls report success without showing a second ad.
        if (isAdsShowing)
            return true;

        Context mContext = CustomActivityManager.getInstance().getApplicationContext();

        if (isInterstitialArrayAviable()) {
            SingleInterstitial adItem;
            for (int i = 0; i < mInterstitialAds.size(); i++) {
                adItem = mInterstitialAds.get(i);

                if (adItem != null && adItem.isLoaded() && !adItem.isAdExpired()) {
                    // Set before showing so that calls made during the show return early.
                    isAdsShowing = true;

                    boolean showResult = adItem.show();

                    // Another load is requested right away so a unit may be ready for the next
                    // show.
                    SingleInterstitial nextOne = getNextAdToLoad();

                    if (nextOne != null) {
                        // Logs are 1-based: index 0 appears as Ad_1.
                        AdsLog.i(mContext, TAG, "Ad_" + (adItem.getIndex() + 1) + " was called to show," +
                                "try to request Ad_" + (nextOne.getIndex() + 1) + "(id = " + nextOne.getAdUnitId() + ")");
                        nextOne.preload();
                    } else {
                        AdsLog.i(mContext, TAG, "Ad_" + (adItem.getIndex() + 1) + " was called to show," +
                                "All this type of ads(" + AdUnitEntry.getVendorKey(adItem.getVendor()) + ") are loaded or loading," +
                                "no need to request here.");
                    }
                    return showResult;
                } else if (adItem.isLoaded() && adItem.isAdExpired()) {
                    adItem.preload();
                }
            }
        }

        // Nothing ready to show; isAdsShowing is left as it was.
        return false;
    }

    @Override
    public void setAutoShow(boolean autoShow) {
        this.isAutoShow = autoShow;

    }

    @Override
    public boolean isAutoShow() {
        return isAutoShow;
    }

    @Override
    public void onDestroy() {
        // Once the list is null, isInterstitialArrayAviable returns false, so the other methods do
        // nothing on this instance.
        if (mInterstitialAds != null) {
            for (SingleInterstitial singleInterstitial : mInterstitialAds) {
                singleInterstitial.destory();
            }

            mInterstitialAds.clear();
            mInterstitialAds = null;
        }

        if (MkSDK.getInstance().getApplication() != null)
            MkSDK.getInstance().getApplication().unregisterActivityLifecycleCallbacks(this);

        // The next getInstance call creates a new instance, which registers its own lifecycle
        // callbacks.
        instance = null;
    }

    @Override
    public void onInterstitialAdLoaded(SingleInterstitial singleInterstitial) {

    }

    @Override
    public void onInterstitialAdOpened(SingleInterstitial singleInterstitial) {
        // Opening also sets the flag, covering ads that open without going through show().
        isAdsShowing = true;
    }

    @Override
    public void onInterstitialAdLeftApplication(SingleInterstitial singleInterstitial) {

    }

    @Override
    public void onInterstitialAdOpenedFailed(SingleInterstitial singleInterstitial) {
        // Clearing the flag lets a later show call try again, and another unit is requested in
        // place of the one that failed to open.
        isAdsShowing = false;

        adFailedEventTriggerNextPriorityLogic(singleInterstitial);
    }

    @Override
    public void onInterstitialAdClosed(SingleInterstitial singleInterstitial) {
        isAdsShowing = false;

        // The closed unit is consumed, so it is requested again.
        adCloseEventTriggerNextPriorityLogic(singleInterstitial);
    }

    @Override
    public synchronized void onInterstitialAdFailedToLoad(SingleInterstitial singleInterstitial, String errMsg) {
    }

    /**
     * Reloads only the closed unit, whatever its priority.
     */
    private void adCloseEventTriggerNextPriorityLogic(SingleInterstitial closeAdItem) {
        Context mContext = CustomActivityManager.getInstance().getApplicationContext();

        if (!isInterstitialArrayAviable())
            return;

        if (closeAdItem == null)
            return;

        //whatever it is reload it right now
        AdsLog.i(mContext, TAG, "Ad_" + (closeAdItem.getIndex() + 1) + " *Closed*,trigger to request itself one more time right now!");
        //the closed should be request again
        closeAdItem.preload();
    }

    /**
     * The failed unit is used only for the log message; the reload target is the first unit in
     * priority order that needs loading.
     */
    private void adFailedEventTriggerNextPriorityLogic(SingleInterstitial failIdsTarget) {
        Context mContext = CustomActivityManager.getInstance().getApplicationContext();

        if (!isInterstitialArrayAviable())
            return;

        if (null == failIdsTarget) {
            return;
        }

        //load the next priority adunit if is not loaded or expired
        SingleInterstitial singleInterstitial = getNextAdToLoad();
        if (singleInterstitial != null && (!singleInterstitial.isLoaded() || singleInterstitial.isAdExpired())) {
            AdsLog.d(mContext, TAG, "Ad_" + (failIdsTarget.getIndex() + 1) + " *Failed*,trigger to request Ad_" + (singleInterstitial.getIndex() + 1));
            singleInterstitial.preload();
        }

    }

    private boolean isInterstitialArrayAviable() {
        // False both before initialization and after onDestroy.
        return (mInterstitialAds != null && !mInterstitialAds.isEmpty());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!isInterstitialArrayAviable())
            return;
        //when main activity is resumed or in-app activity is resumed from start to main
        if (CustomActivityManager.getInstance().isMainActivity(activity) || CustomActivityManager.getInstance().resumeFromInAppActivity(activity)) {
            AdsLog.d(CustomActivityManager.getInstance().getApplicationContext(), TAG, "App Resumed,resume all interstitial ads");
            for (SingleInterstitial singleInterstitial : mInterstitialAds) {
                singleInterstitial.resume();
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (!isInterstitialArrayAviable())
            return;
        //only when main activity paused
        if (CustomActivityManager.getInstance().isMainActivity(activity)) {
            AdsLog.d(CustomActivityManager.getInstance().getApplicationContext(), TAG, "Mainactivity Paused,pause all interstitial ads");
            for (SingleInterstitial singleInterstitial : mInterstitialAds) {
                singleInterstitial.pause();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
