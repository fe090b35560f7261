package com.common.android.iap_gp_v5;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.common.android.iap.IabResult;
import com.common.android.iap.Inventory;
import com.common.android.iap.OnConsumeFinishedListener;
import com.common.android.iap.OnIabPurchaseFinishedListener;
import com.common.android.iap.OnIabSetupFinishedListener;
import com.common.android.iap.Purchase;
import com.common.android.iap.QueryInventoryFinishedListener;
import com.common.android.iap.ResponseCode;
import com.common.android.iap_googleplay.SkuDetails;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's side of Google Play in-app billing (billing API 3, and 5 for
 * replacing subscriptions). It binds to the Play Store's billing service,
 * queries owned purchases and sku details, runs the purchase flow and consumes
 * items. Every purchase the store reports is checked against the app's public
 * key (setPublicKey) before the app is told about it.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String VENDING_PACKAGE = "com.android.vending";
    private static final int SKU_DETAILS_BATCH = 20;

    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * Thrown when an operation starts while another one (a query, a consume
     * or an open purchase flow) has not finished.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private boolean mDebugLog = false;
    private String mSignatureBase64;

    private boolean mSetupDone = false;
    private boolean mDisposed = false;
    private boolean mSubscriptionsSupported = false;
    private boolean mSubscriptionUpdateSupported = false;

    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;

    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";

    // the open purchase flow
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx) {
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public boolean isDebugLog() {
        return mDebugLog;
    }

    /**
     * The app's base64 RSA public key from the Google Play console; each
     * purchase's data is checked against it.
     */
    public void setPublicKey(String base64PublicKey) {
        mSignatureBase64 = base64PublicKey;
    }

    public void setAlphaTesting(boolean alphaTesting) {
        logDebug("Alpha testing: " + alphaTesting);
    }

    /**
     * Binds to the billing service and checks that it supports billing; the
     * listener hears the outcome on the main thread.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        if (mSetupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (mDisposed) {
                    return;
                }
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                if (mService == null) {
                    result = new IabResult(ResponseCode.BILLING_UNAVAILABLE,
                            "Billing service unavailable on device.");
                } else {
                    result = checkBillingSupport();
                }
                if (listener != null) {
                    listener.onIabSetupFinished(result);
                }
            }
        };
        Intent serviceIntent = new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE);
        boolean bound;
        try {
            bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        if (!bound) {
            mServiceConn = null;
            if (listener != null) {
                listener.onIabSetupFinished(new IabResult(ResponseCode.BILLING_UNAVAILABLE,
                        "Billing service unavailable on device."));
            }
        }
    }

    private IabResult checkBillingSupport() {
        String packageName = mContext.getPackageName();
        try {
            int response = mService.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
            if (response != ResponseCode.OK) {
                return new IabResult(response, "Error checking for billing v3 support.");
            }
            mSubscriptionsSupported = mService.isBillingSupported(3, packageName, ITEM_TYPE_SUBS)
                    == ResponseCode.OK;
            mSubscriptionUpdateSupported = mService.isBillingSupported(5, packageName, ITEM_TYPE_SUBS)
                    == ResponseCode.OK;
            mSetupDone = true;
            logDebug("Billing v3 supported; subscriptions: " + mSubscriptionsSupported
                    + ", subscription updates: " + mSubscriptionUpdateSupported);
            return new IabResult(ResponseCode.OK, "Setup successful.");
        } catch (RemoteException e) {
            return new IabResult(ResponseCode.HELPER_REMOTE_EXCEPTION,
                    "RemoteException while setting up in-app billing.");
        }
    }

    /**
     * Unbinds from the billing service. Refused while a query or consume runs.
     */
    public void dispose() throws IabAsyncInProgressException {
        synchronized (this) {
            if (mAsyncInProgress) {
                throw new IabAsyncInProgressException("Can't dispose because an async operation ("
                        + mAsyncOperation + ") is in progress.");
            }
        }
        logDebug("Disposing.");
        mSetupDone = false;
        if (mServiceConn != null && mContext != null) {
            try {
                mContext.unbindService(mServiceConn);
            } catch (IllegalArgumentException e) {
                logDebug("Billing service was not bound.");
            }
        }
        mDisposed = true;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, null, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, null, requestCode, listener, extraData);
    }

    /**
     * Opens the store's purchase screen for the sku in the activity; with
     * oldSkus, the subscription bought replaces those. The activity must hand
     * its result to handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus,
            int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        synchronized (this) {
            if (mPurchaseListener != null) {
                throw new IabAsyncInProgressException("Can't start a purchase flow for " + sku
                        + " because another purchase flow is open.");
            }
        }
        IabResult failure = null;
        if (ITEM_TYPE_SUBS.equals(itemType) && !mSubscriptionsSupported) {
            failure = new IabResult(ResponseCode.HELPER_SUBSCRIPTIONS_NOT_AVAILABLE, null);
        } else if (oldSkus != null && !oldSkus.isEmpty() && !mSubscriptionUpdateSupported) {
            failure = new IabResult(ResponseCode.HELPER_SUBSCRIPTION_UPDATE_NOT_AVAILABLE, null);
        } else {
            try {
                logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
                Bundle buyIntentBundle;
                if (oldSkus == null || oldSkus.isEmpty()) {
                    buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku,
                            itemType, extraData);
                } else {
                    buyIntentBundle = mService.getBuyIntentToReplaceSkus(5,
                            mContext.getPackageName(), oldSkus, sku, itemType, extraData);
                }
                int response = getResponseCodeFromBundle(buyIntentBundle);
                if (response != ResponseCode.OK) {
                    failure = new IabResult(response, "Unable to buy item");
                } else {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                    mRequestCode = requestCode;
                    mPurchasingItemType = itemType;
                    mPurchaseListener = listener;
                    act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                            new Intent(), 0, 0, 0);
                }
            } catch (IntentSender.SendIntentException e) {
                mPurchaseListener = null;
                failure = new IabResult(ResponseCode.HELPER_SEND_INTENT_FAILED,
                        "Failed to send intent.");
            } catch (RemoteException e) {
                failure = new IabResult(ResponseCode.HELPER_REMOTE_EXCEPTION,
                        "Remote exception while starting purchase flow");
            }
        }
        if (failure != null) {
            logError(failure.toString());
            if (listener != null) {
                listener.onIabPurchaseFinished(failure, null);
            }
        }
    }

    /**
     * Takes the result of the purchase screen opened by launchPurchaseFlow;
     * returns false if the result belongs to another request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnIabPurchaseFinishedListener listener;
        synchronized (this) {
            if (requestCode != mRequestCode || mPurchaseListener == null) {
                return false;
            }
            listener = mPurchaseListener;
            mPurchaseListener = null;
        }
        IabResult result;
        Purchase purchase = null;
        if (data == null) {
            result = new IabResult(ResponseCode.HELPER_BAD_RESPONSE, "Null data in IAB result");
        } else {
            int responseCode = getResponseCodeFromIntent(data);
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            if (resultCode == Activity.RESULT_OK && responseCode == ResponseCode.OK) {
                if (!verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
                    result = new IabResult(ResponseCode.HELPER_VERIFICATION_FAILED,
                            "Signature verification failed.");
                } else {
                    try {
                        purchase = parsePurchase(mPurchasingItemType, purchaseData);
                        result = new IabResult(ResponseCode.OK, "Success");
                    } catch (JSONException e) {
                        result = new IabResult(ResponseCode.HELPER_BAD_RESPONSE,
                                "Failed to parse purchase data.");
                    }
                }
            } else if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
                int code = responseCode == ResponseCode.OK ? ResponseCode.USER_CANCELED : responseCode;
                result = new IabResult(code, "Purchase not completed.");
            } else {
                result = new IabResult(ResponseCode.HELPER_UNKNOWN_PURCHASE_RESPONSE,
                        "Unknown purchase response: " + resultCode);
            }
        }
        logDebug("Purchase finished: " + result);
        if (listener != null) {
            listener.onIabPurchaseFinished(result, purchase);
        }
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        queryInventoryAsync(false, null, null, listener);
    }

    /**
     * Asks the store for the user's purchases and, with querySkuDetails, the
     * details of the owned skus and of the skus listed; the listener hears the
     * inventory on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
            final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Inventory inv = new Inventory();
                IabResult result = queryInventory(inv, querySkuDetails, moreItemSkus, moreSubsSkus);
                flagEndAsync();
                final IabResult finalResult = result;
                final Inventory finalInv = result.isSuccess() ? inv : null;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mDisposed && listener != null) {
                            listener.onQueryInventoryFinished(finalResult, finalInv);
                        }
                    }
                });
            }
        }, "IabHelper query").start();
    }

    /**
     * Consumes an owned in-app item; a purchase without a token is looked up
     * among the user's purchases by its sku.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final IabResult result = consume(purchase);
                flagEndAsync();
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mDisposed && listener != null) {
                            listener.onConsumeFinished(purchase, result);
                        }
                    }
                });
            }
        }, "IabHelper consume").start();
    }

    public static String getResponseDesc(int code) {
        return ResponseCode.getMessage(code);
    }

    private IabResult queryInventory(Inventory inv, boolean querySkuDetails,
            List<String> moreItemSkus, List<String> moreSubsSkus) {
        try {
            int r = queryPurchases(inv, ITEM_TYPE_INAPP);
            if (r == ResponseCode.OK && querySkuDetails) {
                r = querySkuDetails(ITEM_TYPE_INAPP, inv, moreItemSkus);
            }
            if (r == ResponseCode.OK && mSubscriptionsSupported) {
                r = queryPurchases(inv, ITEM_TYPE_SUBS);
                if (r == ResponseCode.OK && querySkuDetails) {
                    r = querySkuDetails(ITEM_TYPE_SUBS, inv, moreSubsSkus);
                }
            }
            if (r != ResponseCode.OK) {
                return new IabResult(r, "Error refreshing inventory.");
            }
            return new IabResult(ResponseCode.OK, "Inventory refresh successful.");
        } catch (RemoteException e) {
            return new IabResult(ResponseCode.HELPER_REMOTE_EXCEPTION,
                    "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            return new IabResult(ResponseCode.HELPER_BAD_RESPONSE,
                    "Error parsing JSON response while refreshing inventory.");
        }
    }

    private int queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
        boolean verificationFailed = false;
        String continueToken = null;
        do {
            Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), itemType,
                    continueToken);
            int response = getResponseCodeFromBundle(ownedItems);
            if (response != ResponseCode.OK) {
                return response;
            }
            ArrayList<String> purchaseDataList =
                    ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList =
                    ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            if (purchaseDataList == null || signatureList == null
                    || signatureList.size() != purchaseDataList.size()) {
                return ResponseCode.HELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                if (verifyPurchase(mSignatureBase64, purchaseData, signatureList.get(i))) {
                    inv.addPurchase(parsePurchase(itemType, purchaseData));
                } else {
                    logError("Purchase signature verification FAILED; not adding the item.");
                    verificationFailed = true;
                }
            }
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        return verificationFailed ? ResponseCode.HELPER_VERIFICATION_FAILED : ResponseCode.OK;
    }

    private int querySkuDetails(String itemType, Inventory inv, List<String> moreSkus)
            throws RemoteException, JSONException {
        ArrayList<String> skuList = new ArrayList<String>();
        for (Purchase p : inv.getAllPurchases()) {
            if (itemType.equals(p.getItemType())) {
                skuList.add(p.getSku());
            }
        }
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) {
                    skuList.add(sku);
                }
            }
        }
        for (int start = 0; start < skuList.size(); start += SKU_DETAILS_BATCH) {
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(
                    skuList.subList(start, Math.min(start + SKU_DETAILS_BATCH, skuList.size()))));
            Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), itemType,
                    querySkus);
            int response = getResponseCodeFromBundle(skuDetails);
            if (response != ResponseCode.OK) {
                return response;
            }
            ArrayList<String> details = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
            if (details == null) {
                return ResponseCode.HELPER_BAD_RESPONSE;
            }
            for (String json : details) {
                inv.addSkuDetails(new SkuDetails(json));
            }
        }
        return ResponseCode.OK;
    }

    private IabResult consume(Purchase purchase) {
        String itemType = purchase.getItemType() == null ? ITEM_TYPE_INAPP : purchase.getItemType();
        if (!ITEM_TYPE_INAPP.equals(itemType)) {
            return new IabResult(ResponseCode.HELPER_INVALID_CONSUMPTION,
                    "Items of type '" + itemType + "' can't be consumed.");
        }
        try {
            String token = purchase.getToken();
            if (TextUtils.isEmpty(token)) {
                token = findToken(purchase.getSku());
            }
            if (TextUtils.isEmpty(token)) {
                return new IabResult(ResponseCode.ITEM_NOT_OWNED,
                        "No owned purchase of sku " + purchase.getSku());
            }
            int response = mService.consumePurchase(3, mContext.getPackageName(), token);
            if (response != ResponseCode.OK) {
                return new IabResult(response, "Error consuming sku " + purchase.getSku());
            }
            return new IabResult(ResponseCode.OK, "Successful consume of sku " + purchase.getSku());
        } catch (RemoteException e) {
            return new IabResult(ResponseCode.HELPER_REMOTE_EXCEPTION,
                    "Remote exception while consuming sku " + purchase.getSku());
        } catch (JSONException e) {
            return new IabResult(ResponseCode.HELPER_BAD_RESPONSE,
                    "Bad purchase data while consuming sku " + purchase.getSku());
        }
    }

    /** The token of an owned in-app purchase of the sku whose signature verifies with the app's key. */
    private String findToken(String sku) throws RemoteException, JSONException {
        Inventory inv = new Inventory();
        queryPurchases(inv, ITEM_TYPE_INAPP);
        for (Purchase p : inv.getAllPurchases()) {
            if (sku.equals(p.getSku())) {
                return p.getToken();
            }
        }
        return null;
    }

    private static Purchase parsePurchase(String itemType, String purchaseData) throws JSONException {
        JSONObject o = new JSONObject(purchaseData);
        return new Purchase(itemType, o.optString("productId"), o.optLong("purchaseTime"),
                o.optInt("purchaseState"), o.optString("purchaseToken"));
    }

    /**
     * Checks the signature of the purchase data with the app's base64 RSA
     * public key (SHA1withRSA). Missing data never verifies.
     */
    private static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData)
                || TextUtils.isEmpty(signature)) {
            Log.e(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "Purchase verification failed: " + e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Purchase verification failed: bad base64.");
        } catch (java.io.UnsupportedEncodingException e) {
            Log.e(TAG, "Purchase verification failed: " + e);
        }
        return false;
    }

    private static int getResponseCodeFromBundle(Bundle b) {
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        if (o == null) {
            return ResponseCode.OK; // the service leaves the code out when it is OK
        } else if (o instanceof Integer) {
            return (Integer) o;
        } else if (o instanceof Long) {
            return (int) ((Long) o).longValue();
        }
        return ResponseCode.HELPER_BAD_RESPONSE;
    }

    private static int getResponseCodeFromIntent(Intent i) {
        return getResponseCodeFromBundle(i.getExtras());
    }

    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    private synchronized void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    private void checkNotDisposed() {
        if (mDisposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: "
                    + operation);
        }
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }

    private void logError(String msg) {
        Log.e(TAG, "In-app billing error: " + msg);
    }
}
