/*
 * Lets any subclass fragment mark a text field as required by adding an asterisk to its hint.
 */
package com.renlavan.batchmanager.fragments

import androidx.fragment.app.Fragment

import com.google.android.material.textfield.TextInputLayout

open class BaseFragment : Fragment() {
    fun TextInputLayout.markRequired() {
        this.hint = "${hint} *"
    }

    /**
     * A distinct JVM name is needed because the extension and this member would otherwise both
     * compile to markRequired(TextInputLayout).
     */
    @JvmName("markRequiredLayout") fun markRequired(layout: TextInputLayout) = layout.markRequired()
}
