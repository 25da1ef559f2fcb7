/*
 * Shows an expandable form for one egg record and hands what the user enters to a presenter.
 * Saving starts from the save button or from the keyboard's done action on the damage field.
 * isFormValid reads and trims the four inputs into the m* fields, flags date and trays errors, and
 * replaces invalid eggs or damage with "0"; only if the form passes does save convert the values
 * to Int and call the presenter. The presenter drives the view back through the show* methods,
 * clearInputs and toggleExpansion, and must be set through setPresenter before save or done runs.
 * The host context must implement the form interaction listener, which is told when editing starts
 * and ends.
 */
package com.renlavan.batchmanager.fragments.eggs

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.fragments.BaseFragment
import com.renlavan.batchmanager.ui.EggsFormContract
import com.renlavan.batchmanager.ui.components.DatePickerEditText
import com.renlavan.batchmanager.ui.components.ValidatorEditText
import com.renlavan.batchmanager.utils.Validator

import net.cachapa.expandablelayout.ExpandableLayout

class EggsFormFragment : BaseFragment(), EggsFormContract.View {

    private var mListener: EggsFormContract.View.FormInteractionListener? = null
    private var mPresenter: EggsFormContract.Presenter? = null
    private var mPanel: ExpandableLayout? = null

    /**
     * Filled by isFormValid right before save reads them; they stay null until the first
     * validation.
     */
    private var mDate: String? = null
    private var mTreys: String? = null
    private var mEggs: String? = null
    private var mDamage: String? = null

