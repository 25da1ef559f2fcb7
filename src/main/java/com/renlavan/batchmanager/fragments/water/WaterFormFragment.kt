/*
 * Drives the add and edit form for a water entry. It shares the activity-scoped WaterViewModel
 * with the list screen, so both fragments see the same date, id and record. Observers fill the
 * date and quantity inputs, keep a loaded record in mWater, and expand or collapse the panel as
 * the shared date and id change. Save validates the inputs, builds a Water with the loaded id or a
 * fresh UUID, passes it to the view model and resets the form. Discard only resets the shared date
 * and id.
 */
package com.renlavan.batchmanager.fragments.water

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.models.Water
import com.renlavan.batchmanager.fragments.BaseFragment
import com.renlavan.batchmanager.ui.components.DatePickerEditText
import com.renlavan.batchmanager.utils.KeyBoard
import com.renlavan.batchmanager.viewmodels.WaterViewModel
import java.util.UUID
import net.cachapa.expandablelayout.ExpandableLayout

class WaterFormFragment : BaseFragment() {
    private lateinit var viewModel: WaterViewModel
    private var mWater: Water? = null
    private var panel: ExpandableLayout? = null
    /**
     * Set by the batchId observer and stays empty until that LiveData emits; every saved record
     * carries this value.
     */
    private var mBatchId = ""
    /**
     * Starts from the activity's batch_count extra (0 if absent) and is replaced by a loaded
     * record's own count, so an edit keeps that record's value.
     */
    private var batchCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = requireActivity()
        // Scoped to the activity rather than the fragment, so this form and the list fragment
        // share one instance.
        viewModel = ViewModelProvider(activity).get(WaterViewModel::class.java)
        batchCount = activity.intent.getIntExtra("batch_count", 0)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_water_form, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        markRequired(requireView().findViewById(R.id.water_label_count))
        markRequired(requireView().findViewById(R.id.water_label_date))

        panel = view.findViewById(R.id.water_form_panel)

        viewModel.mDate
            .observe(viewLifecycleOwner, Observer { date ->
                requireView().findViewById<DatePickerEditText>(R.id.water_input_date)
                    .setText(date)
                // A null date collapses the panel. The waterId observer also sets isExpanded, so
                // whichever emits last decides.
                panel?.let {
                    it.isExpanded = date != null
                }

            })

        viewModel.waterId
            .observe(viewLifecycleOwner, Observer { waterId -> panel?.let { it.isExpanded = waterId != null } })

        viewModel.batchId.observe(viewLifecycleOwner, Observer { batchId ->
            this.mBatchId = batchId
        })

        viewModel.water
            .observe(viewLifecycleOwner, Observer { water ->
                // A null record (discard, save or Back reset the id) drops the loaded one, so the
                // next entry is new.
                mWater = water
                water?.let {
                    batchCount = water.batchCount
                    requireView().findViewById<DatePickerEditText>(R.id.water_input_date)
                        .setText(it.date)
                    requireView().findViewById<TextInputEditText>(R.id.water_input_quantity)
                        .setText(it.quantity.toString())
                }
            })

        requireView().findViewById<Button>(R.id.water_save).setOnClickListener {
            validateAndSave()
        }
        requireView().findViewById<Button>(R.id.water_discard).setOnClickListener {
            // Both are reset because the panel observers react to either a date or an id; the
            // stored record is not touched.
            viewModel.setDate(null)
            viewModel.setWaterId(null)
        }

    }

    private fun validateAndSave() {
        val dateInput =
            requireView().findViewById<DatePickerEditText>(R.id.water_input_date)
        val date = dateInput.text.toString().trim()
        val quantityInput =
            requireView().findViewById<TextInputEditText>(R.id.water_input_quantity)
        val quantity = quantityInput.text.toString().trim()
        if (date.isEmpty()) {
            requireView().findViewById<TextInputLayout>(R.id.water_label_date)
                .error = "Date is required"
            return
        } else if (quantity.isEmpty() || (quantity.toFloatOrNull() ?: 0f) <= 0) {
            requireView().findViewById<TextInputLayout>(R.id.water_label_count)
                .error = "Add valid water"
            return
        } else {
            // Reusing a loaded record's id makes the save replace that record; otherwise a new
            // UUID creates a new entry.
            val id = mWater?.id ?: UUID.randomUUID().toString()
            val water = Water(
                id,
                mBatchId,
                date,
                quantity.toFloat(),
                batchCount
            )
            viewModel.save(water)
            clearFields()
        }
    }

    private fun clearFields() {
        KeyBoard.hideSoftKeyboard(requireActivity())
        requireView().findViewById<DatePickerEditText>(R.id.water_input_date).setText(null)
        requireView().findViewById<TextInputEditText>(R.id.water_input_quantity).setText(null)
        viewModel.setDate(null)
        viewModel.setWaterId(null)
        // If mWater were kept, the next save would reuse its id and overwrite that record instead
        // of adding one.
        mWater = null
    }

}
