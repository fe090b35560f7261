package com.common.android.iap;

import java.util.List;

/**
 * Purchase events for an Android native app (MkSDK.setAndroidNativeIapListener).
 */
public interface AndroidIAPListener {
    void OnPurchaseSuccess(String productId);

    void OnPurchaseFailed(String productId, int responseIndex);

    void OnRestoreFailed(String desc);

    void OnRestoreQuerrySuccess(List<String> items);

    void OnNoRestore(String desc);

    void onSubscriptionValid(String prefix);

    void onSubscriptionInvalid(String prefix);
}
