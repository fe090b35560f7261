/*
 * Base activity that ties each screen into the SDK. On create it registers itself with AdsTools
 * for banner and rect ads, and on destroy it unregisters again. Analytics and ad-analytics
 * callbacks are forwarded to AnalyticsCenter. Permission results, activity results and window
 * focus changes are passed on to PermissionHelper, NetworkUtil and MkSDK.
 */
package com.common.android.utils;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.common.android.ads.listener.AdsAnalyticsListener;
import com.common.android.ads.tools.AdsTools;
import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.listener.AnalyticsListener;
import com.common.android.permission.PermissionHelper;

import java.util.HashMap;

public abstract class BaseActivity extends AppCompatActivity implements AnalyticsListener, AdsAnalyticsListener {
    private static final String TAG = "BaseActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration runs after super.onCreate, and each register call here has a matching
        // unregister call in onDestroy.
        AdsTools.registerContextForBanner(this);
        AdsTools.registerContextForRect(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdsTools.unRegisterContextForBanner(this);
        AdsTools.unRegisterContextForRect(this);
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
        // A null or empty map sends nothing. Otherwise the keys "Category", "Action" and "Label"
        // must all be present, because calling toString on a missing entry throws
        // NullPointerException. The event value is always -1.
        if (params == null || params.isEmpty()) return;
        String category = params.get("Category").toString();
        String action = params.get("Action").toString();
        String label = params.get("Label").toString();
        AnalyticsCenter.getInstace().sendEvent(category, action, label, -1L);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "-----onRequestPermissionsResult-------");
        PermissionHelper.getInstance().notifyPermissionsChange(permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PermissionHelper.getInstance().checkPermissionsGranted(requestCode, resultCode, data);
        NetworkUtil.getInstance(this).handleActivityResult(requestCode, resultCode, data);
        // MkSDK.getInstance() throws a RuntimeException if no MkSDK instance was ever constructed,
        // so MkSDK must be set up before any activity result reaches this method.
        MkSDK.getInstance().handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        NetworkUtil.getInstance(this).handleWindowFocusChanged(hasFocus);
    }
}
