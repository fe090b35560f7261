package com.common.android.iap_googleplay;

import com.common.android.iap.ResponseCode;

/**
 * Google Play billing texts.
 */
public class IapHelper {

    /**
     * Returns a text for a billing response code, including the SDK's own
     * codes 10 (no network) and 11 (billing not set up).
     */
    public static String getResponseDesc(int code) {
        return ResponseCode.getMessage(code);
    }
}
