/*
 * Shows a collapsible form for entering a batch weight in grams and saves it as kilograms through
 * the activity-scoped WeightViewModel. The view model drives the form: its open flag expands or
 * collapses the panel, its date and weight values prefill the fields, and its batch id is captured
 * for the saved record. Saving checks the date and the weight, builds a Weight under the existing
 * id or a new UUID, and then clears the form, which also resets the view model's date and weight
 * id and collapses the panel.
 */
package com.renlavan.batchmanager.fragments.weight

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.models.Weight
import com.renlavan.batchmanager.fragments.BaseFragment
import com.renlavan.batchmanager.ui.components.DatePickerEditText
import com.renlavan.batchmanager.utils.KeyBoard
import com.renlavan.batchmanager.viewmodels.WeightViewModel
import java.util.UUID
import net.cachapa.expandablelayout.ExpandableLayout

class WeightFormFragment: BaseFragment() {

    /**
     * Obtained from the activity, so it is the same instance WeightFragment uses to set the date
     * and weight id that this form observes.
     */
    private lateinit var viewModel: WeightViewModel

    /**
     * Set when an existing weight is loaded; while null, saving creates a new record under a
     * random UUID.
     */
    private var weightId: String? = null
    private var batchId: String? = null
    /**
     * Starts from the "batch_count" intent extra, defaulting to 0, and is replaced by the loaded
     * weight's count when editing.
     */
    private var batchCount: Int = 0
    private var mWeight: String? = null
    private var mDate: String? = null

    private var panel: ExpandableLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(activity!!).get(WeightViewModel::class.java)
        batchCount = activity!!.intent.getIntExtra("batch_count", 0)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_weight_form, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val layoutNo: TextInputLayout = requireView().findViewById(R.id.weight_label_count)
        markRequired(layoutNo)

        val layoutDate: TextInputLayout = requireView().findViewById(R.id.weight_label_date)
        markRequired(layoutDate)

        panel = view.findViewById(R.id.weight_form_panel)

        viewModel.isFormOpen.observe(viewLifecycleOwner, Observer<Boolean> {
            panel?.setExpanded(it)

            // Closing the form also wipes its inputs, so a reopened form starts empty unless the
            // view model pushes new values.
            if (!it) clearFields()
        })

        // Null dates are ignored here, so resetting the view model's date in clearFields does not
        // write back into the field.
        viewModel.mDate.observe(viewLifecycleOwner, Observer<String> { date ->
            if (date != null) {
                mDate = date
                requireView().findViewById<DatePickerEditText>(R.id.weight_input_date)
                        .setText(date)
            }
        })

        // A null id is stored as "0", so once this observer has fired batchId is non-null, which
        // the non-null assertion in validateAndSave depends on.
        viewModel.batchId.observe(viewLifecycleOwner, Observer<String> { id ->
            batchId =id ?: "0"
        })

        viewModel.weight.observe(viewLifecycleOwner, Observer<Weight> { weight ->
            if (weight != null) {
                weightId = weight.id
                batchCount = weight.batchCount
                //Set the Form Values
                requireView().findViewById<DatePickerEditText>(R.id.weight_input_date)
                        .setText(weight.date)
                // Stored weights are in kilograms and the field shows grams, e.g. 1.25 is shown as
                // "1250.0".
                requireView().findViewById<TextInputEditText>(R.id.weight_input_count)
                        .setText((weight.weight * 1000).toString())
            }
        })

        requireView().findViewById<Button>(R.id.weight_save).setOnClickListener {
            validateAndSave()
        }

        requireView().findViewById<Button>(R.id.weight_discard).setOnClickListener {
            clearFields()
        }
    }

    /**
     * Reads both fields, stops at the first failing check with an error on that field's layout,
     * and otherwise saves and clears the form.
     */
    private fun validateAndSave() {
        mDate = requireView().findViewById<DatePickerEditText>(R.id.weight_input_date)
                .text.toString().trim()
        mWeight = requireView().findViewById<TextInputEditText>(R.id.weight_input_count)
                .text.toString().trim()

        if (mDate.isNullOrEmpty()) {
            val layout = requireView().findViewById<TextInputLayout>(R.id.weight_label_date)
            layout.error = "Date is required"
            return
        }

        // Zero, negative and non-numeric values are rejected here, before the gram-to-kilogram
        // division below.
        if (mWeight.isNullOrEmpty() || (mWeight!!.toFloatOrNull() ?: 0f) <= 0) {
            val layout = requireView().findViewById<TextInputLayout>(R.id.weight_label_count)
            layout.error = "Add valid weight"
            return
        }

        // The input is in grams, so dividing by 1000 gives kilograms, e.g. "1250" becomes 1.25.
        val actualWeight = mWeight!!.toFloat() / 1000

        val weight = Weight(
                weightId ?: UUID.randomUUID().toString(),
                batchId!!,
                actualWeight,
                mDate!!,
                batchCount
        )

        viewModel.save(weight)

        // Clearing after a save also drops weightId, so the next save creates a new record unless
        // another item is picked for editing.
        clearFields()
    }

    /**
     * Hides the soft keyboard and collapses the panel directly, without changing the view model's
     * open flag.
     */
    private fun clearFields() {
        KeyBoard.hideSoftKeyboard(activity!!)

        requireView().findViewById<DatePickerEditText>(R.id.weight_input_date)
                .setText(null)
        requireView().findViewById<TextInputEditText>(R.id.weight_input_count)
                .setText(null)

        if (viewModel.mDate.value != null) viewModel.setDate(null)
        viewModel.setWeightId(null)
        weightId = null
        // The non-null assertion requires onViewCreated to have run, since that is where panel is
        // assigned.
        panel!!.collapse()
    }

}
