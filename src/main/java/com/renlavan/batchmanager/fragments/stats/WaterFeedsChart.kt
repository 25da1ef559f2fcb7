/*
 * Draws water intake and feed intake as two series on one chart, fed by four view-model streams:
 * daily and weekly water and feeds. Each observer keeps its latest map in a field, then rebuilds
 * both series from the two cached maps and hands them to updateChartData, water first. An update
 * is kept only when its period matches isWeek(), so daily data is dropped in weekly mode and
 * weekly data in daily mode. Feeds are plotted against the right axis, which onCreate enables.
 */
package com.renlavan.batchmanager.fragments.stats

import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import com.github.mikephil.charting.components.YAxis
import com.renlavan.batchmanager.R

/**
 * A simple [Fragment] subclass.
 * Use the [WaterFeedsChart.newInstance] factory method to
 * create an instance of this fragment.
 */
class WaterFeedsChart : BaseChartFragment() {
    /**
     * Latest maps for each series; until a stream emits, its series is built from an empty map, so
     * the first redraw may show only one line.
     */
    private var water: Map<Int, Float> = mapOf()
    private var feeds: Map<Int, Float> = mapOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These settings are made in onCreate so they are in place before onViewCreated runs in
        // the base class.
        chartTitle = getString(R.string.water_feeds_intake)
        enableRightAxis = true
        chartType = "feeds-water"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set this for daily view
        viewModel.dailyFeeds.observe(viewLifecycleOwner, Observer {data ->
            data?.also {
                // A null emission is skipped by data?.also, and a daily emission while isWeek() is
                // true leaves feeds unchanged and does not redraw.
                if(!isWeek()){ // Requesting daily view
                    feeds = it
                    // Both series are rebuilt each time. For example, if daily feeds arrive before
                    // any water, the array holds a water series built from an empty map and the
                    // new feeds series.
                    updateChartData(arrayOf(getWaterEntryObject(water), getFeedsEntryObject(feeds)))
                }
            }
        })
        viewModel.dailyWater.observe(viewLifecycleOwner, Observer { data ->
            data?.also {
                if(!isWeek()) { // Requesting daily view
                    water = it
                    updateChartData(arrayOf(getWaterEntryObject(water), getFeedsEntryObject(feeds)))
                }
            }
        })
        viewModel.weeklyFeeds.observe(viewLifecycleOwner, Observer { data ->
            data?.also {
                if(isWeek()) { // Requesting weekly view
                    feeds = it
                    updateChartData(arrayOf(getWaterEntryObject(water), getFeedsEntryObject(feeds)))
                }
            }
        })
        viewModel.weeklyWater.observe(viewLifecycleOwner, Observer { data ->
            data?.also {
                if(isWeek()) { // Requesting weekly view
                    water = it
                    updateChartData(arrayOf(getWaterEntryObject(water), getFeedsEntryObject(feeds)))
                }
            }
        })
    }


    /**
     * context!! throws if the fragment is not attached, so this must only run while it is attached
     * to a context, as it does inside the view-lifecycle observers.
     */
    private fun getWaterEntryObject(data: Map<Int, Float>): EntryObject {
        return EntryObject(
            data = data,
            chartLabel = getString(R.string.water_intake),
            valueFormatter = getString(R.string.water_ml_bird),
            chartColor = ContextCompat.getColor(context!!, R.color.colorBlueDark)
        )
    }

    /**
     * The right axis keeps feeds in grams on their own scale, separate from the water series in
     * millilitres.
     */
    private fun getFeedsEntryObject(data: Map<Int, Float>): EntryObject {
        return EntryObject(
            data = data,
            chartLabel = getString(R.string.feeds_intake),
            valueFormatter = getString(R.string.feeds_gm_bird),
            chartColor = ContextCompat.getColor(context!!, R.color.colorYellowDark),
            axisDependency = YAxis.AxisDependency.RIGHT
        )
    }

    companion object {

        @JvmStatic fun newInstance() =
            WaterFeedsChart()

    }
}
