/*
 * Shows one statistics chart full screen for a single batch. onCreate reads the batch id and chart
 * type from the intent, falling back to "0" and "performance", builds a BatchViewModel through a
 * factory backed by the statistics data source, and gives it the batch id. On first creation it
 * adds the chart fragment matching the type into charts_frame; a type outside the listed ones,
 * including the "performance" fallback, adds nothing. start() builds the intent with the same two
 * keys.
 */
package com.renlavan.batchmanager.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import com.renlavan.batchmanager.fragments.stats.DeathsChart
import com.renlavan.batchmanager.fragments.stats.EggsChart
import com.renlavan.batchmanager.fragments.stats.EggsFeedsChart
import com.renlavan.batchmanager.fragments.stats.FeedsChart
import com.renlavan.batchmanager.fragments.stats.WaterChart
import com.renlavan.batchmanager.fragments.stats.WaterFeedsChart
import com.renlavan.batchmanager.fragments.stats.WeightChart
import com.renlavan.batchmanager.fragments.stats.WeightFeedsChart
import com.renlavan.batchmanager.viewmodels.BatchViewModel
import com.renlavan.batchmanager.viewmodels.ViewModelFactory

class FullscreenStatsActivity : AppCompatActivity() {

    /**
     * "0" is the fallback when the launching intent carries no batch id.
     */
    private var mBatchId: String = "0"
    private lateinit var viewModel: BatchViewModel
    private lateinit var type: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_fullscreen_stats)

        //toolbar back
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        mBatchId = intent.getStringExtra("batch_id") ?: "0"
        type = intent.getStringExtra("type") ?: "performance"

        val factory = ViewModelFactory
            .BatchViewModelFactory(RepositoryUtils.getStatisticsDataSource(this))
        viewModel = ViewModelProvider(this, factory)[BatchViewModel::class.java]
        // The batch id is set on every creation, including after rotation, and before any chart
        // fragment is added.
        viewModel.setBatchId(mBatchId)
        // After recreation (e.g. rotation) the fragment manager has restored the chart.
        if (savedInstanceState != null) return

        // Each listed type maps to one chart fragment; for example "feeds-water" adds
        // WaterFeedsChart, and an unlisted type leaves the frame empty.
        when(type){
            "weight" -> showFragment(WeightChart.newInstance())
            "deaths" -> showFragment(DeathsChart.newInstance())
            "eggs" -> showFragment(EggsChart.newInstance())
            "feeds" -> showFragment(FeedsChart.newInstance())
            "water" -> showFragment(WaterChart.newInstance())
            "feeds-weight" -> showFragment(WeightFeedsChart.newInstance())
            "feeds-water" -> showFragment(WaterFeedsChart.newInstance())
            "eggs-feeds" -> showFragment(EggsFeedsChart.newInstance())
        }
    }

    /**
     * add plus commitNow attaches the chart synchronously before onCreate returns; because it adds
     * instead of replacing, the savedInstanceState check above is what keeps a second chart from
     * stacking after recreation.
     */
    private fun showFragment(fragment: Fragment){
        supportFragmentManager
            .beginTransaction()
            .add(R.id.charts_frame, fragment)
            .commitNow()
    }

    companion object {
        /**
         * The extra keys here must match the ones onCreate reads, or the defaults are used.
         */
        fun start(context: Context, batchId: String, type: String){
            val intent = Intent(context, FullscreenStatsActivity::class.java)
            intent.putExtra("batch_id", batchId)
            intent.putExtra("type", type)
            context.startActivity(intent)
        }
    }

}
