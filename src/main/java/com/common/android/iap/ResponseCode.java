package com.common.android.iap;

/**
 * Response codes of the app stores' billing services, the codes the SDK adds
 * for a missing network (10) and billing that is not set up (11), and those of
 * the store helpers.
 */
public class ResponseCode {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int ITEM_UNAVAILABLE = 4;
    public static final int DEVELOPER_ERROR = 5;
    public static final int ERROR = 6;
    public static final int ITEM_ALREADY_OWNED = 7;
    public static final int ITEM_NOT_OWNED = 8;
    public static final int NETWORK_UNAVAILABLE = 10;
    public static final int BILLING_NOT_READY = 11;

    public static final int HELPER_REMOTE_EXCEPTION = -1001;
    public static final int HELPER_BAD_RESPONSE = -1002;
    public static final int HELPER_VERIFICATION_FAILED = -1003;
    public static final int HELPER_SEND_INTENT_FAILED = -1004;
    public static final int HELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int HELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    public static final int HELPER_INVALID_CONSUMPTION = -1010;
    public static final int HELPER_SUBSCRIPTION_UPDATE_NOT_AVAILABLE = -1011;

    public static String getMessage(int code) {
        switch (code) {
            case OK: return "OK";
            case USER_CANCELED: return "User canceled";
            case SERVICE_UNAVAILABLE: return "Store service unavailable";
            case BILLING_UNAVAILABLE: return "Billing unavailable";
            case ITEM_UNAVAILABLE: return "Item unavailable";
            case DEVELOPER_ERROR: return "Developer error";
            case ERROR: return "Error";
            case ITEM_ALREADY_OWNED: return "Item already owned";
            case ITEM_NOT_OWNED: return "Item not owned";
            case NETWORK_UNAVAILABLE: return "Network unavailable";
            case BILLING_NOT_READY: return "Billing not set up or unavailable";
            case HELPER_REMOTE_EXCEPTION: return "Remote exception while talking to the store";
            case HELPER_BAD_RESPONSE: return "Bad response received";
            case HELPER_VERIFICATION_FAILED: return "Purchase signature verification failed";
            case HELPER_SEND_INTENT_FAILED: return "Send intent failed";
            case HELPER_UNKNOWN_PURCHASE_RESPONSE: return "Unknown purchase response";
            case HELPER_SUBSCRIPTIONS_NOT_AVAILABLE: return "Subscriptions not available";
            case HELPER_INVALID_CONSUMPTION: return "Invalid consumption attempt";
            case HELPER_SUBSCRIPTION_UPDATE_NOT_AVAILABLE: return "Subscription updates not available";
            default: return "Unknown response " + code;
        }
    }
}
