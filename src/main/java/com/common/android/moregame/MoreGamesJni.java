package com.common.android.moregame;

import android.content.Context;

/**
 * The Cocos2d-x game's more games. MkSDK calls setup after the network check; MoreGames
 * then fetches the list and downloads its images.
 */
public class MoreGamesJni {

    public static void setup(Context context, int storeCode) {
        MoreGames.getInstance(context, storeCode);
    }
}
