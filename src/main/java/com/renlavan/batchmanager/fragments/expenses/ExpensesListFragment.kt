/*
 * Shows a list of expenses from an activity-scoped view model in a RecyclerView. onCreate gets the
 * view model, and onViewCreated builds the adapters before observing the full list, the filtered
 * list and the mode. A list emission reaches the adapter only if the stored mode matches it at
 * that moment. Row callbacks either ask for delete confirmation in a snackbar or hand the expense
 * id to the view model for editing. The helpers group expenses by date for the sticky-header
 * adapter.
 */
package com.renlavan.batchmanager.fragments.expenses

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.models.Expense
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import com.renlavan.batchmanager.fragments.BaseFragment
import com.renlavan.batchmanager.ui.ExpensesListContract
import com.renlavan.batchmanager.ui.adapters.ExpensesRecyclerAdapter
import com.renlavan.batchmanager.ui.adapters.ExpensesStickyHeaderAdapter
import com.renlavan.batchmanager.viewmodels.ExpensesViewModel
import com.renlavan.batchmanager.viewmodels.ViewModelFactory

class ExpensesListFragment : BaseFragment(), ExpensesListContract.View.ExpenseItemInteraction {

    private lateinit var viewModel: ExpensesViewModel
    private var mAdapter:ExpensesStickyHeaderAdapter? = null
    private var expensesAdapter: ExpensesRecyclerAdapter? = null
    private val mSortedExpenses: MutableMap<String, List<Expense>> = LinkedHashMap()
    private val categories = ArrayList<String>()
    private var mode = "all"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val viewModelFactory = ViewModelFactory.ExpensesViewModelFactory(RepositoryUtils.getExpensesLiveRepo(context), RepositoryUtils.getBatchRepo(context))
        // The provider is scoped to the hosting activity, so this view model instance is shared
        // with anything else using that activity's scope. A detached fragment has no activity, and
        // this line then throws.
        viewModel = ViewModelProvider(activity ?: throw NullPointerException(), viewModelFactory).get(ExpensesViewModel::class.java)
    }

    companion object{
        fun newInstance(): ExpensesListFragment{
            return ExpensesListFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_expenses_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRecyclerView()

        // A mode change alone never redraws the list. The adapter changes only when the matching
        // list emits again.
        viewModel.expenses.observe(viewLifecycleOwner, Observer {
            if (it != null && mode == "all") expensesAdapter?.updateData(it)
        })

        viewModel.filteredExpenses.observe(viewLifecycleOwner, Observer {
            if (it != null && mode == "filter") expensesAdapter?.updateData(it)
        })

        // The mode is only stored here. It decides which of the two list observers above may push
        // data.
        viewModel.mode.observe(viewLifecycleOwner, Observer {
            mode = it
        })
    }

    private fun showCategorisedExpenses(expenses: List<Expense>) {
        val sortedExpenses = getSortedExpenses(expenses)
        // Both `!!` rely on order. mAdapter is set only in initRecyclerView, and the map is
        // non-null because a non-null list was passed in.
        mAdapter!!.updateData(sortedExpenses!!, ArrayList(sortedExpenses.keys))
    }

    override fun onDelete(expense: Expense) {
        showConfirmDelete(expense)
    }

    fun showConfirmDelete(expense: Expense){
        val snackbar = Snackbar.make(
            requireView().findViewById(R.id.expenses_list),
            "Do you want to remove ${expense.description}?",
            Snackbar.LENGTH_LONG
        )

        // Deletion happens only when the user taps the action. If the snackbar times out, nothing
        // is removed.
        snackbar.setAction("Delete"){
            viewModel.deleteExpense(expense)
            snackbar.dismiss()
        }
        snackbar.show()
    }

    override fun onEdit(expense: Expense) {
        // The id is set before the editing flag is posted. postValue delivers the flag later on
        // the main thread, so observers read the id already set.
        viewModel.setExpenseId(expense.id)
        viewModel.isEditing.postValue(true)
    }

    /**
     * This uses requireView, so it must run after onCreateView has returned the layout, as
     * onViewCreated ensures.
     */
    private fun initRecyclerView() {
        mAdapter =
            ExpensesStickyHeaderAdapter(
                mSortedExpenses,
                categories,
                this,
                requireView().findViewById(R.id.expenses_list)
            )
        expensesAdapter = ExpensesRecyclerAdapter(ArrayList(), this, requireView().findViewById(R.id.expenses_list))
        requireView().findViewById<RecyclerView>(R.id.expenses_list).adapter = expensesAdapter
        requireView().findViewById<RecyclerView>(R.id.expenses_list).layoutManager = LinearLayoutManager(context)
    }

    /**
     * Keys come out in descending string order with a list for each key. For example, dates "b",
     * "a", "b" give keys "b" then "a", with "b" holding two expenses.
     */
    private fun getSortedExpenses(expenses: List<Expense>?):HashMap<String, List<Expense>>? {
        if (expenses == null){
            return null
        }
        val sortedExpenses = LinkedHashMap<String, List<Expense>>()
        for (section in getSections(expenses)){
            sortedExpenses[section] =  getSectionData(expenses, section)
        }
        return sortedExpenses
    }

    /**
     * Dates are compared as plain strings, not parsed. Their order is therefore chronological only
     * if the strings sort that way.
     */
    private fun getSections(expenses: List<Expense>): List<String> {
        val sections = ArrayList<String>()

        for (expense in expenses) {
            if(!sections.contains(expense.date)){
                sections.add(expense.date)
            }
        }

        // Dates in descending order
        sections.sortWith(Comparator { s1: String, s2: String -> s2.compareTo(s1)})

        return sections
    }

    private fun getSectionData(expenses: List<Expense>, date: String):List<Expense>{
        val data = ArrayList<Expense>()

        for (expense in expenses) {
            if(expense.date == date){
                data.add(expense)
            }
        }

        // Within a date, entries are sorted by description with case-sensitive String.compareTo.
        data.sortWith(Comparator { s1: Expense, s2: Expense -> s1.description.compareTo(s2.description)})

        return data
    }

    /**
     * The call is null-safe, so it does nothing if it comes before initRecyclerView has created
     * the adapter.
     */
    fun applyPermissions(role: String){
        // The plain adapter is the one the list shows (initRecyclerView).
        this.expensesAdapter?.applyPermissions(role)
    }
}
