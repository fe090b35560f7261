package com.common.android.ads.platform.multiple;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * One entry of an ad unit list (manifest meta-data such as "Phone Banner"), in the form
 * "vendor:adUnitId", e.g. "5:ca-app-pub-1234/5678" for an AdMob unit.
 */
public class AdUnitEntry {
    private final int vendor;
    private final String adUnitId;

    @IntDef({AdVendor.DFP, AdVendor.FAN, AdVendor.ADCOLONY, AdVendor.FAN_NATIVE, AdVendor.ADMOB, AdVendor.MOPUB, AdVendor.APPLOVIN})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ADVANDOR {
    }

    public AdUnitEntry(String rawEntry) {
        int separator = rawEntry.indexOf(':');
        vendor = Integer.parseInt(rawEntry.substring(0, separator).trim());
        adUnitId = rawEntry.substring(separator + 1).trim();
    }

    public int getVendor() {
        return vendor;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public static String getVendorKey(int vendor) {
        return AdVendor.getVendorName(vendor);
    }
}
