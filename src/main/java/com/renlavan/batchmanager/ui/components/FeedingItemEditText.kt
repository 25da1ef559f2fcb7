/*
 * A read-only text field that works as a drop-down: a tap opens a dialog of the items "Feeds" and
 * "Water", and the chosen item becomes its text. Errors go to an optional
 * ValidatorEditText.ErrorListener, which is cleared on each tap and told when the trimmed text
 * fails Validator.isValidWord, either when the dialog closes or when isValid is called.
 * setFragmentManager must be called before a tap, or the dialog never shows.
 */
package com.renlavan.batchmanager.ui.components

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView

import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.utils.KeyBoard
import com.renlavan.batchmanager.utils.Validator

class FeedingItemEditText : AppCompatEditText, View.OnClickListener, ValidatorEditText {
    /**
     * Stays null until setFragmentManager is called, and onClick shows no dialog while it is null.
     */
    private var fragmentManager: FragmentManager? = null
    private var mListener: ValidatorEditText.ErrorListener? = null

    /**
     * Not focusable, so a tap reaches onClick instead of opening the keyboard; the drop-down icon
     * sits at the end of the field.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        isClickable = true
        setOnClickListener(this)
        isFocusable = false
        setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_drop_down, 0)
    }

    override fun onClick(view: View) {

        mListener?.onRemoveError()

        // A new dialog is built on every tap, and both listeners are set on it before it is shown.
        val expenseCategoryDialog = ExpenseCategoryDialog()

        expenseCategoryDialog.setOnOptionItemClickListener(object : ExpenseCategoryDialog.OnOptionItemClicked {
            override fun onItem(item: String) {
                // "Others" switches the field to free text input
                if (item == "Others") {
                    text = null
                    isFocusable = true
                    isFocusableInTouchMode = true
                    val activity = context as Activity
                    KeyBoard.showSoftKeyboard(activity)
                    requestFocus()
                } else {
                    // Picking a listed item makes the field a picker again, even after free text
                    // was allowed.
                    isFocusable = false
                    setText(item)
                }
                // Closing the dialog here fires the dismiss listener below, so the newly set text
                // is checked at once.
                expenseCategoryDialog.dismiss()
            }
        })

        expenseCategoryDialog.setOnDismissListener(DialogInterface.OnDismissListener {
            // This runs on every close, by a pick or by backing out, so closing without a valid
            // choice reports the error.
            if (!Validator.isValidWord(text!!.toString().trim { it <= ' ' }) && mListener != null) {
                mListener?.onShowError("Please select an item")
            }})

        if (fragmentManager != null){
            // The empty tag means the dialog cannot be looked up later by tag.
            expenseCategoryDialog.show(fragmentManager!!, "")
        }
    }

    /**
     * This is the same check the dismiss listener makes, so a form can run it on submit and get
     * the error reported as well.
     */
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
        this.fragmentManager = manager
    }

    class ExpenseCategoryDialog : DialogFragment() {
        private var adapter: OptionsAdapter? = null
        private var mListener: OnOptionItemClicked? = null
        private var onDismissListener: DialogInterface.OnDismissListener? = null
        /**
         * An item's list position indexes this array, which is also given to the adapter, so both
         * show the same order.
         */
        private val products = arrayOf("Feeds", "Water")

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            val view = inflater.inflate(R.layout.options_list_view, container, false)

            val optionsList = view.findViewById<ListView>(R.id.options_list)
            // onCreate runs before onCreateView, so the adapter is already built here.
            optionsList.adapter = adapter
            optionsList.onItemClickListener =
                AdapterView.OnItemClickListener { _, _, position, _ ->
                    if (mListener != null) {
                        // The clicked position maps straight into products, so position 1 gives
                        // "Water".
                        mListener!!.onItem(products[position])
                    }
                }

            if (dialog != null)
                // dialog is null when the fragment is not shown as a dialog, so the title is set
                // only when it is.
                dialog!!.setTitle("Select Item")

            val optionInputLayout = view.findViewById<View>(R.id.option_input_layout)
            // The layout's text input row is hidden, leaving only the list.
            optionInputLayout.visibility = View.GONE

            return view
        }

        // The fragment's own dismiss handling runs first, then the field's listener, unless the
        // dialog only goes with its screen (as on a rotation, when the field's views are gone).
        override fun onDismiss(dialog: DialogInterface) {
            super.onDismiss(dialog)
            if (isResumed) onDismissListener?.onDismiss(dialog)
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            adapter = OptionsAdapter(activity, products)
            // Recreated by the system (after a rotation) without its field's listeners: it closes,
            // and a tap on the field opens a new one.
            if (mListener == null) dismiss()
        }

        /**
         * Set by the field before the dialog is shown; it is not kept when the system recreates
         * the fragment.
         */
        internal fun setOnOptionItemClickListener(listener: OnOptionItemClicked) {
            this.mListener = listener
        }

        internal fun setOnDismissListener(onDismissListener: DialogInterface.OnDismissListener){
            this.onDismissListener = onDismissListener
        }
        interface OnOptionItemClicked {
            fun onItem(item: String)
        }
    }
}
