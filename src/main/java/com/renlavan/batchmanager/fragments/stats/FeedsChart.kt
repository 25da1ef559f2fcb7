/*
 * Draws feed intake together with a dotted target series. The feed and target maps are cached, and
 * each accepted emission redraws both through updateChartData. isWeek decides whether the daily or
 * the weekly feeds are taken.
 */
package com.renlavan.batchmanager.fragments.stats

import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat

import com.github.mikephil.charting.components.YAxis
import com.renlavan.batchmanager.R

class FeedsChart : BaseChartFragment() {
    private var feeds: Map<Int, Float> = emptyMap()
    /**
     * Only the daily target feed writes this map, and no weekly target feed is observed. In week
     * mode the chart therefore pairs weekly feeds with the last daily target cached, or with an
     * empty map.
     */
    private var target: Map<Int, Float> = emptyMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        chartTitle = getString(R.string.feeds_intake)
        chartType = "feeds"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.dailyFeeds.observe(viewLifecycleOwner) { dataSet ->
            dataSet?.let {
                if (!isWeek) {
                    feeds = it
                    updateChartData(getFeedsData(feeds), getTargetData(target))
                }
            }
        }
        viewModel.dailyFeedsTarget.observe(viewLifecycleOwner) { dataSet ->
            dataSet?.let {
                if (!isWeek) {
                    target = it
                    updateChartData(getFeedsData(feeds), getTargetData(target))
                }
            }
        }


        viewModel.weeklyFeeds.observe(viewLifecycleOwner) { dataSet ->
            dataSet?.let {
                if (isWeek) {
                    feeds = it
                    updateChartData(getFeedsData(feeds), getTargetData(target))
                }
            }
        }
    }

    /**
     * No axisDependency is passed, so this series takes EntryObject's default.
     */
    private fun getFeedsData(data: Map<Int, Float>): EntryObject {
        return EntryObject(
            data = data,
            label = getString(R.string.feeds),
            description = getString(R.string.feeds_gm_bird),
            color = ContextCompat.getColor(context!!, R.color.colorYellowDark)
        )
    }

    /**
     * The label is a string literal, not a resource, so it is not localised with the other labels,
     * and the description is left empty.
     */
    private fun getTargetData(data: Map<Int, Float>): EntryObject {
        return EntryObject(
            data = data,
            label = "Target (gm/bird)",
            description = "",
            color = ContextCompat.getColor(context!!, R.color.colorStandard),
            axisDependency = YAxis.AxisDependency.LEFT,
            isDotted = true
        )
    }

    companion object {
        @JvmStatic
        fun newInstance(): FeedsChart {
            return FeedsChart()
        }
    }
}
