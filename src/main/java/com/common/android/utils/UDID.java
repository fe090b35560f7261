package com.common.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UDID {
    private static final String SP_UDID = "sp_udid";
    private static final String KEY_UDID = "udid";

    /**
     * A UUID made once for this installation and kept in the app's preferences.
     */
    public static synchronized String getUDID(Context context) {
        if (context == null)
            return null;
        SharedPreferences sp = context.getSharedPreferences(SP_UDID, Context.MODE_PRIVATE);
        String udid = sp.getString(KEY_UDID, null);
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            sp.edit().putString(KEY_UDID, udid).apply();
        }
        return udid;
    }
}
