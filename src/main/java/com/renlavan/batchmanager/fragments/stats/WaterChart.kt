/*
 * Plots water intake, daily or weekly, beside a dotted target series, building on
 * BaseChartFragment. onCreate sets the chart title and type. onViewCreated observes both the daily
 * and the weekly LiveData and keeps only the one that matches isWeek(). It stores that series and
 * hands both series to updateChartData.
 */
package com.renlavan.batchmanager.fragments.stats

import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import com.github.mikephil.charting.components.YAxis
import com.renlavan.batchmanager.R

class WaterChart : BaseChartFragment() {


    /**
     * Holds the last series accepted by either observer, keyed by Int.
     */
    private var water = mapOf<Int, Float>()
    /**
     * Nothing in this class reassigns it, so each update passes it as the empty map it starts as.
     */
    private var target = mapOf<Int, Float>()

    companion object {

        @JvmStatic
        fun newInstance(): WaterChart {

            return WaterChart()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        chartTitle = getString(R.string.water_intake)
        chartType = "water"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.dailyWater.observe(viewLifecycleOwner, Observer {

            // Both observers stay active, and this check drops updates for the mode not shown.
            if (it != null && !isWeek()) {
                water = it


                updateChartData(getWaterData(water), getTargetData(target))
            }
        })


        viewModel.weeklyWater.observe(viewLifecycleOwner, Observer {

            if (it != null && isWeek()) {
                water = it

                updateChartData(getWaterData(water), getTargetData(target))
            }
        })

    }

    /**
     * If the fragment has no context, color lookup throws NullPointerException.
     */
    private fun getWaterData(data: Map<Int, Float>): EntryObject {

        return EntryObject(
                data = data,
                label = getString(R.string.water),
                description = getString(R.string.water_ml_bird),
                color = ContextCompat.getColor(context ?: throw  NullPointerException(), R.color.colorBlue)
        )
    }

    /**
     * Marked isDotted, as a target line, and tied to the left axis.
     */
    private fun getTargetData(data: Map<Int, Float>): EntryObject {

        return EntryObject(
                data = data,
                label = "Target (gm/bird)",
                description = "",
                isDotted = true,
                axisDependency = YAxis.AxisDependency.LEFT,
                color = ContextCompat.getColor(
                        context ?: throw  NullPointerException(),
                        R.color.colorStandard)
        )
    }
}
