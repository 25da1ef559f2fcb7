/*
 * Plots body weight against a target weight on one chart. Daily mode takes daily weight and daily
 * target from the view model. Weekly mode takes only weekly weight, and the target series is
 * rebuilt from whatever targetWeight last held. Each accepted emission stores its map, then passes
 * both series to updateChartData, weight first.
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
 * Use the [WeightChart.newInstance] factory method to
 * create an instance of this fragment.
 */
class WeightChart : BaseChartFragment() {
    private var weight: Map<Int, Float> = mapOf()
    /**
     * Written only by the daily target observer, so in weekly mode it keeps its last daily value,
     * or the empty map if none arrived.
     */
    private var targetWeight: Map<Int, Float> = mapOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        chartTitle = getString(R.string.body_weight)
        chartType = "weight"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Weekly emissions are applied only when isWeek() is true; null emissions are ignored.
        viewModel.weeklyWeight.observe(viewLifecycleOwner, Observer {data ->
            data?.also {
                if(isWeek()) { // Requesting weekly view
                    weight = it
                    updateChartData(arrayOf(getWeightData(weight), getTargetData(targetWeight)))
                }
            }
        })

        viewModel.dailyWeightTarget.observe(viewLifecycleOwner, Observer { data ->
            data?.also {
                // A target update received in weekly mode is discarded rather than stored for
                // later.
                if(!isWeek()) { // Requesting daily view
                    targetWeight = it
                    updateChartData(arrayOf(getWeightData(weight), getTargetData(targetWeight)))
                }
            }
        })
        viewModel.dailyWeight.observe(viewLifecycleOwner, Observer { data ->
            data?.also {
                if(!isWeek()) { // Requesting daily view
                    weight = it
                    updateChartData(arrayOf(getWeightData(weight), getTargetData(targetWeight)))
                }
            }
        })
    }

    /**
     * The target line draws point circles and is pinned to the left axis. This is the only axis
     * used here, since enableRightAxis is not set.
     */
    private fun getTargetData(data: Map<Int, Float>): EntryObject {
        return EntryObject(
            data = data,
            chartLabel = getString(R.string.target_gm_bird),
            valueFormatter = "",
            chartColor = ContextCompat.getColor(context!!, R.color.colorStandard),
            drawCircles = true,
            axisDependency = YAxis.AxisDependency.LEFT
        )
    }

    /**
     * valueFormatter is an empty string here, as in getTargetData. context!! requires an attached
     * fragment.
     */
    private fun getWeightData(data: Map<Int, Float>): EntryObject {
        return EntryObject(
            data = data,
            chartLabel = getString(R.string.body_weight_gm),
            valueFormatter = "",
            chartColor = ContextCompat.getColor(context!!, R.color.colorGreenDark)
        )
    }

    companion object {

        @JvmStatic fun newInstance() =
            WeightChart()

    }
}
