/*
 * A field that takes no typed input: tapping it opens ExpenseCategoryDialog through the
 * FragmentManager given to setFragmentManager. Picking a label writes that label into the field,
 * closes the dialog, and passes the label's periodsMap value and the label itself to the callback
 * from setPeriodSelected. Both closing the dialog and isValid report through the ErrorListener
 * when Validator.isValidWord rejects the trimmed text.
 */
package com.renlavan.batchmanager.ui.components

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.ui.components.ValidatorEditText.ErrorListener
import com.renlavan.batchmanager.utils.Validator

class FilterPeriodEditText(
    context: Context,
    attrs: AttributeSet
) : AppCompatEditText(context, attrs), View.OnClickListener,
    ValidatorEditText {

    private var mListener: ErrorListener? = null

    private var fragmentManager: FragmentManager? = null
    private var onPeriodSelected: ((from: String, to: String) -> Unit)? = null

    init {
        isClickable = true
        setOnClickListener(this)
        // The field is not focusable, so no keyboard opens and a tap goes straight to onClick; the
        // end drawable marks it as a drop-down.
        isFocusable = false
        setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_drop_down, 0)
    }

    override fun onClick(view: View) {
        // Any shown error is cleared on opening; the dismiss listener below shows it again if the
        // field is still left without a valid word.
        mListener?.onRemoveError()
        val expenseCategoryDialog = ExpenseCategoryDialog()
        expenseCategoryDialog
            .setOnOptionItemClickListener(object : ExpenseCategoryDialog.OnOptionItemClicked {
                override fun onItem(item: String) {
                    isFocusable = false
                    // The text is set before dismiss, so the dismiss check below already sees the
                    // chosen label and raises no error.
                    setText(item)

                    expenseCategoryDialog.dismiss()
                    // The first argument is the map's value for the label, e.g.
                    // DateUtils.weekAgo() for "Last 7 day" or "Custom" for Custom, and the second
                    // is the label. A label missing from the map returns without calling back.
                    onPeriodSelected?.invoke(periodsMap[item] ?: return, item)
                }
            })
        expenseCategoryDialog.setOnDismissListener {
            if (!Validator.isValidWord(text!!.toString().trim())) {
                if (mListener != null)
                    mListener!!.onShowError("Please select an item")
            }
        }
        // Without a FragmentManager nothing is shown, and the tap only clears the error.
        fragmentManager?.let {
            expenseCategoryDialog.show(it, "")
        }
    }

    /**
     * This applies the same check as the dismiss listener and also returns the result, so an
     * untouched, empty field is false.
     */
    override fun isValid(): Boolean {
        if (!Validator.isValidWord(text!!.toString().trim())) {
            if (mListener != null)
                mListener!!.onShowError("Please select an item")
            return false
        }
        return true
    }

    override fun setOnErrorListener(listener: ErrorListener) {
        mListener = listener
    }

    internal class ExpenseCategoryDialog : DialogFragment() {

        private var mListener: OnOptionItemClicked? = null
        private var adapter: OptionsAdapter? = null
        /**
         * The keys are copied once when the dialog is built, in the map's insertion order. The
         * adapter is built from this same array, so list position n is periods[n].
         */
        private val periods: Array<String> = ArrayList(periodsMap.keys).toTypedArray()

        private var onDismissListener: DialogInterface.OnDismissListener? = null

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            val view = inflater.inflate(R.layout.options_list_view, container, false)

            val optionsList = view.findViewById<ListView>(R.id.options_list)
            optionsList.adapter = adapter
            optionsList.setOnItemClickListener { _, _, position, _ ->
                if (mListener != null) {
                    mListener!!.onItem(periods[position])
                }
            }

            dialog?.setTitle("Select Item")
            val optionInputLayout = view.findViewById<View>(R.id.option_input_layout)
            // The layout's input part is hidden, so only the list of periods shows.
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
            // The adapter is built here, before onCreateView attaches it to the list.
            adapter = OptionsAdapter(activity, periods)
            // Recreated by the system (after a rotation) without its field's listeners: it closes,
            // and a tap on the field opens a new one.
            if (mListener == null) dismiss()
        }

        internal fun setOnOptionItemClickListener(listener: OnOptionItemClicked) {
            mListener = listener
        }

        internal fun setOnDismissListener(onDismissListener: DialogInterface.OnDismissListener) {
            this.onDismissListener = onDismissListener
        }

        internal interface OnOptionItemClicked {
            fun onItem(item: String)
        }
    }

    fun setFragmentManager(fragmentManager: FragmentManager) {
        this.fragmentManager = fragmentManager
    }

    fun setPeriodSelected(onSelect: (from: String, to: String) -> Unit) {
        onPeriodSelected = onSelect
    }
}
