/*
 * Shows a form for entering or editing one expense inside a collapsible panel, and the panel's
 * open state follows the view model's editing flag. The view model is shared at activity scope,
 * and its observers copy the expense id, farm id, batch filter and selected expense into this
 * fragment's fields. Saving reads the inputs, validates them and builds an Expense. It then
 * creates or updates it depending on whether an expense id was received. Discarding only calls
 * stopEditing on the view model.
 */
package com.renlavan.batchmanager.fragments.expenses

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.models.Expense
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import com.renlavan.batchmanager.fragments.BaseFragment
import com.renlavan.batchmanager.ui.components.ValidatorEditText
import com.renlavan.batchmanager.utils.Currency
import com.renlavan.batchmanager.utils.Validator
import com.renlavan.batchmanager.viewmodels.ExpensesViewModel
import com.renlavan.batchmanager.viewmodels.ViewModelFactory
import java.util.UUID
import kotlinx.android.synthetic.main.fragment_expenses_form.view.*
import net.cachapa.expandablelayout.ExpandableLayout

class ExpensesFormFragment: BaseFragment() {

    /**
     * Batch preselected from a "Batch" filter, later replaced by whatever the batch input holds
     * when the form is validated.
     */
    private var mBatchId = ""
    /**
     * Null means the form holds a new expense: saving then creates instead of updating, under a
     * fresh random UUID.
     */
    private var expenseId: String? = null
    private var farmId: String? = null
    /**
     * Last expense shown or built; its status is carried into the rebuilt expense, falling back to
     * "normal" when there is none.
     */
    private var mExpense: Expense? = null
    private var mPanel: ExpandableLayout? = null
    private lateinit var viewModel: ExpensesViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val expensesRepository = RepositoryUtils.getExpensesLiveRepo(
            context
        )
        val batchRepository = RepositoryUtils.getBatchRepo(context)
        val viewModelFactory =
            ViewModelFactory.ExpensesViewModelFactory(
                expensesRepository,
                batchRepository
            )
        // Scoped to the activity, so other fragments asking the same provider get this instance
        // and its shared state.
        viewModel = ViewModelProvider(
            activity!!,
            viewModelFactory
        ).get(ExpensesViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(
            R.layout.fragment_expenses_form,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mPanel = view.findViewById(R.id.expenses_form_panel)
        prepareValidation()
        view.expense_discard.setOnClickListener { discardExpense() }
        view.expense_save.setOnClickListener { saveExpense() }
        initViewModel()
    }

    // Bound to the view, so a recreated view neither adds observers nor leaves them on a dead one.
    private fun initViewModel(){
        viewModel.expenseId.observe(
            viewLifecycleOwner, Observer { id ->
                expenseId = id
            }
        )
        viewModel.farmId.observe(
            viewLifecycleOwner, Observer { farmId ->
                this@ExpensesFormFragment.farmId = farmId
            }
        )
        viewModel.isEditing.observe(
            viewLifecycleOwner, Observer { isEditing ->
                mPanel!!.setExpanded(isEditing)
                if (!isEditing) {
                    clearInputs()
                } else {
                    // Opening the form preselects the filtered batch; an expense delivered
                    // afterwards through setExpense replaces it with its own batch.
                    view!!.expense_input_batch!!.setBatchId(mBatchId)
                }
            }
        )
        viewModel.expense.observe(
            viewLifecycleOwner, Observer { expense->
                if(expense != null) setExpense(expense)
            }
        )
        viewModel.filter.observe(
            viewLifecycleOwner, Observer { filter ->
                if (filter != null){
                    // Only "Batch" filters change mBatchId; any other type keeps the previous
                    // value.
                    if (filter.type == "Batch"){
                        mBatchId = filter.id
                    }
                }
            }
        )
    }

    private fun prepareValidation() {
        view!!.expense_input_batch.setFragmentManager(activity!!.supportFragmentManager)
        view!!.expense_input_category.setFragmentManager(activity!!.supportFragmentManager)
        // Pressing done on the amount keyboard takes the same path as the save button; returning
        // true consumes that action, while other actions return false and keep their default
        // handling.
        view!!.expense_input_amount.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                saveExpense()
                return@setOnEditorActionListener true
            }
            false
        }
        // Each validating input reports its message to the label around it, and clears it the same
        // way.
        view!!.expense_input_date.setOnErrorListener(object : ValidatorEditText.ErrorListener {
            override fun onShowError(errorMessage: String) {
                view!!.expense_label_date.error = errorMessage
            }

            override fun onRemoveError() {
                view!!.expense_label_date.error = null
            }
        })
        view!!.expense_input_category.setOnErrorListener(object : ValidatorEditText.ErrorListener {
            override fun onShowError(errorMessage: String) {
                view!!.expense_label_category.error = errorMessage
            }

            override fun onRemoveError() {
                view!!.expense_label_category.error = null
            }
        })
        view!!.expense_input_amount.setOnErrorListener(object : ValidatorEditText.ErrorListener {
            override fun onShowError(errorMessage: String) {
                view!!.expense_label_amount.error = errorMessage
            }

            override fun onRemoveError() {
                view!!.expense_label_amount.error = null
            }
        })
        // The description has no validator listener, so its error is only cleared when the field
        // regains focus.
        view!!.expense_input_description.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                view!!.expense_label_description.error = null
            }
        }
    }

    private fun isFormValid(): Boolean {
        // The predicate strips spaces and every control character from both ends.
        val category = view!!.expense_input_category.text.toString().trim { it <= ' ' }
        val date = view!!.expense_input_date.text.toString().trim { it <= ' ' }
        val amount = Currency.cleanNumbers(view!!.expense_input_amount.text.toString().trim { it <= ' ' })
        val description = view!!.expense_input_description.text.toString().trim { it <= ' ' }
        mBatchId = view!!.expense_input_batch.getBatchId()
        // Falls back to the stored farm id when the view model has not supplied one.
        if (farmId == null) {
            farmId = PreferenceUtils.getFarmId()
        }
        // Every check runs even after one fails, so all missing fields are flagged at once; the
        // amount uses its own validator, which shows errors through its listener.
        var isValid = true
        if (!Validator.isValidWord(date)) {
            view!!.expense_label_date.error = "Please select a date."
            isValid = false
        }
        if (!Validator.isValidWord(category)) {
            view!!.expense_label_category.error = "Please select a category."
            isValid = false
        }
        if (!Validator.isValidWord(description)) {
            view!!.expense_label_description.error = "Please specify what you spent on."
            isValid = false
        }
        if (!view!!.expense_input_amount.isValid) {
            isValid = false
        }
        // The expense is built even when the form is invalid; saveExpense only uses it after
        // validation passes.
        val id = expenseId ?: UUID.randomUUID().toString()
        mExpense = Expense(
            id,
            mBatchId,
            farmId,
            date,
            category,
            description,
            amount.toFloat(),
            0L,
            mExpense?.status?:"normal",
            0L
        )
        return isValid
    }

    private fun saveExpense() {
        if (isFormValid()) {
            // A null id routes to create, otherwise the same id is updated.
            if (expenseId == null) {
                viewModel.createExpense(mExpense!!)
            } else {
                viewModel.updateExpense(mExpense!!)
            }
        }
    }

    private fun discardExpense() {
        viewModel.stopEditing()
    }

    /**
     * Kept in mExpense so its status survives into the expense rebuilt on save; the amount is
     * shown through Currency.format.
     */
    private fun setExpense(expense: Expense) {
        mExpense = expense
        view!!.expense_input_date.setText(expense.date)
        view!!.expense_input_category.setText(expense.category)
        view!!.expense_input_description.setText(expense.description)
        view!!.expense_input_amount.setText(Currency.format(expense.amount))
        view!!.expense_input_batch.setBatchId(expense.batchId)
    }

    /**
     * Besides emptying inputs and errors, resets the view model's expense id so the next save
     * creates a new expense.
     */
    fun clearInputs() {
        view!!.expense_input_description.text = null
        view!!.expense_input_amount.text = null
        view!!.expense_input_date.text = null
        view!!.expense_input_category.text = null
        view!!.expense_label_date.error = null
        view!!.expense_label_category.error = null
        view!!.expense_label_description.error = null
        view!!.expense_label_amount.error = null
        view!!.expense_input_batch.setText(null)
        view!!.expense_input_batch.setBatchId(null)
        viewModel.setExpenseId(null)
    }

}
