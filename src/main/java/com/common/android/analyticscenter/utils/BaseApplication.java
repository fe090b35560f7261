package com.common.android.analyticscenter.utils;

import android.os.Handler;
import android.os.Looper;

public class BaseApplication {
    private static Handler mainHandler;

    /**
     * Runs the task on the main looper: at once when called there, else posted to it.
     */
    public static synchronized void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(runnable);
    }
}
