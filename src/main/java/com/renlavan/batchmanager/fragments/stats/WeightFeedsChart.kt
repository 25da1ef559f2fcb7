/*
 * Shows feed intake and body weight together, with feeds on the left axis and weight on the right.
 * Four observers cover daily and weekly feeds and weight. Each one accepts data only when its
 * period matches isWeek() and stores it in a field. It then redraws from both cached maps, feeds
 * first. onCreate sets the title, the chart type and the right axis before the view is built.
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
 * Use the [WeightFeedsChart.newInstance] factory method to
 * create an instance of this fragment.
 */
class WeightFeedsChart : BaseChartFragment() {
    /**
     * Hold the most recent accepted map for each series; an unset series is drawn from an empty
     * map.
     */
    private var weight: Map<Int, Float> = mapOf()
    private var feeds: Map<Int, Float> = mapOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        chartTitle = getString(R.string.body_weight_feeds)
        // Needed because weight is bound to the right axis in getWeightEntryObject.
        enableRightAxis = true
        chartType = "feeds-weight"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set this for daily view
        viewModel.dailyFeeds.observe(viewLifecycleOwner, Observer {data ->
            data?.also {
                if(!isWeek()){ // Requesting daily view
                    feeds = it
                    // Feeds come before weight in the array, unlike WaterFeedsChart, where the
                    // second series sits on the right axis.
                    updateChartData(arrayOf(getFeedsEntryObject(feeds), getWeightEntryObject(weight)))
                }
            }
        })
        viewModel.dailyWeight.observe(viewLifecycleOwner, Observer { data ->
            data?.also {
                if(!isWeek()) { // Requesting daily view
                    weight = it
                    updateChartData(arrayOf(getFeedsEntryObject(feeds), getWeightEntryObject(weight)))
                }
            }
        })
        // Weekly updates are applied only while isWeek() is true. Each one still redraws both
        // series, using whatever weight map is cached.
        viewModel.weeklyFeeds.observe(viewLifecycleOwner, Observer { data ->
            data?.also {
                if(isWeek()) { // Requesting weekly view
                    feeds = it
                    updateChartData(arrayOf(getFeedsEntryObject(feeds), getWeightEntryObject(weight)))
                }
            }
        })
        viewModel.weeklyWeight.observe(viewLifecycleOwner, Observer { data ->
            data?.also {
                if(isWeek()) { // Requesting weekly view
                    weight = it
                    updateChartData(arrayOf(getFeedsEntryObject(feeds), getWeightEntryObject(weight)))
                }
            }
        })
    }

    /**
     * Weight on the right axis gets a scale separate from feeds. context!! requires the fragment
     * to be attached.
     */
    private fun getWeightEntryObject(data: Map<Int, Float>): EntryObject {
        return EntryObject(
            data = data,
            chartLabel = getString(R.string.body_weight),
            valueFormatter = getString(R.string.body_weight_gm),
            chartColor = ContextCompat.getColor(context!!, R.color.colorGreenDark),
            axisDependency = YAxis.AxisDependency.RIGHT
        )
    }

    /**
     * Feeds are set on the left axis here, whereas WaterFeedsChart puts the same series on the
     * right.
     */
    private fun getFeedsEntryObject(data: Map<Int, Float>): EntryObject {
        return EntryObject(
            data = data,
            chartLabel = getString(R.string.feeds_intake),
            valueFormatter = getString(R.string.feeds_gm_bird),
            chartColor = ContextCompat.getColor(context!!, R.color.colorYellowDark),
            axisDependency = YAxis.AxisDependency.LEFT
        )
    }

    companion object {

        @JvmStatic fun newInstance() =
            WeightFeedsChart()

    }
}
