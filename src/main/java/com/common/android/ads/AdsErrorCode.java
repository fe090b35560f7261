package com.common.android.ads;

/**
 * Why an ad failed, as reported to AdsListener.onAdsFailed.
 */
public enum AdsErrorCode {
    NETWORK_INVALID_STATE,
    NETWORK_NO_FILL,
    VIDEO_PLAYBACK_ERROR,
    UNSPECIFIED
}
