/*
 * Shows a collapsible form for entering or editing one sale and sends the result to a
 * SalesViewModel obtained from the hosting activity. Observers copy the farm id, sale id and
 * current sale from the view model into fields, fill the inputs from a loaded sale, and open or
 * close the panel as the editing flag changes. When editing ends, the inputs are cleared and the
 * sale id is reset. A save validates every input, rebuilds the cached Sale from the form, and then
 * either creates or updates it depending on whether a sale id is held.
 */
package com.renlavan.batchmanager.fragments.sales

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.models.Sale
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import com.renlavan.batchmanager.fragments.BaseFragment
import com.renlavan.batchmanager.ui.components.BatchEditText
import com.renlavan.batchmanager.ui.components.CurrencyInput
import com.renlavan.batchmanager.ui.components.DatePickerEditText
import com.renlavan.batchmanager.ui.components.ProductsEditText
import com.renlavan.batchmanager.ui.components.ValidatorEditText
import com.renlavan.batchmanager.utils.Currency
import com.renlavan.batchmanager.utils.Validator
import com.renlavan.batchmanager.viewmodels.SalesViewModel
import com.renlavan.batchmanager.viewmodels.ViewModelFactory

import java.util.UUID

import net.cachapa.expandablelayout.ExpandableLayout

class SalesFormFragment : BaseFragment() {
    /**
     * Obtained from the activity's ViewModelProvider, so the instance lives with the activity
     * rather than this fragment's view, and other requests for SalesViewModel through that
     * activity get the same object.
     */
    private lateinit var viewModel: SalesViewModel
    /**
     * Holds the sale last emitted by the view model, but isFormValid overwrites it with the form
     * contents, and save sends that rebuilt value.
     */
    private var mSale: Sale? = null
    /**
     * Null means the form describes a new sale, so save calls createSale; otherwise save calls
     * updateSale and the id is reused for the rebuilt Sale.
     */
    private var mSaleId: String? = null
    private var mFarmId: String? = null
    /**
     * Batch id taken from a "Batch" filter; it is only pushed into the batch input when editing
     * switches on, and it starts as an empty string rather than null.
     */
    var mBatchId: String? = ""
    private var mPanel : ExpandableLayout? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The `!!` on activity and context relies on onCreate running while the fragment is
        // attached.
        viewModel = ViewModelProvider(activity!!, ViewModelFactory.SalesViewModelFactory(
            RepositoryUtils.getSalesLiveRepo(context!!)
        )).get(SalesViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sales_form, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mPanel = view.findViewById(R.id.sales_form_panel)

        // Called from onViewCreated, where requireView already returns the inflated layout that
        // every lookup below depends on.
        prepareValidation()
        requireView().findViewById<Button>(R.id.sales_save).setOnClickListener {
            save()
        }
        requireView().findViewById<Button>(R.id.sales_discard).setOnClickListener {
            cancel()
        }

        // Cached only so isFormValid can put it into the Sale it builds; it stays null until the
        // view model emits a value.
        viewModel.farmId.observe(viewLifecycleOwner, Observer {
            mFarmId = it
        })

        viewModel.saleId.observe(viewLifecycleOwner, Observer {
            mSaleId = it
        })


        // A null sale leaves the inputs untouched, so only a loaded sale overwrites what is on
        // screen.
        viewModel.sale.observe(viewLifecycleOwner, Observer {
            mSale = it
            if(it != null)
                setSale(it)
        })

        // False collapses the panel and runs clearInputs, which also resets the sale id, so the
        // next save creates a new sale. True expands the panel and presets the batch field from
        // mBatchId.
        viewModel.isEditing.observe(viewLifecycleOwner, Observer {
            mPanel!!.isExpanded = it
            if(!it){
                clearInputs()
            }else{
                //set batch
                requireView().findViewById<BatchEditText>(R.id.sales_input_batch)
                    .setBatchId(mBatchId)
            }
        })

        // Only a filter whose type is "Batch" changes mBatchId; any other type is ignored. The new
        // id appears in the form the next time editing turns on.
        viewModel.filter.observe(viewLifecycleOwner, Observer {
            viewModel.filter.observe(viewLifecycleOwner, Observer { filter ->
                if (filter != null) {
                    filter.apply {
                        when (type) {
                            "Batch" -> {
                                mBatchId = id
                            }
                        }
                    }
                }
            })
        })
    }

