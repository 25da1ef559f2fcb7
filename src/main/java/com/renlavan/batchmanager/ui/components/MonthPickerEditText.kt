/*
 * Shows a month in a non-focusable text field and lets the user replace it by tapping, which opens
 * a list dialog of months drawn from the file-level months array. Each tap builds a fresh dialog
 * that reports the chosen raw month back in two ways: the field shows its formatted form, and
 * onMonthPicked gets the raw value. Validation errors go to an ErrorListener, which is cleared
 * when the dialog opens and raised if it closes with no valid text. setFragmentManager must be
 * called first, or taps show nothing.
 */
package com.renlavan.batchmanager.ui.components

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
import com.renlavan.batchmanager.utils.DateUtils
import com.renlavan.batchmanager.utils.Validator

class MonthPickerEditText(context: Context, attrs: AttributeSet) : AppCompatEditText(context, attrs), View.OnClickListener,ValidatorEditText {
    private var onMonthPicked: ((String) -> Unit)? = null
    private var mListener: ValidatorEditText.ErrorListener? = null
    private var fragmentManager: FragmentManager? = null

    init {
        isClickable = true
        setOnClickListener(this)
        // Not focusable, so a tap goes straight to onClick instead of placing a cursor for typing.
        isFocusable = false
        setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_drop_down, 0)
        setText(DateUtils.formatMonth(DateUtils.thisMonth()))
    }

    override fun onClick(view: View) {
        if (mListener != null) {
            mListener!!.onRemoveError()
        }

        val dialog = ExpenseCategoryDialog()
        dialog.setOnOptionItemClickListener(object : OnOptionItemClicked {
            override fun onItem(item: String) {
                this@MonthPickerEditText.isFocusable = false
                this@MonthPickerEditText.setText(DateUtils.formatMonth(item))

                // The callback gets the raw item, while the field shows DateUtils.formatMonth of
                // it.
                onMonthPicked?.invoke(item)

                dialog.dismiss()
            }
        })

        dialog.setOnDismissListener(DialogInterface.OnDismissListener {
            // Trims every char at or below a space before checking; if the text is invalid after
            // the dialog closes, the error is raised.
            if (!Validator.isValidWord(text!!.toString().trim { it <= ' ' }) && mListener != null) {
                mListener!!.onShowError("Please select an item")
            }
        })

        fragmentManager?.let {
            dialog.show(it, "")
        }
    }

    /**
     * Uses the same trim-and-check as the dismiss listener; on failure it reports the error when a
     * listener is set, and returns false.
     */
    override fun isValid(): Boolean {
        if (!Validator.isValidWord(text!!.toString().trim { it <= ' ' })) {
            if (mListener != null) {
                mListener!!.onShowError("Please select an item")
            }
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

    fun setOnMonthPicked(onPick: (String) -> Unit) {
        this.onMonthPicked = onPick
    }

    /**
     * Replaces the file-level array, so the change reaches every MonthPickerEditText and every
     * dialog created afterwards.
     */
    fun setMonths(values: Array<String>) {
        months = values
    }

    /** Callback for a month picked from the dialog's list.  */
    interface OnOptionItemClicked {
        fun onItem(item: String)
    }

    /**
     * Lists the months as formatted text and hands back the raw value at the tapped position, so
     * the displayed list and the shared array must keep the same order and length.
     */
    class ExpenseCategoryDialog : DialogFragment() {
        private var mListener: OnOptionItemClicked? = null
        private var adapter: OptionsAdapter? = null
        private var onDismissListener: DialogInterface.OnDismissListener? = null

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            var view = inflater.inflate(R.layout.options_list_view, container, false)

            val listView = view.findViewById<ListView>(R.id.options_list)
            // adapter is already set here, because onCreate runs before onCreateView.
            listView.adapter = adapter
            listView.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    if (mListener != null) {
                        mListener!!.onItem(months[position])
                    }

                }
            }
            if (dialog != null)
                dialog!!.setTitle("Select Month")

            // Hidden so that the dialog shows only the list of months.
            view.findViewById<View>(R.id.option_input_layout).visibility = View.GONE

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
            adapter = OptionsAdapter(activity,
                getMonths(months))
            // Recreated by the system (after a rotation) without its field's listeners: it closes,
            // and a tap on the field opens a new one.
            if (mListener == null) dismiss()
        }

        /**
         * A months array of three entries gives three display strings, each from
         * DateUtils.formatMonth, in the same order.
         */
        private fun getMonths(months: Array<String>): Array<String> {
            return months.map {
                DateUtils.formatMonth(it)
            }.toTypedArray()
        }

        internal fun setOnOptionItemClickListener(listener: OnOptionItemClicked) {
            mListener = listener
        }

        internal fun setOnDismissListener(onDismissListener: DialogInterface.OnDismissListener) {
            this.onDismissListener = onDismissListener
        }
    }

}
