package com.common.android.ads.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.common.android.utils.Utils;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public class AdsTools {
    private static final String TAG = "AdsTools";
    // The activities in which banners and rects may show
    private static final Set<Context> bannerContexts = Collections.newSetFromMap(new WeakHashMap<Context, Boolean>());
    private static final Set<Context> rectContexts = Collections.newSetFromMap(new WeakHashMap<Context, Boolean>());

    /**
     * Reads a &lt;meta-data&gt; value of the application, or null when it is absent.
     */
    public static String getMetaData(Context context, String key) {
        return Utils.getMetaData(context, key);
    }

    /**
     * Whether the test ad units (meta-data "TestAds_Banner", ...) replace the app's own:
     * meta-data "TestAds" set to true.
     */
    public static boolean isTestAds(Context context) {
        return Boolean.parseBoolean(getMetaData(context, "TestAds"));
    }

    public static String getTestAdsInfo(Context context, String key) {
        return getMetaData(context, key);
    }

    public static void registerContextForBanner(Context context) {
        bannerContexts.add(context);
    }

    public static void unRegisterContextForBanner(Context context) {
        bannerContexts.remove(context);
    }

    public static boolean isContextRegisteredForBanner(Activity activity) {
        return bannerContexts.contains(activity);
    }

    public static void registerContextForRect(Context context) {
        rectContexts.add(context);
    }

    public static void unRegisterContextForRect(Context context) {
        rectContexts.remove(context);
    }

    public static boolean isContextRegisteredForRect(Activity activity) {
        return rectContexts.contains(activity);
    }

    /**
     * Package names that mark the app's own activities; none are set apart from the app's package.
     */
    public static List<String> getActivitiesPkg() {
        return null;
    }

    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The banner size on a tablet, {width, height} in dp.
     */
    public static int[] getAdjustBannerSize4Tablet(Context context) {
        return new int[]{728, 90};
    }

    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Opens the store page of the app whose package name is given.
     */
    public static void openAppStore(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No app store to open " + packageName);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        return Utils.checkNetwork(context);
    }
}
