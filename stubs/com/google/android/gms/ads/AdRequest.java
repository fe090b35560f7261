/*
 * Stand-in for Google Mobile Ads' ad request (com.google.android.gms.ads.AdRequest).
 * A request carries nothing: the stand-in ads answer by the device's network state.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
