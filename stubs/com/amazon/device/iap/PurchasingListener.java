/*
 * Stand-in for Amazon's In-App Purchasing listener
 * (com.amazon.device.iap.PurchasingListener): the app's callbacks for the
 * answers of PurchasingService. Only the callbacks the app uses are declared.
 */
package com.amazon.device.iap;

import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

public interface PurchasingListener {
    void onUserDataResponse(UserDataResponse response);

    void onPurchaseResponse(PurchaseResponse response);

    void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);
}
