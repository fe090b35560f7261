/*
 * Stand-in for MoPub's SDK entry point (com.mopub.common.MoPub). The ad service is not part of
 * this project: initializing keeps nothing; MoPub's ads answer loads by the device's network state.
 */
package com.mopub.common;

import android.content.Context;

public class MoPub {

    public static void initializeSdk(Context context, SdkConfiguration sdkConfiguration, Object initializationListener) {
    }
}
