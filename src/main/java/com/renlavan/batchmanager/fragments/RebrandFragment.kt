package com.renlavan.batchmanager.fragments

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.preferences.PreferenceUtils

/**
 * Tells the user once that the app has a new name; the home screen shows it until it has been seen.
 */
class RebrandFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        PreferenceUtils.isRebrand = true
        return AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.app_name))
            .setMessage(getString(R.string.rebrand_message, getString(R.string.app_name)))
            .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
            .create()
    }

    companion object {
        fun newInstance() = RebrandFragment()
    }
}
