/*
 * Stand-in for Google Mobile Ads' DFP ad request (com.google.android.gms.ads.doubleclick.PublisherAdRequest).
 * A request carries nothing the stand-in ads use: they answer by the device's network state.
 */
package com.google.android.gms.ads.doubleclick;

public class PublisherAdRequest {

    private PublisherAdRequest() {
    }

    public static class Builder {

        public Builder addCustomTargeting(String key, String value) {
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
