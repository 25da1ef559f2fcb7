/*
 * Shows the body-weight records of one batch. It builds a WeightViewModel and a BatchViewModel
 * from repositories and hands both the batch id read from the launch extras. The open or closed
 * state of the entry form flows from WeightViewModel.isFormOpen into a local flag. That flag hides
 * the add button and makes Back close the form rather than leave the screen. Button taps either
 * write into the view model or open the statistics screen. The batch's average weight, taken from
 * BatchViewModel, fills the summary line.
 */
package com.renlavan.batchmanager.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.StatisticsDataSource
import com.renlavan.batchmanager.data.repository.WeightRepository
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import com.renlavan.batchmanager.utils.DateUtils
import com.renlavan.batchmanager.viewmodels.BatchViewModel
import com.renlavan.batchmanager.viewmodels.ViewModelFactory
import com.renlavan.batchmanager.viewmodels.WeightViewModel

import java.util.UUID

class WeightActivity: AppCompatActivity() {
    private lateinit var viewModel: WeightViewModel
    private lateinit var batchViewModel: BatchViewModel
    private lateinit var batchId: String
    private lateinit var batchName: String
    private lateinit var dateOfBirth: String
    /**
     * Copy of the latest isFormOpen value, kept so onBackPressed can read it synchronously.
     */
    private var isFormOpen = false

    companion object {
        const val BATCH_COUNT_EXTRA = "batch_count"
        const val BATCH_ID_EXTRA = "batch_id"
        const val BATCH_NAME_EXTRA = "batch_name"
        const val CLOSE_DATE_EXTRA = "close_date"
        const val BATCH_TYPE = "batch_type"
        const val DOB_EXTRA = "date_of_birth"
        /**
         * Puts every argument into the extras under the keys above; closeDate may be null.
         */
        fun start(
            context: Context, batchId: String, batchName: String,
            dateOfBirth: String, batchCount: Int, closeDate: String?, batchType: String
        ) {
            val intent = Intent(context, WeightActivity::class.java).apply {
                putExtra(BATCH_ID_EXTRA, batchId)
                putExtra(BATCH_NAME_EXTRA, batchName)
                putExtra(DOB_EXTRA, dateOfBirth)
                putExtra(BATCH_COUNT_EXTRA, batchCount)
                putExtra(CLOSE_DATE_EXTRA, closeDate)
                putExtra(BATCH_TYPE, batchType)
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val weightRepository: WeightRepository = RepositoryUtils.getWeightRepository(this)
        val batchRepository = RepositoryUtils.getBatchRepo(this)
        val viewModelFactory = ViewModelFactory.WeightViewModelFactory(weightRepository, batchRepository)
        // ViewModelProvider scopes both view models to this activity, so they outlive
        // configuration changes and keep their state.
        viewModel = ViewModelProvider(this, viewModelFactory)
            .get(WeightViewModel::class.java)
        val batchStatisticsRepository: StatisticsDataSource = RepositoryUtils.getStatisticsDataSource(this)
        val factory = ViewModelFactory.BatchViewModelFactory(batchStatisticsRepository)
        batchViewModel = ViewModelProvider(this, factory).get(BatchViewModel::class.java)

        setContentView(R.layout.activity_weight)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        setSupportActionBar(toolbar)

        // If an extra is missing, the name and birth date fall back to empty strings and the id
        // falls back to "0".
        batchName =  intent.getStringExtra(BATCH_NAME_EXTRA) ?: ""
        batchId = intent.getStringExtra(BATCH_ID_EXTRA) ?: "0"
        dateOfBirth = intent.getStringExtra(DOB_EXTRA) ?: ""

        // The view models get the batch id and birth date before the observers below are attached.
        viewModel.setBatchId(batchId)
        batchViewModel.setBatchId(batchId)
        viewModel.setDateOfBirth(dateOfBirth)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title= batchName
        }

        // Hides the add button while the form is open and shows it again when the form closes,
        // while also updating the local flag.
        viewModel.isFormOpen.observe(this, Observer { isOpen ->
            isFormOpen = isOpen
            if (isOpen) {
                findViewById<FloatingActionButton>(R.id.add_weight_fab).hide()
            } else {
                findViewById<FloatingActionButton>(R.id.add_weight_fab).show()
            }
        })

        findViewById<TextView>(R.id.recordType)
            .apply { text = getString(R.string.body_weight) }
        findViewById<FloatingActionButton>(R.id.add_weight_fab)
            .setOnClickListener { viewModel.setDate(DateUtils.today()) }
        findViewById<FloatingActionButton>(R.id.weight_return_fab)
            .setOnClickListener {
                // Posts a new random string on each tap, so the value always differs from the
                // previous one. It then swaps the return and add buttons and expands the app bar.
                viewModel.goTo.postValue(UUID.randomUUID().toString())
                findViewById<FloatingActionButton>(R.id.weight_return_fab).visibility = View.INVISIBLE
                findViewById<FloatingActionButton>(R.id.add_weight_fab).visibility = View.VISIBLE
                findViewById<AppBarLayout>(R.id.app_bar).setExpanded(true)
            }
        findViewById<ImageButton>(R.id.button_chart_details).setOnClickListener {
            // The literal "weight" tells the details screen which statistic to show.
            StatsDetailsActivity.start(
                this,
                batchId,
                "weight"
            )
        }

        batchViewModel.avgWeight.observe(this) { currentWeight ->
            findViewById<TextView>(R.id.record_summary).apply {
                // %.0f rounds to whole grams using the default locale, e.g. 1234.6 shows as "Avg:
                // 1235 gm".
                text = String.format("Avg: %.0f gm", currentWeight)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null) {
            // The toolbar's up arrow finishes the activity, and the item is still passed to the
            // superclass for its return value.
            if (item.itemId == android.R.id.home) {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // While the form is open, Back only closes it, and a second press leaves the screen.
        if (isFormOpen) {
            viewModel.closeForm()
        } else {
            super.onBackPressed()
        }
    }
}
