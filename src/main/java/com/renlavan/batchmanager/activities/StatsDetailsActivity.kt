/*
 * Hosts the statistics details screen for one batch: a details fragment for the chosen type, and
 * zero, one or two chart fragments. The batch id and type come from the intent that start builds,
 * with fallbacks when either is missing. A BatchViewModel scoped to this activity receives the
 * batch id on every onCreate. Fragments are added only on first creation, because the fragment
 * manager restores them afterwards.
 */
package com.renlavan.batchmanager.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import com.renlavan.batchmanager.fragments.stats.DeathsChart
import com.renlavan.batchmanager.fragments.stats.EggsChart
import com.renlavan.batchmanager.fragments.stats.EggsFeedsChart
import com.renlavan.batchmanager.fragments.stats.FeedsChart
import com.renlavan.batchmanager.fragments.stats.StatsDetailsFragment
import com.renlavan.batchmanager.fragments.stats.WaterChart
import com.renlavan.batchmanager.fragments.stats.WaterFeedsChart
import com.renlavan.batchmanager.fragments.stats.WeightChart
import com.renlavan.batchmanager.fragments.stats.WeightFeedsChart
import com.renlavan.batchmanager.viewmodels.BatchViewModel
import com.renlavan.batchmanager.viewmodels.ViewModelFactory
import kotlinx.android.synthetic.main.activity_stats_details.*

class StatsDetailsActivity : AppCompatActivity() {

    private lateinit var mBatchId: String
    private lateinit var type: String
    private lateinit var viewModel: BatchViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stats_details)

        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = "Details"
        }

        // Missing extras fall back to batch "0" and type "performance". "performance" matches no
        // chart case below, so only the details fragment is shown.
        mBatchId = intent.getStringExtra("batch_id") ?: "0"
        type = intent.getStringExtra("type") ?: "performance"

        val factory = ViewModelFactory.BatchViewModelFactory(
            RepositoryUtils.getStatisticsDataSource(this)
        )
        viewModel = ViewModelProvider(this, factory).get(BatchViewModel::class.java)
        // Set before the early return, so the batch id is applied again after recreation as well.
        viewModel.setBatchId(mBatchId)
        // After recreation (e.g. rotation) the fragment manager has restored the fragments below.
        if (savedInstanceState != null) return

        // commitNow adds fragments synchronously. The details fragment therefore exists before any
        // chart, and charts are stacked in the chart frame in call order, e.g. EggsChart before
        // EggsFeedsChart.
        supportFragmentManager.beginTransaction()
            .add(R.id.stats_details_frame, StatsDetailsFragment.newInstance(type))
            .commitNow()

        // Types without a case here, such as "performance", get no chart fragment. Eggs, water and weight
        // also get their chart against feeds, whose full-screen button opens it full screen.
        when (type) {
            "eggs" -> { showFragment(EggsChart.newInstance()); showFragment(EggsFeedsChart.newInstance()) }
            "deaths" -> showFragment(DeathsChart.newInstance())
            "feeds" -> showFragment(FeedsChart.newInstance())
            "water" -> { showFragment(WaterChart.newInstance()); showFragment(WaterFeedsChart.newInstance()) }
            "weight" -> { showFragment(WeightChart.newInstance()); showFragment(WeightFeedsChart.newInstance()) }
        }
    }

    private fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().add(R.id.stats_chart_frame, fragment)
            .commitNow()
    }

    // Up navigation finishes the activity and reports the item as handled. Other items go to the
    // default handling.
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            finish()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * The extra keys must match those onCreate reads, and type chooses which charts are shown.
         */
        fun start(context: Context, batchId: String, type: String) {
            val intent = Intent(context, StatsDetailsActivity::class.java)
            intent.putExtra("batch_id", batchId)
            intent.putExtra("type", type)
            context.startActivity(intent)
        }
    }
}
