package com.common.android.ads.tools;

import android.content.Context;
import android.util.Log;

/**
 * Logging of the ads classes. The context may be null (callers log after releasing theirs).
 */
public class AdsLog {

    public static void d(Context context, String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(Context context, String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(Context context, String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(Context context, String tag, String msg) {
        Log.w(tag, msg);
    }
}
