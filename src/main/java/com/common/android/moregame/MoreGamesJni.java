package com.common.android.moregame;

import android.content.Context;

/**
 * More games for the Cocos2d-x game.
 */
public class MoreGamesJni {

    public static void setup(Context context, int storeCode) {
        MoreGames.getInstance(context, storeCode);
    }
}
