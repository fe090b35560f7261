package com.common.android.iap;

import java.util.List;

/**
 * Purchase events as they are sent to a Unity3D game.
 */
public interface UnityIAPListener {
    void OnPurchaseSuccess(String productId);

    void OnPurchaseFailed(String productId, int responseIndex);

    void OnQuerySuccess(List<String> items);

    void OnRestoreFailed(String desc);

    void OnRestoreSuccess(String productId);

    void OnNoRestore(String desc);

    void OnRestoreQuerrySuccess(List<String> items);
}
