/*
 * A form for one death record (date, count and an optional reason): it checks the input and passes
 * it to a presenter set through setPresenter. The host context must implement
 * FormInteractionListener, which onAttach checks, and it is told when the panel opens or closes.
 * The presenter fills the form through setDate, setCount and setComment, and controls it through
 * clearInputs and toggleExpansion. The save and discard buttons call back into the presenter, so
 * setPresenter has to run before either is tapped, or the !! dereference throws.
 */
package com.renlavan.batchmanager.fragments.deaths

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.fragments.BaseFragment
import com.renlavan.batchmanager.ui.DeathFormContract
import com.renlavan.batchmanager.ui.DeathFormContract.View.FormInteractionListener
import com.renlavan.batchmanager.ui.components.DatePickerEditText
import com.renlavan.batchmanager.ui.components.ValidatorEditText
import com.renlavan.batchmanager.utils.Validator
import net.cachapa.expandablelayout.ExpandableLayout

class DeathFormFragment : BaseFragment(), DeathFormContract.View {
    private var mPresenter: DeathFormContract.Presenter? = null
    private var mListener: FormInteractionListener? = null
    private var panel: ExpandableLayout? = null
    /**
     * These hold the trimmed text read by the latest isFormValid call, and save reads them
     * straight after.
     */
    private var mDate: String? = null
    private var mCount: String? = null
    private var mReason: String? = null
    override val isActive: Boolean
        get() = isAdded

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_death_form, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val countLabel = view.findViewById<TextInputLayout>(R.id.death_label_count)
        markRequired(countLabel)
        val dateLabel = view.findViewById<TextInputLayout>(R.id.death_label_date)
        markRequired(dateLabel)
        // This needs the fragment's view, which exists only after onCreateView returns, so it runs
        // here and not earlier.
        prepareValidation()
        panel = view.findViewById(R.id.death_form_panel)
        view.findViewById<Button>(R.id.death_save).setOnClickListener { save() }
        view.findViewById<Button>(R.id.death_discard).setOnClickListener { discard() }
    }

    private fun prepareValidation() {
        val dateInput = view!!.findViewById<DatePickerEditText>(R.id.death_input_date)
        // Errors for the date field come from the DatePickerEditText's own validation and are
        // shown on, or removed from, its TextInputLayout.
        dateInput.setOnErrorListener(object : ValidatorEditText.ErrorListener {
            override fun onShowError(error: String) {
                val layout = view!!.findViewById<TextInputLayout>(R.id.death_label_date)
                layout.error = error
            }

            override fun onRemoveError() {
                val layout = view!!.findViewById<TextInputLayout>(R.id.death_label_date)
                layout.error = null
            }
        })
        val countInput = view!!.findViewById<TextInputEditText>(R.id.death_input_count)
        // The count error set by isFormValid stays visible until the user focuses the count field
        // again; losing focus leaves the label unchanged.
        countInput.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (hasFocus) {
                    val layout = view!!.findViewById<TextInputLayout>(R.id.death_label_count)
                    layout.error = null
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the listener fails at attach time, not later when
        // toggleExpansion calls it.
        if (context is FormInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(
                context.toString()
                        + " must implement ExpensesFormInteractionListener"
            )
        }
    }



    private fun isFormValid(): Boolean {
        val dateInput = view!!.findViewById<DatePickerEditText>(R.id.death_input_date)
        // The predicate strips every leading and trailing character up to and including a space,
        // control characters too, so " 12\n" becomes "12".
        mDate = dateInput.text!!.toString().trim { it <= ' ' }
        val countInput = view!!.findViewById<TextInputEditText>(R.id.death_input_count)
        mCount = countInput.text!!.toString().trim { it <= ' ' }
        val reasonInput = view!!.findViewById<TextInputEditText>(R.id.death_input_reason)
        mReason = reasonInput.text!!.toString().trim { it <= ' ' }
        // Every check runs even when the date is invalid, so the count error can appear in the
        // same pass as the date error.
        var isValid = dateInput.isValid
        if (!Validator.isValidNumber(mCount)) {
            val countLabel = view!!.findViewById<TextInputLayout>(R.id.death_label_count)
            countLabel.error = "Please add how many died."
            isValid = false
        }
        // The reason never blocks saving: if Validator.isValidWord rejects it, an empty field for
        // example, "Unknown" is stored in its place.
        if (!Validator.isValidWord(mReason)) {
            mReason = "Unknown"
        }
        return isValid
    }

    private fun save() {
        if (isFormValid()) {
            // The conversion to Int depends on Validator.isValidNumber having accepted mCount in
            // isFormValid.
            mPresenter!!.save(mDate!!, mCount!!.toInt(), mReason!!)
        }
    }

    private fun discard() {
        // Discarding does not clear or collapse anything here; that is left to the presenter,
        // through calls such as clearInputs or toggleExpansion.
        mPresenter!!.stopEditing()
    }

    override fun setDate(date: String) {
        val dateView = view!!.findViewById<DatePickerEditText>(R.id.death_input_date)
        dateView.setText(date)
    }

    override fun setCount(count: String) {
        val countView = view!!.findViewById<TextInputEditText>(R.id.death_input_count)
        countView.setText(count)
    }

    override fun setComment(comment: String) {
        val reasonView = view!!.findViewById<TextInputEditText>(R.id.death_input_reason)
        reasonView.setText(comment)
    }

    override fun showCountError(error: String) {}
    override fun showCommentError(error: String) {}
    override fun showDateError(error: String) {}
    /**
     * Opening the panel reports onStartEditing to the host and closing it reports onDoneEditing.
     * panel is assigned in onViewCreated, so a call made before the view exists throws.
     */
    override fun toggleExpansion(expand: Boolean) {
        if (expand) {
            panel!!.expand()
            mListener!!.onStartEditing()
        } else {
            panel!!.collapse()
            mListener!!.onDoneEditing()
        }
    }

    /**
     * This empties all three inputs and removes the count error that isFormValid may have set.
     */
    override fun clearInputs() {
        var textView = view!!.findViewById<TextInputEditText>(R.id.death_input_count)
        textView.setText(null)
        textView = view!!.findViewById(R.id.death_input_reason)
        textView.setText(null)
        val dateView = view!!.findViewById<DatePickerEditText>(R.id.death_input_date)
        dateView.setText(null)
        val count = view!!.findViewById<TextInputLayout>(R.id.death_label_count)
        count.error = null
    }

    override fun setPresenter(presenter: DeathFormContract.Presenter) {
        mPresenter = presenter
    }

    override fun setLoadingError() {}
}
