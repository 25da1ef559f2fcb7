/*
 * Runs the expense list screen for the farm id stored in preferences, driving its views from an
 * ExpensesViewModel built on an expenses live repository and a batch repository. onCreate builds
 * the view model, sets up the toolbar, then subscribes observers that copy loading, list, filter,
 * mode and editing state into views and into this activity's fields. The add button and the back
 * key both only write the view model's isEditing flag, and the observer on that flag is what hides
 * or shows the button. The filter menu opens a FilterDialog whose apply and clear callbacks feed
 * back into the view model.
 */
package com.renlavan.batchmanager.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.models.Expense
import com.renlavan.batchmanager.data.models.Filter
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import com.renlavan.batchmanager.ui.components.FilterDialog
import com.renlavan.batchmanager.utils.Currency
import com.renlavan.batchmanager.utils.KeyBoard
import com.renlavan.batchmanager.utils.licence.LicenseUtils
import com.renlavan.batchmanager.viewmodels.ExpensesViewModel
import com.renlavan.batchmanager.viewmodels.ViewModelFactory

class ExpensesActivity : BaseActivity() {

    private lateinit var viewModel: ExpensesViewModel
    private var mBatchId: String? = null
    private var mBatchName: String? = null

    /**
     * Local copy of the view model's isEditing, kept so onBackPressed can decide at once without
     * reading LiveData.
     */
    private var isEditing = false
    /**
     * Last filter delivered by the view model; its toString() seeds the FilterDialog so the dialog
     * opens on the current filter.
     */
    private var filter = Filter()
    /**
     * Either "all" or "filter", set by the mode observer; it picks which list observer controls
     * the empty-state message and whether the total is visible.
     */
    private var mode = "all" //all || filter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_expenses_list)

        val factory = ViewModelFactory.ExpensesViewModelFactory(
            RepositoryUtils.getExpensesLiveRepo(this),
            RepositoryUtils.getBatchRepo(this)
        )
        viewModel = ViewModelProvider(this, factory).get(ExpensesViewModel::class.java)
        // Set here and again after a filter is cleared, so the view model's lists are tied to the
        // farm id held in preferences.
        viewModel.setFarmId(PreferenceUtils.farmId)

        mBatchId = intent.getStringExtra(BATCH_ID_EXTRA)
        mBatchName = intent.getStringExtra(BATCH_NAME_EXTRA)

        initToolBar()
        initViewModel()

        // An expired licence hides the add button; onDoneEditing repeats this check, so leaving
        // edit mode does not bring the button back.
        if(LicenseUtils.isLicenceExpired()){
            findViewById<FloatingActionButton>(R.id.expenses_add_fab)
                .visibility = View.GONE
            LicenseUtils.showLicenceDialog(this)
        }

