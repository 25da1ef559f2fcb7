package com.renlavan.batchmanager.ui.components

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.fragment.app.FragmentManager
import com.google.android.material.textfield.TextInputEditText
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.utils.KeyBoard
import com.renlavan.batchmanager.utils.Validator

/**
 * Clickable field that lets the user pick the item sold from a dialog; "Others" switches it to
 * free text input.
 */
class ProductsEditText(context: Context, attrs: AttributeSet) : TextInputEditText(context, attrs), View.OnClickListener,
        ValidatorEditText {

    private var mListener: ValidatorEditText.ErrorListener? = null
    private var fragmentManager: FragmentManager? = null
    private val products = arrayOf("Eggs", "Birds", "Others")

    init {
        isClickable = true
        setOnClickListener(this)
        // Not focusable, so a tap opens the picker instead of the keyboard.
        isFocusable = false
        setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_drop_down, 0)
    }

    override fun onClick(view: View) {
        // A field switched to free text takes typing, not the picker.
        if (isFocusable) return
        mListener?.onRemoveError()

        val dialog = OptionsDialog()
        dialog.title = "Select Item"
        dialog.options = products
        dialog.onItem = {
            if (it == "Others") {
                text = null
                isFocusable = true
                isFocusableInTouchMode = true
                KeyBoard.showSoftKeyboard(context as Activity)
                requestFocus()
            } else {
                setText(it)
            }
            dialog.dismiss()
        }
        // Closing the dialog without a choice shows the error, unless free text was chosen.
        dialog.onDismissed = { if (!isFocusable) isValid() }
        fragmentManager?.let {
            dialog.show(it, "")
        }
    }

    override fun isValid(): Boolean {
        if (!Validator.isValidWord(text!!.toString().trim { it <= ' ' })) {
            mListener?.onShowError("Please select an item")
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
