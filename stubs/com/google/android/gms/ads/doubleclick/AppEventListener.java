/*
 * Stand-in for Google Mobile Ads' DFP app event listener
 * (com.google.android.gms.ads.doubleclick.AppEventListener): an event that an ad creative sends.
 */
package com.google.android.gms.ads.doubleclick;

public interface AppEventListener {
    void onAppEvent(String name, String data);
}
