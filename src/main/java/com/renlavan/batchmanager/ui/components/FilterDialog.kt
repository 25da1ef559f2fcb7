/*
 * A full-screen dialog lets the user filter by farm or by one batch and pick a date period, then
 * hands the resulting Filter back to the host. newInstance stores a title and a comma-separated
 * filter string as arguments, onCreate parses them into the filter field, and onViewCreated fills
 * the views from it and wires listeners that update it in place. The apply button builds a final
 * copy for the onApply callback, and the reset button calls onClear. Both callbacks are no-ops
 * unless the host sets them through setOnApply and onClearFilter.
 */
package com.renlavan.batchmanager.ui.components

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import com.google.android.material.textfield.TextInputLayout
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.models.Filter
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.utils.DateUtils

class FilterDialog : DialogFragment() {

    private var title: String = "Filter"
    private var onApply: (Filter) -> Unit = {}
    private var onClear: () -> Unit = {}
    /**
     * The checkbox and period listeners change type, name and rangeName on this object until the
     * apply button replaces it with a copy.
     */
    private var filter: Filter = Filter()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            title = it.getString(ARG_TITLE, "Filter")
            // At least six comma-separated parts are needed, and they go to the constructor by
            // position in the order 4,0,3,1,2,5, so "a,b,c,d,e,f" gives
            // Filter("e","a","d","b","c","f"). The default ",,,,," yields six empty strings.
            filter = it.getString(ARG_FILTER, ",,,,,")?.split(",")?.run {
                return@run Filter(
                    this[4],
                    this[0],
                    this[3],
                    this[1],
                    this[2],
                    this[5]
                )
            }?: Filter()
        }

        // DialogFragment only honours setStyle when it is called before the dialog is created,
        // which is why it runs here in onCreate.
        setStyle(STYLE_NO_TITLE, R.style.FullScreenDialogStyle)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_filter_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Toolbar>(R.id.toolbar).setTitle(title)

        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            dismiss()
        }

        // The initial checked states are set before the listeners below are attached, so setting
        // them up triggers neither listener.
        requireView().findViewById<CheckBox>(R.id.farm_check).run {
            this.isChecked = filter.type == "Farm"
        }
        requireView().findViewById<CheckBox>(R.id.batch_check).run {
            this.isChecked = filter.type == "Batch"
            toggleBatchSelector(filter.type=="Batch")
        }

        requireView().findViewById<CheckBox>(R.id.farm_check).setOnCheckedChangeListener{
                button, isChecked ->
            requireView().findViewById<CheckBox>(R.id.batch_check).isChecked = !isChecked
            if(isChecked){
                // For a farm, both type and name take the checkbox label. For a batch, the name is
                // read from the selector only at apply time.
                filter.type = button.text.toString()
                filter.name = button.text.toString()
                requireView().findViewById<BatchEditText>(R.id.filter_batch_selector).setText(null)
            }
        }

        requireView().findViewById<BatchEditText>(R.id.filter_batch_selector).setBatchId(filter.id)

        requireView().findViewById<CheckBox>(R.id.batch_check).setOnCheckedChangeListener{
                button, isChecked ->
            requireView().findViewById<CheckBox>(R.id.farm_check).isChecked = !isChecked
            toggleBatchSelector(isChecked)
            if(isChecked){
                filter.type = button.text.toString()
            }
        }

        requireView().findViewById<CheckBox>(R.id.filter_by_month).setOnCheckedChangeListener { _, isChecked ->
            requireView().findViewById<TextInputLayout>(R.id.label_select_period).visibility = if(isChecked) View.GONE else View.VISIBLE
        }

        // applyFilter at the end of this method runs later and overwrites this value with
        // filter.to.
        requireView().findViewById<DatePickerEditText>(R.id.filter_to_date).setText(DateUtils.monthAgo())

        requireView().findViewById<BatchEditText>(R.id.filter_batch_selector).setFragmentManager(childFragmentManager)

        requireView().findViewById<FilterPeriodEditText>(R.id.period_select_input).setFragmentManager(childFragmentManager)
        requireView().findViewById<FilterPeriodEditText>(R.id.period_select_input).setText(filter.rangeName)
        requireView().findViewById<FilterPeriodEditText>(R.id.period_select_input).setPeriodSelected { startDate, name ->

            if(startDate !="Custom"){
                filter.rangeName = name
                requireView().findViewById<DatePickerEditText>(R.id.filter_from_date).setText(startDate)
                requireView().findViewById<DatePickerEditText>(R.id.filter_to_date).setText(DateUtils.today())
                requireView().findViewById<LinearLayout>(R.id.range_input_group).visibility = View.GONE
            }else{
                requireView().findViewById<LinearLayout>(R.id.range_input_group).visibility = View.VISIBLE
                filter.rangeName = ""
            }
        }

        requireView().findViewById<Button>(R.id.apply_filter_button).setOnClickListener {

            // Farm filters take the id saved in preferences, while batch filters take the id
            // chosen in the selector.
            val farmId = if(filter.type == "Farm") PreferenceUtils.getFarmId() else requireView().findViewById<BatchEditText>(R.id.filter_batch_selector).getBatchId()

            val from = requireView().findViewById<DatePickerEditText>(R.id.filter_from_date).getText().toString().trim()
            val to = requireView().findViewById<DatePickerEditText>(R.id.filter_to_date).getText().toString()
            val name = if(filter.type == "Batch"){
                requireView().findViewById<BatchEditText>(R.id.filter_batch_selector).getText().toString().trim()
            }else{
                filter.name
            }

            // copy keeps the current type and rangeName. If rangeName is still empty, it becomes
            // "from - to", so from "A" and to "B" give "A - B".
            filter = filter.copy(name = name, id=farmId, from = from.trim(), to = to)
            if(filter.rangeName.isNullOrEmpty()){
                filter.rangeName = "${from.trim()} - $to"
            }

            onApply(filter)
            dismiss()
        }

        requireView().findViewById<Button>(R.id.reset_filter_button).setOnClickListener{
            onClear()
            dismiss()
        }


        applyFilter()
    }

    /**
     * This is called both at setup and from the batch listener, so the selector is visible only
     * while batch is checked.
     */
    private fun toggleBatchSelector(isVisible: Boolean){

        requireView().findViewById<BatchEditText>(R.id.filter_batch_selector).visibility = if(isVisible) View.VISIBLE else View.GONE

    }

    /**
     * This copies the parsed from and to dates into the date fields and runs last in
     * onViewCreated, so it wins over earlier defaults.
     */
    private fun applyFilter(){

        requireView().findViewById<DatePickerEditText>(R.id.filter_from_date).setText(filter.from)
        requireView().findViewById<DatePickerEditText>(R.id.filter_to_date).setText(filter.to)

    }


    fun setOnApply(apply: (Filter)->(Unit)) {
        onApply = apply
    }

    fun onClearFilter(clear: () -> Unit) {
        onClear = clear
    }

    companion object {
        private const val ARG_TITLE = "filter_title"
        private const val ARG_FILTER = "filter_filter"

        @JvmStatic
        fun newInstance(title: String, filter: String): FilterDialog {
            val fragment = FilterDialog()
            val args = Bundle()
            args.putString(ARG_TITLE, title)
            args.putString(ARG_FILTER, filter)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onStart() {
        super.onStart()
        // Make the dialog full-screen
        dialog?.let {
            // The window is resized in onStart because the dialog and its window exist by then.
            // The !! assumes the dialog has a window.
            it.window!!.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }
}
