package com.renlavan.batchmanager.utils.licence

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.pixplicity.easyprefs.library.Prefs
import com.renlavan.batchmanager.R

object LicenseUtils {

    /**
     * The licence state is the one PaymentsActivity stores under "licence". Only a licence the
     * server activated ("active") is in force; no licence, "limited" or any other state is expired.
     */
    fun isLicenceExpired(): Boolean = Prefs.getString("licence", "") != "active"

    val isLicenceExpired: Boolean
        @JvmName("licenceExpired") get() = isLicenceExpired()

    /**
     * Shown where a screen hides a feature because the licence is expired; Upgrade opens the
     * licence screen.
     */
    fun showLicenceDialog(context: Context) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Upgrade")
        builder.setMessage(context.getText(R.string.upgrade))
        builder.setNegativeButton("Cancel") { di, _ -> di.dismiss() }
        builder.setPositiveButton("Upgrade") { di, _ ->
            di.dismiss()
            PaymentsActivity.start(context)
        }
        builder.create().show()
    }
}
