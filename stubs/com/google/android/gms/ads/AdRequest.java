// Stand-in for AdMob's ad request (com.google.android.gms.ads.AdRequest), which no registry here
// serves: the builder accepts test devices and keywords; no ad is ever requested.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder addKeyword(String keyword) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
