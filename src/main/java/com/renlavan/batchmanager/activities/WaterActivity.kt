/*
 * Shows a batch's water consumption. It builds a WaterViewModel over the water and batch
 * repositories and a BatchViewModel over the statistics data source, then seeds both with the
 * batch identity from the launch intent. Observers on their LiveData drive the add and return
 * buttons and the total label. Form state and user role come from the view model, and back closes
 * an open form before leaving. The companion's start method packs the extras that onCreate reads.
 */
package com.renlavan.batchmanager.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import com.renlavan.batchmanager.utils.DateUtils
import com.renlavan.batchmanager.viewmodels.BatchViewModel
import com.renlavan.batchmanager.viewmodels.ViewModelFactory
import com.renlavan.batchmanager.viewmodels.WaterViewModel
import kotlinx.android.synthetic.main.water_activity.*
import java.util.UUID

class WaterActivity : AppCompatActivity() {
    private lateinit var dateOfBirth: String
    private var closeDate: String?= null
    private lateinit var viewModel: WaterViewModel
    private lateinit var batchViewModel: BatchViewModel
    /**
     * Copy of the view model's form state, kept so that onBackPressed can decide at once whether
     * to close the form or leave.
     */
    private var isFormOpen = false
    private lateinit var batchId: String
    private lateinit var batchName: String
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val repository = RepositoryUtils.getWaterRepository(this)
        val batchRepository = RepositoryUtils.getBatchRepo(this)
        val waterViewModelFactory = ViewModelFactory.WaterViewModelFactory(repository, batchRepository)
        viewModel = ViewModelProvider(this, waterViewModelFactory).get(WaterViewModel::class.java)
        val statisticsDataSource = RepositoryUtils.getStatisticsDataSource(this)
        val batchViewModelFactory = ViewModelFactory.BatchViewModelFactory(statisticsDataSource)
        batchViewModel = ViewModelProvider(this, batchViewModelFactory).get(BatchViewModel::class.java)
        setContentView(R.layout.water_activity)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        batchName = intent.getStringExtra(BATCH_NAME_EXTRA)!!
        batchId = intent.getStringExtra(BATCH_ID_EXTRA)!!
        dateOfBirth = intent.getStringExtra(DOB_EXTRA)!!
        // Only the close date may be absent; the name, id and birth date are read with !! and
        // throw if missing.
        closeDate = intent.getStringExtra(CLOSE_DATE_EXTRA)

        supportActionBar?.title = batchName
        // Seeds both view models with the batch identity before any observer is attached below.
        viewModel.setBatchId(batchId)
        viewModel.setDateOfBirth(dateOfBirth)
        batchViewModel.setBatchId(batchId)

        viewModel.isFormOpen.observe(this, Observer {
            isFormOpen = it
            // The button hides while the form is open; when the form closes it shows unless the
            // role is Guest, so a role not yet loaded (null) still shows it.
            if (it) add_water_fab.hide() else if (viewModel.userRole.value != "Guest") add_water_fab.show()
        })

        viewModel.userRole.observe(this, Observer<String>{
            // The form observer and the return button show the add button again only when this
            // role is not Guest; the Guest role removes it from the layout.
            add_water_fab.visibility = if (it == "Guest") View.GONE else View.VISIBLE
        })

        // Only non-null totals update the label, so the previous text stays on null. For example,
        // 12.34 becomes "Total: 12.3 Ltr", and the decimal separator follows the default locale.
        batchViewModel.totalWater.observe(this, Observer<Float?>{
            it?.let {
                val consumption = String.format("Total: %.1f Ltr", it)
                record_summary.text = consumption
            }
        })

        recordType.text = getString(R.string.water_consumption)

        add_water_fab.setOnClickListener {
            // Sends today's date to the view model as the date for a new entry.
            viewModel.setDate(DateUtils.today())
        }

        // The return button hides itself and restores the add button with the same Guest check as
        // the form observer.
        water_return_fab.setOnClickListener {
            // A fresh unique value so observers always see a new event
            viewModel.gotTo.postValue(UUID.randomUUID().toString())
            // After returning, the return button hides and the add button shows again, except to a
            // Guest.
            water_return_fab.visibility = View.INVISIBLE
            add_water_fab.visibility = if (viewModel.userRole.value == "Guest") View.GONE else View.VISIBLE
            // Expands the app bar again after returning.
            app_bar.setExpanded(true)
        }

        button_chart_details.setOnClickListener {
            StatsDetailsActivity.start(this, batchId, "water")
        }
    }

    override fun onBackPressed() {
        // While a form is open, back only closes it, so leaving the screen then takes a second
        // press.
        if(isFormOpen) viewModel.closeForm()
        else super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if(item?.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    companion object {
        const val BATCH_ID_EXTRA = "batch_id"
        const val BATCH_NAME_EXTRA = "batch_name"
        const val DOB_EXTRA = "date_of_birth"
        const val BATCH_COUNT_EXTRA = "batch_count"
        const val CLOSE_DATE_EXTRA = "close_date"
        /**
         * closeDate may be null and is put as a null extra, which onCreate reads back as null.
         * batchCount is stored under BATCH_COUNT_EXTRA.
         */
        fun start(context: Context, batchId: String, batchName: String,
                  dateOfBirth: String, batchCount: Int, closeDate: String?){
            val intent = Intent(context, WaterActivity::class.java)
            intent.putExtra(BATCH_ID_EXTRA, batchId)
            intent.putExtra(BATCH_NAME_EXTRA, batchName)
            intent.putExtra(DOB_EXTRA, dateOfBirth)
            intent.putExtra(BATCH_COUNT_EXTRA, batchCount)
            intent.putExtra(CLOSE_DATE_EXTRA, closeDate)
            context.startActivity(intent)
        }
    }
}