    private fun prepareValidation(){
        // Pressing Done on the rate keyboard submits the form; returning true consumes that
        // action, while any other action returns false so default handling still runs.
        requireView().findViewById<CurrencyInput>(R.id.sales_input_rate)
            .setOnEditorActionListener { _, id, _ ->
                when (id) {
                    EditorInfo.IME_ACTION_DONE -> {
                        save()
                        true
                    }
                    else -> false
                }
            }
        // The item and batch inputs both receive the child fragment manager.
        requireView().findViewById<ProductsEditText>(R.id.sales_input_item)
            .setFragmentManager(childFragmentManager)
        requireView().findViewById<BatchEditText>(R.id.sales_input_batch)
            .setFragmentManager(childFragmentManager)

        //handle products validation errors
        requireView().findViewById<ProductsEditText>(R.id.sales_input_item)
            .setOnErrorListener(object : ValidatorEditText.ErrorListener {
                override fun onShowError(error: String) {
                    requireView().findViewById<TextInputLayout>(R.id.sales_label_item)
                        .error = error
                }

                override fun onRemoveError() {
                    requireView().findViewById<TextInputLayout>(R.id.sales_label_item)
                        .error = null
                }
            })

        //handle date validation errors
        requireView().findViewById<DatePickerEditText>(R.id.sales_input_date)
            .setOnErrorListener(object : ValidatorEditText.ErrorListener {
                override fun onShowError(error: String) {
                    requireView().findViewById<TextInputLayout>(R.id.sales_label_date)
                        .error = error
                }

                override fun onRemoveError() {
                    requireView().findViewById<TextInputLayout>(R.id.sales_label_date)
                        .error = null
                }
            })

        //handle rate validation errors
        requireView().findViewById<CurrencyInput>(R.id.sales_input_rate)
            .setOnErrorListener(object : ValidatorEditText.ErrorListener {
                // Unlike the date and item handlers, the rate handlers look up the label first and
                // skip the update when it is not found.
                override fun onShowError(error: String) {
                    if (requireView().findViewById<TextInputLayout>(R.id.sales_label_rate) != null) {
                        requireView().findViewById<TextInputLayout>(R.id.sales_label_rate)
                            .error = error
                    }
                }

                override fun onRemoveError() {
                    if (requireView().findViewById<TextInputLayout>(R.id.sales_label_rate) != null) {
                        requireView().findViewById<TextInputLayout>(R.id.sales_label_rate)
                            .error = null
                    }
                }
            })

        //clear the quantity error when the field gains focus
        requireView().findViewById<TextInputEditText>(R.id.sales_input_quantity)
            .setOnFocusChangeListener { _, gainFocus ->
                if (gainFocus) {
                    requireView().findViewById<TextInputLayout>(R.id.sales_label_quantity)
                        .error = null
                }
            }
    }

    /**
     * isFormValid always assigns mSale before returning, so the `!!` below finds a value. When the
     * form is invalid, nothing is sent, but mSale is still replaced with the form contents.
     */
    internal fun save(){
        if(isFormValid()) {
            if (mSaleId == null) {
                viewModel.createSale(mSale!!)
            } else {
                viewModel.updateSale(mSale!!)
            }
        }
    }

    /**
     * Only notifies the view model. The inputs are cleared by the isEditing observer when it emits
     * false.
     */
    internal fun cancel(){
        viewModel.stopEditing()
    }

