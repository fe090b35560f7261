package com.common.android.moregame;

import android.content.Context;

/**
 * The Cocos2d-x game's more games. MkSDK calls setup after the network check; MoreGames
 * then fetches the list and downloads its images. Its events go on to the engine through native methods.
 */
public class MoreGamesJni implements MoreGameListener {

    public static void setup(Context context, int storeCode) {
        MoreGames.getInstance(context, storeCode).setListener(new MoreGamesJni());
    }

    @Override
    public void onMoreGameIconDowloaded() {
        nativeOnMoreGameIconDowloaded();
    }

    @Override
    public void onMoreGameDidAppeared() {
        nativeOnMoreGameDidAppeared();
    }

    @Override
    public void onMoreGameDidDisappeared() {
        nativeOnMoreGameDidDisappeared();
    }

    private native void nativeOnMoreGameIconDowloaded();

    private native void nativeOnMoreGameDidAppeared();

    private native void nativeOnMoreGameDidDisappeared();
}
