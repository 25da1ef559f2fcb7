/*
 * Acts as a breed field that cannot be typed into: a tap opens an OptionsDialog with the two
 * breeds, and the chosen one is written into the field. A tap first clears any error shown through
 * the error listener. When the dialog closes, isValid runs and reports an error through that same
 * listener if the text fails Validator.isValidWord. setFragmentManager has to be called before the
 * first tap.
 */
package com.renlavan.batchmanager.ui.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.fragment.app.FragmentManager
import com.google.android.material.textfield.TextInputEditText
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.utils.Validator

/**
 * Clickable field that lets the user pick the batch type (breed) from a dialog.
 */
class BatchTypePicker(context: Context, attrs: AttributeSet) : TextInputEditText(context, attrs), View.OnClickListener,
        ValidatorEditText {

    private var mListener: ValidatorEditText.ErrorListener? = null
    private var fragmentManager: FragmentManager? = null
    private val types = arrayOf("Layers", "Broilers")

    init {
        isClickable = true
        setOnClickListener(this)
        // Not focusable, so a tap opens the picker instead of placing a cursor.
        isFocusable = false
        setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_drop_down, 0)
    }

    override fun onClick(view: View) {
        mListener?.onRemoveError()

        val dialog = OptionsDialog()
        dialog.title = "Select Breed"
        dialog.options = types
        dialog.onItem = {
            setText(it)
            dialog.dismiss()
        }
        // Closing the dialog without a choice shows the error.
        dialog.onDismissed = { isValid() }
        // With no manager set, a tap only clears the error and shows no dialog.
        fragmentManager?.let {
            dialog.show(it, "")
        }
    }

    override fun isValid(): Boolean {
        // The trim drops spaces and every control character (each char up to ' ') before the
        // check.
        if (!Validator.isValidWord(text!!.toString().trim { it <= ' ' })) {
            mListener?.onShowError("Please select the breed of chicken.")
            return false
        }
        return true
    }

    override fun setOnErrorListener(listener: ValidatorEditText.ErrorListener) {
        mListener = listener
    }

    fun setFragmentManager(manager: FragmentManager) {
        fragmentManager = manager
    }
}
