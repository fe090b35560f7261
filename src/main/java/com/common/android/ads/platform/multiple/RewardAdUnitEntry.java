package com.common.android.ads.platform.multiple;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of one rewarded video slot: the vendor SDK's app id and the ad units it takes turns with.
 */
public class RewardAdUnitEntry {
    private String appId;
    private final List<AdUnitEntry> adUnits = new ArrayList<>();

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * @param rawEntry an ad unit list entry, "vendor:adUnitId"
     */
    public void addAdUnits(String rawEntry) {
        adUnits.add(new AdUnitEntry(rawEntry));
    }

    public List<AdUnitEntry> getAdUnits() {
        return adUnits;
    }

    /**
     * @return the vendor of the slot's ad units, -1 when it has none
     */
    public int getVendor() {
        return adUnits.isEmpty() ? -1 : adUnits.get(0).getVendor();
    }
}