    /**
     * Mirrors isAdded, so it is false before the fragment is attached and after it is removed.
     */
    override val isActive: Boolean
        get() = isAdded

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_eggs_form, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        prepareValidation()
        // The hint embeds the eggs-per-tray setting as read when the view is created, e.g. with 30
        // it reads "(30 eggs per tray, ...)"; a later change to the setting shows only after the
        // view is recreated.
        requireView().findViewById<TextInputLayout>(R.id.eggs_label_treys).hint = "Number of full trays (" + PreferenceUtils.eggsInATray + " eggs per tray, change in farm settings)"
        requireView().findViewById<Button>(R.id.eggs_button_save).setOnClickListener { save() }
        requireView().findViewById<Button>(R.id.eggs_button_done).setOnClickListener { done() }
        // mPanel is assigned only here, so toggleExpansion called before onViewCreated would throw
        // on its !!.
        mPanel = view.findViewById(R.id.eggs_form_panel)
    }


    /**
     * The date picker reports its own errors to the date label through ErrorListener, the trays
     * error is cleared as soon as that field gains focus, and the done key on the last field
     * (damage) saves.
     */
    private fun prepareValidation() {
        requireView().findViewById<DatePickerEditText>(R.id.eggs_input_date)
                .setOnErrorListener(object : ValidatorEditText.ErrorListener {
                    override fun onShowError(error: String) {
                        requireView().findViewById<TextInputLayout>(R.id.eggs_label_date).error = error
                    }

                    override fun onRemoveError() {
                        requireView().findViewById<TextInputLayout>(R.id.eggs_label_date).error = null
                    }
                })
        requireView().findViewById<TextInputEditText>(R.id.eggs_input_treys).onFocusChangeListener =
                View.OnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) {
                        requireView().findViewById<TextInputLayout>(R.id.eggs_label_treys).error = null
                    }
                }
        requireView().findViewById<TextInputEditText>(R.id.eggs_input_damage).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                save()
            }
            // Returning false leaves the action unconsumed, so the TextView's default handling of
            // IME_ACTION_DONE still runs after save.
            false
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Without the listener the fragment cannot report editing state, so attaching to any other
        // context fails immediately.
        if (context is EggsFormContract.View.FormInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement EggsListInteractionListener")
        }
    }

    private fun save() {
        if (isFormValid()) {
            // Relies on isFormValid having just set all four fields and replaced invalid eggs or
            // damage with "0", e.g. blank eggs becomes "0" and is passed as 0.
            mPresenter!!.save(mDate!!, mTreys!!.toInt(), mEggs!!.toInt(), mDamage!!.toInt())
        }
    }

    private fun isFormValid(): Boolean {
        var isValid = true

        // trim with it <= ' ' drops leading and trailing spaces and control characters, e.g. " 12
        // " becomes "12".
        mDate = requireView().findViewById<DatePickerEditText>(R.id.eggs_input_date).text!!.toString().trim { it <= ' ' }
        mTreys = requireView().findViewById<TextInputEditText>(R.id.eggs_input_treys).text!!.toString().trim { it <= ' ' }
        mEggs = requireView().findViewById<TextInputEditText>(R.id.eggs_input_eggs).text!!.toString().trim { it <= ' ' }
        mDamage = requireView().findViewById<TextInputEditText>(R.id.eggs_input_damage).text!!.toString().trim { it <= ' ' }

        // Every check runs instead of returning at the first failure, so the date and trays errors
        // can show together.
        if (!requireView().findViewById<DatePickerEditText>(R.id.eggs_input_date).isValid) {
            requireView().findViewById<TextInputLayout>(R.id.eggs_label_date).error = "Please add a date"
            isValid = false
        }

        // Trays is the only required number; a failure here still lets eggs and damage be
        // defaulted below.
        if (!Validator.isValidNumber(mTreys!!)) {
            requireView().findViewById<TextInputLayout>(R.id.eggs_label_treys).error = "Invalid number of treys."
            isValid = false
        }
        // Eggs and damage are optional and default to zero
        if (!Validator.isValidNumber(mEggs!!)) mEggs = "0"
        if (!Validator.isValidNumber(mDamage!!)) mDamage = "0"

        return isValid
    }

    private fun done() {
        // The presenter is told first, then the host is notified that editing has ended.
        mPresenter!!.stopEditing()
        mListener!!.onDoneEditing()
    }


    override fun showDate(date: String) {
        requireView().findViewById<DatePickerEditText>(R.id.eggs_input_date).setText(date)
    }

    override fun showTreys(treys: String) {
        requireView().findViewById<TextInputEditText>(R.id.eggs_input_treys).setText(treys)
    }

    override fun showEggs(eggs: String) {
        requireView().findViewById<TextInputEditText>(R.id.eggs_input_eggs).setText(eggs)
    }

    override fun showDamage(damage: String) {
        requireView().findViewById<TextInputEditText>(R.id.eggs_input_damage).setText(damage)
    }

    /**
     * Only the date and trays labels ever get an error, so only those two are reset alongside the
     * four inputs.
     */
    override fun clearInputs() {
        requireView().findViewById<DatePickerEditText>(R.id.eggs_input_date).setText(null)
        requireView().findViewById<TextInputEditText>(R.id.eggs_input_treys).setText(null)
        requireView().findViewById<TextInputEditText>(R.id.eggs_input_eggs).setText(null)
        requireView().findViewById<TextInputEditText>(R.id.eggs_input_damage).setText(null)
        requireView().findViewById<TextInputLayout>(R.id.eggs_label_date).error = null
        requireView().findViewById<TextInputLayout>(R.id.eggs_label_treys).error = null
    }

    override fun showEggError() {
        // Anchored on the damage input; the message is fixed and does not carry the cause.
        Snackbar.make(requireView().findViewById<TextInputEditText>(R.id.eggs_input_damage),
                "Error getting details", Snackbar.LENGTH_LONG).show()
    }

    override fun toggleExpansion(expand: Boolean) {
        // Expanding opens the panel before telling the host editing started; collapsing tells the
        // host first, then closes the panel.
        if (expand) {
            mPanel!!.expand()
            mListener!!.onStartEditing()
        } else {
            mListener!!.onDoneEditing()
            mPanel!!.collapse()
        }
    }

    override fun setPresenter(presenter: EggsFormContract.Presenter) {
        mPresenter = presenter
    }
}
