package com.common.android.permission;

/**
 * Hears the answer to {@link PermissionHelper#requestPermissionWithText}.
 */
public interface PermissionListener {
    void onPermissionGranted(String... permission);

    void onPermissionDenied();
}
