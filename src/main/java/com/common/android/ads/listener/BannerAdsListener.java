package com.common.android.ads.listener;

public interface BannerAdsListener {
}
