package com.common.android.iap;

public interface OnIabSetupFinishedListener {
    void onIabSetupFinished(IabResult result);
}