        findViewById<FloatingActionButton>(R.id.expenses_add_fab)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Only the flag changes here; the isEditing observer receives it on the main
                    // thread and hides the button.
                    viewModel.isEditing
                        .postValue(true)
                }

            })
    }


    private fun initViewModel() {
        viewModel.isLoading
            .observe(this, object : Observer<Boolean?> {
                override fun onChanged(isLoading: Boolean?) {
                    showProgress(isLoading!!)
                }
            })

        viewModel.filteredExpenses
            .observe(this, object : Observer<List<Expense>?> {
                override fun onChanged(list: List<Expense>?) {
                    // In filter mode the filtered list decides the empty message; the total below
                    // is refreshed in either mode but only visible in filter mode.
                    if(mode == "filter"){
                        showEmpty(list.isNullOrEmpty())
                    }

                    // Example: amounts 12.5 and 7.5 give 20.0, shown as the preference currency, a
                    // space, then Currency.format of 20.0.
                    findViewById<TextView>(R.id.expense_textView_total).text = PreferenceUtils.currency + " " + Currency.format(getTotalExpenses(list!!))
                }
            })

        viewModel.expenses
            .observe(this, object : Observer<List<Expense>?> {
                override fun onChanged(list: List<Expense>?) {
                    if(mode == "all"){
                        showEmpty(list.isNullOrEmpty())
                    }
                }
            })

        viewModel.isEditing
            .observe(this, object : Observer<Boolean?> {
                override fun onChanged(editing: Boolean?) {
                    // Stored before the handlers run, so onBackPressed sees the same state the
                    // button reflects.
                    isEditing = editing!!
                    if(!editing) onDoneEditing() else onStartEditing()
                }
            })

        viewModel.filter.observe(this, object : Observer<Filter?> {
            override fun onChanged(filter: Filter?) {
                // Qualified so the field is assigned rather than the shadowing parameter.
                this@ExpensesActivity.filter = filter!!
                this@ExpensesActivity.findViewById<TextView>(R.id.expense_filter_name).text = filter.name.toString()
            }
        })

        viewModel.mode
            .observe(this, object : Observer<String?> {
                override fun onChanged(newMode: String?) {
                    mode = newMode!!
                    // INVISIBLE rather than GONE keeps the total's space in the layout when it is
                    // hidden.
                    this@ExpensesActivity.findViewById<TextView>(R.id.expense_textView_total).visibility =
                        if (mode == "filter") View.VISIBLE else View.INVISIBLE
                }
            })
    }

    /**
     * Plain sum of amounts; an empty list gives 0.
     */
    private fun getTotalExpenses(expenses: List<Expense>): Float {
        var total = 0f
        for (expense in expenses) {
            total += expense.amount
        }

        return total
    }

    private fun initToolBar() {
        findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.title_expenses)
        // Registers the toolbar as the action bar, which makes supportActionBar below non-null and
        // routes the up arrow to android.R.id.home.
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * While editing, the first back press only leaves edit mode; a second press closes the screen.
     */
    override fun onBackPressed() {
        if (isEditing) {
            viewModel.isEditing.postValue(false)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_filter, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Up finishes this activity instead of navigating to a parent screen.
                finish()
                return true
            }
            R.id.action_filter -> {
                showFilter()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun showFilter() {
        val filterFragment = FilterDialog.newInstance(
            getString(R.string.filter_expenses), filter.toString())

        // The chosen filter goes straight to the view model; the filter field here is updated
        // later by the filter observer.
        filterFragment.setOnApply { filter ->
            viewModel.applyFilter(filter)
        }

        filterFragment.onClearFilter {
            // Clearing the filter is followed by setting the farm id again, so the unfiltered list
            // stays scoped to the current farm.
            viewModel.clearFilter()
            viewModel.setFarmId(PreferenceUtils.farmId)
        }

        filterFragment.show(supportFragmentManager, "filter_expenses")
    }

    /**
     * true shows the shared message view filled with the expense-specific title, image and
     * description; false hides it.
     */
    fun showEmpty(isVisible: Boolean){
        if(isVisible){
            findViewById<LinearLayout>(R.id.message_view).visibility = View.VISIBLE
            findViewById<TextView>(R.id.message_title).text = getString(R.string.no_expenses_found)
            findViewById<ImageView>(R.id.message_image).setImageResource(R.drawable.no_expenses)
            findViewById<TextView>(R.id.message_description).text = getString(R.string.add_expenses_message)
        }else{
            findViewById<LinearLayout>(R.id.message_view).visibility = View.GONE
        }
    }

    fun showProgress(isLoading: Boolean){
        findViewById<ProgressBar>(R.id.expenses_progress).visibility = if (isLoading) View.VISIBLE else View.GONE
    }


    /**
     * Only the roles "Admin" and "Worker" show the add button; any other string hides it.
     */
    fun applyPermissions(role: String) {
        val fab = findViewById<FloatingActionButton>(R.id.expenses_add_fab)
        when (role) {
            "Admin", "Worker" -> fab.visibility = View.VISIBLE
            else -> fab.visibility = View.GONE
        }
    }

    fun onDoneEditing() {
        KeyBoard.hideSoftKeyboard(this)
        // The button returns after editing only while the licence is still valid.
        if (!LicenseUtils.isLicenceExpired()) {
            findViewById<FloatingActionButton>(R.id.expenses_add_fab).show()
        }
    }

    fun onStartEditing() {
        findViewById<FloatingActionButton>(R.id.expenses_add_fab).hide()
    }


    companion object {
        private const val BATCH_ID_EXTRA = "batch_id"
        private const val BATCH_NAME_EXTRA = "batch_name"

        /**
         * Puts the batch id and name under the same extra keys that onCreate reads back.
         */
        fun start(context: Context, batchId: String, batchName: String, mode: String = "all"){
            val intent = Intent(context, ExpensesActivity::class.java)
            intent.putExtra(BATCH_ID_EXTRA, batchId)
            intent.putExtra(BATCH_NAME_EXTRA, batchName)
            context.startActivity(intent)
        }
    }

}
