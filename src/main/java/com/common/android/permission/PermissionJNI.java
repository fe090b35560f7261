package com.common.android.permission;

/**
 * Bridge of the permission requests to the Cocos2d-x engine.
 */
public class PermissionJNI {

    public static void setup() {
        nativeInit();
    }

    /**
     * init function in native environment
     */
    private static native void nativeInit();
}
