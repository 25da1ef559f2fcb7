/*
 * Initializes the Mobile Ads SDK from the banner view's own context, then loads one ad into that
 * view. The request carries a test-device id and a fixed set of farming and livestock keywords as
 * targeting hints. No listener is attached, so a failed load leaves the view as it is.
 */
package com.renlavan.batchmanager.utils

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

object Ads {

    fun initAds(adView: AdView) {
        MobileAds.initialize(adView.context)


        // Each addKeyword call adds one more term to the same builder before build() makes the
        // single request.
        adView.loadAd(
            AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .addKeyword("poultry")
                .addKeyword("farm")
                .addKeyword("Agriculture")
                .addKeyword("chicken")
                .addKeyword("broilers")
                .addKeyword("layer chicken")
                .addKeyword("day old chicks")
                .addKeyword("Farm equipment")
                .addKeyword("livestock")
                .addKeyword("turkey")
                .addKeyword("goats")
                .addKeyword("pigs")
                .addKeyword("veterinary")
                .addKeyword("sheep")
                .addKeyword("ducks")
                .addKeyword("eggs")
                .addKeyword("heating system")
                .addKeyword("incubator")
                .addKeyword("brooder")
                .addKeyword("poultry feeds")
                .addKeyword("Poultry vaccination")
                .build()
        )
    }
}
