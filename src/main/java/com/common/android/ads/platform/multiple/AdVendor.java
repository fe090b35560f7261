package com.common.android.ads.platform.multiple;

/**
 * The ad networks, by the vendor number that the ad unit entries carry.
 */
public class AdVendor {
    public static final int DFP = 1;
    public static final int FAN = 2; // Facebook Audience Network; its ads expire
    public static final int ADCOLONY = 3;
    public static final int FAN_NATIVE = 4; // Facebook Audience Network native ads; they expire
    public static final int ADMOB = 5;
    public static final int MOPUB = 6;
    public static final int APPLOVIN = 7;

    public static String getVendorName(int vendor) {
        switch (vendor) {
            case DFP:
                return "DFP";
            case FAN:
                return "FAN";
            case ADCOLONY:
                return "AdColony";
            case FAN_NATIVE:
                return "FAN Native";
            case ADMOB:
                return "AdMob";
            case MOPUB:
                return "MoPub";
            case APPLOVIN:
                return "AppLovin";
            default:
                return "Unknown vendor " + vendor;
        }
    }
}
