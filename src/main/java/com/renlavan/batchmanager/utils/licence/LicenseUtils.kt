package com.renlavan.batchmanager.utils.licence

import com.pixplicity.easyprefs.library.Prefs

object LicenseUtils {

    /**
     * The licence state is the one PaymentsActivity stores under "licence". Only a licence the
     * server activated ("active") is in force; no licence, "limited" or any other state is expired.
     */
    fun isLicenceExpired(): Boolean = Prefs.getString("licence", "") != "active"

    val isLicenceExpired: Boolean
        @JvmName("licenceExpired") get() = isLicenceExpired()
}
