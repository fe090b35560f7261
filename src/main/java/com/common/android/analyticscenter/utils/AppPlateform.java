package com.common.android.analyticscenter.utils;

/**
 * The game engine the app is built with: 1 Android native, 2 Cocos2d-x, 4 Unity3D.
 */
public class AppPlateform {
    public static final int ANDROID = 1;
    public static final int COCOS2DX = 2;
    public static final int UNITY3D = 4;

    private static int plateform = ANDROID;

    public static void setPlateform(int plateform) {
        AppPlateform.plateform = plateform;
    }

    public static int getPlateform() {
        return plateform;
    }

    public static boolean isAndroid() {
        return plateform == ANDROID;
    }

    public static boolean isCocos2dx() {
        return plateform == COCOS2DX;
    }

    public static boolean isUnity3D() {
        return plateform == UNITY3D;
    }
}
