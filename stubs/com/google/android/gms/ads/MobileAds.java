// Stand-in for AdMob's SDK entry point (com.google.android.gms.ads.MobileAds), which no registry
// here serves: initializing does nothing, as no ad service is reached.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context) {
    }
}
