/*
 * Stand-in for Amazon's In-App Purchasing service
 * (com.amazon.device.iap.PurchasingService). Answers reach the registered
 * listener on the main thread. Purchasing is supported, the user owns nothing
 * when an app registers, and a purchase screen that is closed ends unpaid.
 * Only payPurchaseScreen lets the open purchase complete.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class PurchasingService {
    private static Context sAppContext;
    private static PurchasingListener sListener;
    private static Handler sHandler;
    private static List<Receipt> sReceipts = new ArrayList<Receipt>();
    private static int sDelivered;
    private static int sOrders;
    private static String sScreenSku;
    private static boolean sScreenPaid;

    private PurchasingService() {
    }

    /** Registers the app's listener; an app registering anew starts with a user owning nothing. */
    public static synchronized void registerListener(Context context, PurchasingListener listener) {
        Context app = context.getApplicationContext();
        if (app != sAppContext) {
            sAppContext = app;
            sReceipts = new ArrayList<Receipt>();
            sDelivered = 0;
            sScreenSku = null;
        }
        sListener = listener;
        sHandler = new Handler(Looper.getMainLooper());
    }

    public static synchronized void getUserData() {
        final UserDataResponse response = new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL);
        post(new Runnable() {
            @Override
            public void run() {
                sListener.onUserDataResponse(response);
            }
        });
    }

    /** Answers the receipts since the last call, or all of them when reset. */
    public static synchronized void getPurchaseUpdates(boolean reset) {
        if (reset) {
            sDelivered = 0;
        }
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
                new ArrayList<Receipt>(sReceipts.subList(sDelivered, sReceipts.size())), false);
        sDelivered = sReceipts.size();
        post(new Runnable() {
            @Override
            public void run() {
                sListener.onPurchaseUpdatesResponse(response);
            }
        });
    }

    /** Opens the purchase screen for the sku. */
    public static synchronized void purchase(String sku) {
        sScreenSku = sku;
        sScreenPaid = false;
    }

    public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
        // the stand-in keeps no fulfilment ledger
    }

    /** The user pays on the open purchase screen. */
    public static synchronized void payPurchaseScreen() {
        sScreenPaid = sScreenSku != null;
    }

    /** The open purchase screen closes; the listener hears the outcome. */
    public static synchronized void closePurchaseScreen() {
        if (sScreenSku == null) {
            return;
        }
        final PurchaseResponse response;
        if (sScreenPaid) {
            Receipt receipt = new Receipt("receipt-" + (++sOrders), sScreenSku, new Date(), false);
            sReceipts.add(receipt);
            response = new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt);
        } else {
            response = new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null);
        }
        sScreenSku = null;
        sScreenPaid = false;
        post(new Runnable() {
            @Override
            public void run() {
                sListener.onPurchaseResponse(response);
            }
        });
    }

    private static void post(Runnable r) {
        if (sListener != null) {
            sHandler.post(r);
        }
    }
}
