/*
 * Acts as a country field that cannot be typed into: a tap opens an OptionsDialog listing every
 * ISO country, and the chosen entry is written into the field. setFragmentManager has to be called
 * first, or a tap shows nothing.
 */
package com.renlavan.batchmanager.ui.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.fragment.app.FragmentManager
import com.google.android.material.textfield.TextInputEditText
import com.renlavan.batchmanager.R
import java.util.Locale

/**
 * Clickable field that lets the user pick a country, shown with its ISO code, from a dialog.
 */
class CountryCodeInput(context: Context, attrs: AttributeSet) : TextInputEditText(context, attrs), View.OnClickListener {

    private var fragmentManager: FragmentManager? = null

    init {
        isClickable = true
        setOnClickListener(this)
        isFocusable = false
        setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_drop_down, 0)
    }

    override fun onClick(view: View) {
        val dialog = OptionsDialog()
        dialog.title = "Select Country"
        // Each option is the English name followed by its two-letter code, for example "Kenya
        // (KE)". Since each entry starts with the name, sorting orders the list by name.
        dialog.options = Locale.getISOCountries()
            .map { "${Locale("", it).getDisplayCountry(Locale.ENGLISH)} ($it)" }
            .sorted().toTypedArray()
        // The whole entry, name and code, goes into the field, not the code alone.
        dialog.onItem = {
            setText(it)
            dialog.dismiss()
        }
        fragmentManager?.let {
            dialog.show(it, "")
        }
    }

    fun setFragmentManager(manager: FragmentManager) {
        fragmentManager = manager
    }
}
