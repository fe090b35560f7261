package com.common.android.ads.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The container that holds the banner units' views. It stays out of the activities' content views
 * until the banner is shown, and again once it is removed.
 */
public class AdViewParent extends FrameLayout {
    private boolean removed = true;

    public AdViewParent(Context context) {
        super(context);
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    public boolean isRemoved() {
        return removed;
    }
}
