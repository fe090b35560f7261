/*
 * Stand-in for MoPub's load error codes (com.mopub.mobileads.MoPubErrorCode): the stand-in ads
 * fail only for want of a network connection.
 */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_CONNECTION
}
