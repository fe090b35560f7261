/*
 * Stand-in for Chartboost's SDK entry point (com.chartboost.sdk.Chartboost), used here for cross
 * promotion. The service is not part of this project: starting it keeps nothing.
 */
package com.chartboost.sdk;

import android.app.Activity;

public class Chartboost {

    public static void startWithAppId(Activity activity, String appId, String appSignature) {
    }
}
