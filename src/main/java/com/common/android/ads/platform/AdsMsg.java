package com.common.android.ads.platform;

import android.os.Bundle;

import com.common.android.utils.MkSDK;

import java.util.HashMap;

/**
 * Sends the ads' lifecycle events (ads_request, ads_loaded, ads_showed, ads_clicked) to the SDK's
 * analytics: the event is the category, the ad unit the action, and the extras the label.
 */
public class AdsMsg {

    public static void sendAdsEvent(String event, String adUnitId) {
        sendAdsEventWithExtra(event, adUnitId, null);
    }

    public static void sendAdsEventWithExtra(String event, String adUnitId, Bundle extra) {
        StringBuilder label = new StringBuilder();
        if (extra != null) {
            for (String key : extra.keySet()) {
                label.append(label.length() > 0 ? "," : "").append(key).append('=').append(extra.get(key));
            }
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("Category", event);
        params.put("Action", String.valueOf(adUnitId));
        params.put("Label", label.toString());
        if (MkSDK.checkSDKInited())
            MkSDK.getInstance().onAdsAnalytics(params);
    }
}
