package com.common.android.newsblast;

/**
 * Why no news was shown.
 */
public enum ErrorCode {
    /**
     * The news service has no current news for the app.
     */
    NO_NEWS,
    /**
     * The news could not be fetched.
     */
    REQUEST_FAILED
}
