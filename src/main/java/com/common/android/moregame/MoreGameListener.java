package com.common.android.moregame;

public interface MoreGameListener {

    /**
     * All more-games images are downloaded.
     */
    void onMoreGameIconDowloaded();

    void onMoreGameDidAppeared();

    void onMoreGameDidDisappeared();
}