    private fun setSale(sale: Sale){
        requireView().findViewById<DatePickerEditText>(R.id.sales_input_date).setText(sale.date)
        requireView().findViewById<ProductsEditText>(R.id.sales_input_item).setText(sale.item)
        // Numbers are written back as plain strings, for example a rate of 2.5f becomes "2.5" and
        // a quantity of 10 becomes "10".
        requireView().findViewById<CurrencyInput>(R.id.sales_input_rate).setText(sale.rate.toString())
        requireView().findViewById<TextInputEditText>(R.id.sales_input_quantity).setText(sale.quantity.toString())
        requireView().findViewById<BatchEditText>(R.id.sales_input_batch).setBatchId(sale.batchId)
    }

    private fun clearInputs(){
        requireView().findViewById<CurrencyInput>(R.id.sales_input_rate).setText(null)
        requireView().findViewById<TextInputEditText>(R.id.sales_input_quantity).setText(null)
        requireView().findViewById<ProductsEditText>(R.id.sales_input_item).setText(null)
        // After clearing, the item input is also made non-focusable.
        requireView().findViewById<ProductsEditText>(R.id.sales_input_item).isFocusable = false
        requireView().findViewById<DatePickerEditText>(R.id.sales_input_date).setText(null)
        requireView().findViewById<BatchEditText>(R.id.sales_input_batch).setText(null)
        requireView().findViewById<BatchEditText>(R.id.sales_input_batch).setBatchId(null)

        requireView().findViewById<TextInputLayout>(R.id.sales_label_date).error = null
        requireView().findViewById<TextInputLayout>(R.id.sales_label_item).error = null
        requireView().findViewById<TextInputLayout>(R.id.sales_label_quantity).error = null
        requireView().findViewById<TextInputLayout>(R.id.sales_label_rate).error = null
        // With the id reset, the next save takes the createSale path instead of updating the
        // previous sale.
        viewModel.setSaleId(null)
    }

    /**
     * Every check runs without stopping at the first failure, so all field errors show at once.
     * The Sale is then built from the inputs whether or not they passed.
     */
    private fun isFormValid(): Boolean{
        var validState = true

        //sanitize all inputs
        val sanitizedDate = requireView().findViewById<DatePickerEditText>(R.id.sales_input_date).text!!.toString().trim()
        val sanitizedItem = requireView().findViewById<ProductsEditText>(R.id.sales_input_item).text!!.toString().trim()
        var sanitizedQuantity = requireView().findViewById<TextInputEditText>(R.id.sales_input_quantity).text!!.toString().trim()
        // The rate text goes through Currency.cleanNumbers before being converted to a Float when
        // the Sale is built.
        val sanitizedRate = Currency.cleanNumbers(requireView().findViewById<CurrencyInput>(R.id.sales_input_rate).text!!.toString().trim())
        val batchId = requireView().findViewById<BatchEditText>(R.id.sales_input_batch).getBatchId()

        // An empty quantity is turned into "0" before both the number check and the toInt
        // conversion below, so neither receives an empty string.
        if (sanitizedQuantity.isEmpty()) sanitizedQuantity = "0"

        // Validate input fields
        if (!requireView().findViewById<DatePickerEditText>(R.id.sales_input_date).isValid)
            validState = false
        if (!requireView().findViewById<ProductsEditText>(R.id.sales_input_item).isValid)
            validState = false
        if (!Validator.isValidNumber(sanitizedQuantity)) {
            requireView().findViewById<TextInputLayout>(R.id.sales_label_quantity)
                .error = "Quantity must be at least 1."
            validState = false
        }
        if (!requireView().findViewById<CurrencyInput>(R.id.sales_input_rate).isValid)
            validState = false


        // Set form values as a Sale
        val saleId = mSaleId ?: UUID.randomUUID().toString()
        // Arguments are positional, so their order must match the Sale constructor. The empty
        // strings and 0L values fill fields this form does not edit.
        mSale = Sale(
            saleId,
            batchId,
            mFarmId,
            "",
            sanitizedDate,
            sanitizedItem,
            sanitizedRate.toFloat(),
            sanitizedQuantity.toInt(),
            "",
            0L,
            "",
            0L
        )
        // Reports only the validation outcome; the caller reads the built sale from mSale.
        return validState
    }
}
