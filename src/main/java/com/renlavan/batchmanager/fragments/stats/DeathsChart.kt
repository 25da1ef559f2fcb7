/*
 * Shows one deaths series from the shared view model, picking the daily or the weekly feed by
 * isWeek. onCreate fills in the title and chartType for the base fragment. onViewCreated then
 * subscribes to both feeds, and each accepted emission is wrapped in an EntryObject and passed to
 * updateChartData.
 */
package com.renlavan.batchmanager.fragments.stats

import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat

import com.github.mikephil.charting.components.YAxis
import com.renlavan.batchmanager.R

class DeathsChart : BaseChartFragment() {

    /**
     * Title and chartType are set here so they are in place before onViewCreated runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        chartTitle = getString(R.string.deaths)
        chartType = "deaths"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both feeds are observed, but only the one that matches isWeek redraws the chart and the
        // other's emissions are dropped. Observers end with the view's lifecycle.
        viewModel.dailyDeaths.observe(viewLifecycleOwner) { dataSet ->
            dataSet?.let {
                if (!isWeek) updateChartData(getEntryObject(dataSet))
            }
        }
        viewModel.weeklyDeaths.observe(viewLifecycleOwner) { dataSet ->
            dataSet?.let {
                if (isWeek) updateChartData(getEntryObject(dataSet))
            }
        }
    }

    /**
     * context!! throws if the fragment is not attached when an observer calls this.
     */
    private fun getEntryObject(data: Map<Int, Float>): EntryObject {
        return EntryObject(
            data = data,
            label = getString(R.string.deaths),
            description = getString(R.string.deaths_curled_birds),
            color = ContextCompat.getColor(context!!, R.color.colorPurple),
            axisDependency = YAxis.AxisDependency.LEFT
        )
    }

    companion object {
        @JvmStatic
        fun newInstance(): DeathsChart {
            return DeathsChart()
        }
    }
}
