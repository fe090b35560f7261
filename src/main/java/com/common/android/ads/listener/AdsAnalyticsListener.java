package com.common.android.ads.listener;

import java.util.HashMap;

/**
 * Receives ad analytics events as a map with the keys "Category", "Action" and "Label".
 */
public interface AdsAnalyticsListener {
    void onAdsAnalytics(HashMap<String, Object> params);
}
