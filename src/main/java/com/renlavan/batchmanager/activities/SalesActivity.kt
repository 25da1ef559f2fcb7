/*
 * Shows the sales list screen for the current farm, driven by a SalesViewModel built from the
 * sales live repository. onCreate wires the view model's LiveData to the views. A mode of "all" or
 * "filter" decides two things: whether the empty message follows the full sales list or the
 * filtered one, and whether the total is visible. Editing state lives in the view model. edit and
 * the back button post changes to it, and the isEditing observer copies the value back and toggles
 * the add button. A filter dialog opened from the options menu feeds applyFilter and clearFilter.
 */
package com.renlavan.batchmanager.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.lifecycle.ViewModelProvider

import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.models.Filter
import com.renlavan.batchmanager.data.models.Sale
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import com.renlavan.batchmanager.ui.components.FilterDialog
import com.renlavan.batchmanager.utils.Currency
import com.renlavan.batchmanager.utils.KeyBoard
import com.renlavan.batchmanager.utils.UserRoles
import com.renlavan.batchmanager.utils.licence.LicenseUtils
import com.renlavan.batchmanager.viewmodels.SalesViewModel
import com.renlavan.batchmanager.viewmodels.ViewModelFactory
import kotlinx.android.synthetic.main.activity_sales_list.*

class SalesActivity : BaseActivity() {

    private lateinit var viewModel: SalesViewModel
    private var filter = Filter()
    // Mirrors the view model's mode. It starts as "all" so that list observers firing before a
    // mode arrives treat the list as unfiltered.
    private var mode: String = "all"

    private var mBatchId: String? = null
    private var mBatchName: String? = null

    // Local copy of the view model's editing flag, written only by the isEditing observer. Because
    // changes are posted, it lags a posted value until that observer runs.
    private var isEditing: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sales_list)

        val factory = ViewModelFactory.SalesViewModelFactory(
            RepositoryUtils.getSalesLiveRepo(this)
        )

        viewModel = ViewModelProvider(this, factory).get(SalesViewModel::class.java)
        viewModel.setFarmId(PreferenceUtils.farmId)

        mBatchId = intent.getStringExtra(BATCH_ID_EXTRA)
        mBatchName = intent.getStringExtra(BATCH_NAME_EXTRA)

        initToolBar()

        if (LicenseUtils.isLicenceExpired()) {

            // The add button stays hidden while the licence is expired. onDoneEditing checks the
            // licence again, so finishing an edit does not bring the button back.
            sales_add_fab!!.visibility = View.GONE
            LicenseUtils.showLicenceDialog(this)

        }

        sales_add_fab.setOnClickListener {
            edit()
        }

        viewModel.isEditing.observe(this, {
            this.isEditing = it
            if (!it) onDoneEditing() else onStartEditing()
        })

        // The total is computed for every non-null filtered list, but its text view is visible
        // only in filter mode. For example, sales of 120.5 and 30 give 150.5 before formatting.
        viewModel.filteredSales.observe(this, {

            if (mode == "filter") showEmpty(it.isNullOrEmpty())

            if (it != null) showTotal(Currency.format(getSalesTotal(it)))
        })

        viewModel.isLoading.observe(this, {

            showProgress(it)

        })

        viewModel.filter.observe(this, {

            this.filter = it
            sales_filter_name.text = it.name.toString()

        })

        viewModel.mode.observe(this, {

            this.mode = it
            sales_textView_total.visibility =
                if (it == "filter") View.VISIBLE else View.INVISIBLE

        })

        // In "all" mode the empty message follows the full list. In "filter" mode only the
        // filtered-sales observer above sets it.
        viewModel.sales.observe(this, {

            if (mode == "all") {
                showEmpty(it.isNullOrEmpty())
            }
        })
    }

    private fun initToolBar() {

        toolbar!!.title = "Sales"
        setSupportActionBar(toolbar)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    // While editing, back only ends editing. A second press closes the activity once the observer
    // has cleared the flag.
    override fun onBackPressed() {
        if (isEditing) {
            viewModel.isEditing.postValue(false)
        } else super.onBackPressed()
    }

    internal fun edit() {
        // Ignores repeat taps while already editing, so true is not posted again.
        if (isEditing) return
        viewModel.isEditing.postValue(true)
    }

    fun showTotal(total: String) {
        // Prefixes the stored currency and a space, e.g. currency "USD" and total "150.50" show as
        // "USD 150.50".
        sales_textView_total!!.text = PreferenceUtils.currency + " " + total
    }

    fun showEmpty(isVisible: Boolean) {

        if (isVisible) {

            message_view!!.visibility = View.VISIBLE
            message_title!!.text = getString(R.string.no_sales_fount)
            message_image!!.setImageResource(R.drawable.no_sales)
            message_description!!.text = getString(R.string.add_sales_message)

        } else {

            message_view!!.visibility = View.GONE
        }
    }

    fun showProgress(isLoading: Boolean) {
        sales_progress!!.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    fun applyPermissions(role: String) {

        sales_add_fab!!.visibility =
            if (UserRoles.canCreate(role)) View.VISIBLE else View.GONE
    }

    fun onDoneEditing() {
        KeyBoard.hideSoftKeyboard(this)

        if (!LicenseUtils.isLicenceExpired()) {
            sales_add_fab!!.show()
        }
    }

    fun onStartEditing() {
        sales_add_fab!!.hide()
    }

    private fun showFilter() {

        val title = getString(R.string.filter_sales)
        val filterDialog = FilterDialog.newInstance(title, filter.toString())

        filterDialog.setOnApply {
            viewModel.applyFilter(it)
        }

        filterDialog.onClearFilter {
            viewModel.clearFilter()
            viewModel.setFarmId(PreferenceUtils.farmId)
        }

        filterDialog.show(supportFragmentManager, "filter_sales")

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_filter, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == android.R.id.home) {
            finish()
        } else if (item.itemId == R.id.action_filter) {
            showFilter()
        }

        // The superclass result is returned even after home or filter has been handled here.
        return super.onOptionsItemSelected(item)
    }

    // Sums totalAmount as a Float. An empty list gives 0.
    private fun getSalesTotal(sales: List<Sale>): Float {
        var total = 0f
        for (sale in sales) {
            total += sale.totalAmount
        }
        return total
    }

    companion object {
        private const val BATCH_ID_EXTRA = "batch_id"
        private const val BATCH_NAME_EXTRA = "batch_name"

        fun start(
            context: Context,
            batchId: String,
            batchName: String,
            mode: String = "all"
        ) {
            val intent = Intent(context, SalesActivity::class.java)
            intent.putExtra(BATCH_ID_EXTRA, batchId)
            intent.putExtra(BATCH_NAME_EXTRA, batchName)
            context.startActivity(intent)
        }
    }
}
