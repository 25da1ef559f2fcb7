/*
 * Validates an amount field on demand and clears its error on every change: the TextWatcher calls
 * the error listener's onRemoveError after each edit, and isValid parses the trimmed text after
 * Currency.cleanNumbers and calls onShowError when the amount fails.
 */
package com.renlavan.batchmanager.ui.components

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputEditText
import com.renlavan.batchmanager.utils.Currency

/**
 * Amount input: valid when it holds an amount above zero. Any edit clears a shown error.
 */
class CurrencyInput(context: Context, attrs: AttributeSet) : TextInputEditText(context, attrs), ValidatorEditText {

    private var mListener: ValidatorEditText.ErrorListener? = null

    init {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Runs for a programmatic setText too, not just for typing.
                mListener?.onRemoveError()
            }
        })
    }

    override fun isValid(): Boolean {
        // Text that does not parse counts as 0, so it fails like "0" or "-5".
        val amount = Currency.cleanNumbers(text!!.toString().trim()).toFloatOrNull() ?: 0f
        if (amount <= 0f) {
            mListener?.onShowError("Invalid amount")
            return false
        }
        return true
    }

    override fun setOnErrorListener(listener: ValidatorEditText.ErrorListener) {
        mListener = listener
    }
}
