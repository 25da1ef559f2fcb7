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

import androidx.fragment.app.DialogFragment

import com.google.android.material.textfield.TextInputEditText
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.BatchDataSource
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import com.renlavan.batchmanager.utils.Validator

import java.util.ArrayList
import java.util.Collections

/**
 * Each instance's load replaces this list. The dialog indexes into it by row, so its order must
 * match the names the dialog shows.
 */
private var batches: List<Batch> = ArrayList<Batch>()

/**
 * Clickable field that lets the user pick a batch from a dialog.
 */
class BatchEditText(context: Context, attrs: AttributeSet) : TextInputEditText(context, attrs), View.OnClickListener,
        ValidatorEditText, BatchDataSource.LoadBatchesCallback {

    private var mListener: ValidatorEditText.ErrorListener? = null
    private var batchId = ""
    private var onBatchSelected: (Batch) -> Unit = {}
    private var fragmentManager: androidx.fragment.app.FragmentManager? = null

    init {
        isClickable = true
        setOnClickListener(this)
        // Not focusable, so a tap opens the picker instead of the keyboard.
        isFocusable = false
        setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_drop_down, 0)
        // Loading starts at construction. A batchId set before the data arrives is resolved later,
        // in onBatchesLoaded.
        RepositoryUtils.getBatchRepo(context).getAllBatches(PreferenceUtils.getFarmId(), this)
    }

    override fun onBatchesLoaded(data: List<Batch>) {
        batches = data
        setCurrentBatch()
    }

    override fun onDataNotAvailable() {}

    override fun onClick(view: View) {
        mListener?.onRemoveError()

        val dialog = ExpenseCategoryDialog().apply {
            setOnOptionItemClickListener(object : ExpenseCategoryDialog.OnOptionItemClicked {
                override fun onItem(batch: Batch) {
                    setText(batch.name)
                    batchId = batch.id
                    onBatchSelected(batch)
                    this@apply.dismiss()
                }
            })
        }
        // Without a fragment manager, a tap only clears the error.
        if (fragmentManager != null) {
            dialog.show(fragmentManager!!, "")

            // The dialog reads this listener when it closes, so setting it after show is enough.
            dialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
                override fun onDismiss(dialogInterface: DialogInterface) {
                    mListener?.run {
                        // Dismissing the dialog without a chosen name reports an error.
                        if (!Validator.isValidWord(text!!.toString().trim { it <= ' ' })) {
                            onShowError("Please select a Batch.")
                        }
                    }
                }
            })
        }
    }

    /**
     * Checks that the selected batch name is a valid word, reporting an error otherwise.
     *
     * @return Boolean
     */
    override fun isValid(): Boolean {
        val valid = Validator.isValidWord(text!!.toString().trim { it <= ' ' })

        if (!valid) mListener?.run {
            this.onShowError("Invalid Category")
        }
        return valid
    }

    /**
     * Set callback listener so the parent field can respond to error states
     *
     * @param listener ErrorListener
     */
    override fun setOnErrorListener(listener: ValidatorEditText.ErrorListener) {
        mListener = listener
    }

    fun setOnBatchSelected(onSelected: (Batch) -> Unit) {
        this.onBatchSelected = onSelected
    }

    private fun setCurrentBatch() {
        batches.forEach {
            // If no id matches, the text and callback are left unchanged.
            if (it.id == batchId) {
                this.setText(it.name)
                this.onBatchSelected(it)
            }
        }
    }

    fun setFragmentManager(fragmentManager: androidx.fragment.app.FragmentManager) {
        this.fragmentManager = fragmentManager
    }

    fun setBatchId(id: String?) {
        if (id !== batchId) {
            batchId = id ?: ""
            // If batches have not loaded yet, this finds nothing. onBatchesLoaded repeats it once
            // they have.
            setCurrentBatch()
        }
    }

    fun getBatchId(): String {
        return batchId
    }

    /**
     * Dialog listing the loaded batches to pick from.
     */
    class ExpenseCategoryDialog : DialogFragment() {

        private var mListener: OnOptionItemClicked? = null
        private var dismissListener: DialogInterface.OnDismissListener? = null
        private var adapter: OptionsAdapter? = null

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val view = inflater.inflate(R.layout.options_list_view, container, false)

            // Setup the list
            view.findViewById<ListView>(R.id.options_list).setAdapter(adapter)
            view.findViewById<ListView>(R.id.options_list)
                    .onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
                    // Row position maps to batches[position] only because getBatches sorted this
                    // same list in place by name.
                    mListener!!.onItem(batches[position])
                }
            }

            dialog?.setTitle("Select a Batch")

            // The shared layout's free-text input is hidden because only picking is allowed.
            view.findViewById<View>(R.id.option_input_layout).visibility = View.GONE

            return view
        }

        // The fragment's own dismiss handling runs first, then the field's listener, unless the
        // dialog only goes with its screen (as on a rotation, when the field's views are gone).
        override fun onDismiss(dialog: DialogInterface) {
            super.onDismiss(dialog)
            if (isResumed) dismissListener?.onDismiss(dialog)
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            // The names are captured once. Batches loaded after creation do not appear in this
            // dialog.
            adapter = OptionsAdapter(activity, getBatches(batches))
            // Recreated by the system (after a rotation) without its field's listener: it closes,
            // and a tap on the field opens a new one.
            if (mListener == null) dismiss()
        }

        private fun getBatches(batches: List<Batch>?): Array<String> {
            // Sorts the shared list itself, not a copy, so list rows and batches indices stay
            // aligned.
            Collections.sort(batches!!) { first, second -> first.name.compareTo(second.name) }
            val data = ArrayList<String>()
            for (batch in batches.iterator()) data.add(batch.name)

            return data.toTypedArray()
        }

        internal fun setOnOptionItemClickListener(listener: OnOptionItemClicked) {
            this.mListener = listener
        }

        internal fun setOnDismissListener(dismissListener: DialogInterface.OnDismissListener) {
            this.dismissListener = dismissListener
        }

        internal interface OnOptionItemClicked {
            fun onItem(batch: Batch)
        }
    }
}
