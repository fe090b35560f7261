package com.common.android.iap_amazon;

import android.content.Context;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.common.android.iap.IabResult;
import com.common.android.iap.Inventory;
import com.common.android.iap.OnIabPurchaseFinishedListener;
import com.common.android.iap.OnIabSetupFinishedListener;
import com.common.android.iap.QueryInventoryFinishedListener;
import com.common.android.iap.ResponseCode;
import com.common.android.iap.SSCIAPHelper;

/**
 * The app's side of Amazon In-App Purchasing: setup, purchases and the
 * user's receipts, answered in the same result types as Google Play.
 */
public class Purchase implements PurchasingListener {
    private static final String TAG = "AmazonPurchase";
    private static final int STATE_PURCHASED = 0;
    private static final int STATE_REFUNDED = 2;

    private static Purchase instance;

    private final boolean mDebug;
    private OnIabSetupFinishedListener mSetupListener;
    private QueryInventoryFinishedListener mQueryListener;
    private Inventory mQueryInventory;
    private com.common.android.iap.Purchase mPurchasingItem;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    private Purchase(Context context, boolean debug) {
        mDebug = debug;
        PurchasingService.registerListener(context.getApplicationContext(), this);
    }

    public static Purchase getInstance(Context context, boolean debug) {
        if (instance == null) {
            instance = new Purchase(context, debug);
        }
        return instance;
    }

    public void onStartSetupBilling(OnIabSetupFinishedListener listener) {
        mSetupListener = listener;
        PurchasingService.getUserData();
    }

    /**
     * Asks for all of the user's receipts, as a restore does.
     */
    public void query(QueryInventoryFinishedListener listener) {
        startPurchaseUpdates(true, listener);
    }

    /**
     * Asks for all of the user's receipts.
     */
    public void restore(QueryInventoryFinishedListener listener) {
        startPurchaseUpdates(true, listener);
    }

    public void singlePurchase(com.common.android.iap.Purchase item,
            OnIabPurchaseFinishedListener listener) {
        mPurchasingItem = item;
        mPurchaseListener = listener;
        log("purchase " + item.getSku());
        PurchasingService.purchase(item.getSku());
    }

    public void destory() {
        mSetupListener = null;
        mQueryListener = null;
        mPurchaseListener = null;
        instance = null;
    }

    private void startPurchaseUpdates(boolean reset, QueryInventoryFinishedListener listener) {
        mQueryListener = listener;
        mQueryInventory = new Inventory();
        PurchasingService.getPurchaseUpdates(reset);
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        log("user data: " + response.getRequestStatus());
        IabResult result;
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                result = new IabResult(ResponseCode.OK, "Setup successful.");
                break;
            case NOT_SUPPORTED:
                result = new IabResult(ResponseCode.BILLING_UNAVAILABLE, null);
                break;
            default:
                result = new IabResult(ResponseCode.ERROR, "User data request failed.");
                break;
        }
        if (mSetupListener != null) {
            mSetupListener.onIabSetupFinished(result);
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        log("purchase updates: " + response.getRequestStatus());
        QueryInventoryFinishedListener listener = mQueryListener;
        if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            for (Receipt receipt : response.getReceipts()) {
                mQueryInventory.addPurchase(toPurchase(null, receipt));
            }
            if (response.hasMore()) {
                PurchasingService.getPurchaseUpdates(false);
                return;
            }
            mQueryListener = null;
            if (listener != null) {
                listener.onQueryInventoryFinished(new IabResult(ResponseCode.OK, null), mQueryInventory);
            }
        } else {
            mQueryListener = null;
            int code = response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED
                    ? ResponseCode.BILLING_UNAVAILABLE : ResponseCode.ERROR;
            if (listener != null) {
                listener.onQueryInventoryFinished(new IabResult(code, null), null);
            }
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        log("purchase: " + response.getRequestStatus());
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        com.common.android.iap.Purchase item = mPurchasingItem;
        mPurchaseListener = null;
        mPurchasingItem = null;
        IabResult result;
        com.common.android.iap.Purchase purchase = null;
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                Receipt receipt = response.getReceipt();
                String itemType = item != null ? item.getItemType() : null;
                purchase = toPurchase(itemType, receipt);
                // consumable items are fulfilled as soon as they are delivered
                if (SSCIAPHelper.SKU_TYPE_UNMANAGE.equals(itemType)) {
                    PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                }
                result = new IabResult(ResponseCode.OK, "Success");
                break;
            case ALREADY_PURCHASED:
                result = new IabResult(ResponseCode.ITEM_ALREADY_OWNED, null);
                break;
            case INVALID_SKU:
                result = new IabResult(ResponseCode.ITEM_UNAVAILABLE, null);
                break;
            case NOT_SUPPORTED:
                result = new IabResult(ResponseCode.BILLING_UNAVAILABLE, null);
                break;
            default:
                result = new IabResult(ResponseCode.ERROR, "Purchase failed.");
                break;
        }
        if (listener != null) {
            listener.onIabPurchaseFinished(result, purchase);
        }
    }

    private static com.common.android.iap.Purchase toPurchase(String itemType, Receipt receipt) {
        return new com.common.android.iap.Purchase(itemType, receipt.getSku(),
                receipt.getPurchaseDate() != null ? receipt.getPurchaseDate().getTime() : 0L,
                receipt.isCanceled() ? STATE_REFUNDED : STATE_PURCHASED, receipt.getReceiptId());
    }

    private void log(String msg) {
        if (mDebug) {
            Log.d(TAG, msg);
        }
    }
}
