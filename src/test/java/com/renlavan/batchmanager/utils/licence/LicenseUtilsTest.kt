/*
 * Expects LicenseUtils to report the licence as expired, through both its property and its
 * function, first with no "licence" preference stored and again once it is set to "limited".
 */
package com.renlavan.batchmanager.utils.licence

import com.pixplicity.easyprefs.library.Prefs
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseUtilsTest {

    @Test
    fun noLicenceAndFreeUseAreExpired() {
        assertTrue(LicenseUtils.isLicenceExpired)
        assertTrue(LicenseUtils.isLicenceExpired())

        Prefs.putString("licence", "limited")
        assertTrue(LicenseUtils.isLicenceExpired)
        assertTrue(LicenseUtils.isLicenceExpired())
    }
}
