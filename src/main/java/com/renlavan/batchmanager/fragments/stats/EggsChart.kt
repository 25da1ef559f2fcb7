/*
 * Plots egg counts on the left axis against hen-day values on the right; onCreate switches on
 * enableRightAxis for this. Four observers feed two cached maps. Each accepted emission replaces
 * one map and then redraws both series together through updateChartData. isWeek decides whether
 * the daily or the weekly pair of feeds may write to the cache.
 */
package com.renlavan.batchmanager.fragments.stats

import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat

import com.github.mikephil.charting.components.YAxis
import com.renlavan.batchmanager.R

class EggsChart : BaseChartFragment() {
    /**
     * Both maps are cached so the series that did not change can be redrawn next to the one that
     * did. Each stays empty until its first matching emission.
     */
    private var eggs: Map<Int, Float> = emptyMap()
    private var henDay: Map<Int, Float> = emptyMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        chartTitle = getString(R.string.egg_production)
        enableRightAxis = true
        chartType = "eggs"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.dailyEggs.observe(viewLifecycleOwner) { dataSet ->
            dataSet?.let {
                if (!isWeek) {
                    // For example, if dailyEggs emits {1: 120f} before dailyHenDay has emitted,
                    // the chart gets the eggs series plus an empty hen-day series. The later
                    // hen-day emission redraws both.
                    eggs = it
                    updateChartData(
                        getEggsEntryObject(eggs),
                        getHDEntryObject(henDay)
                    )
                }
            }
        }
        viewModel.dailyHenDay.observe(viewLifecycleOwner) { dataSet ->
            dataSet?.let {
                if (!isWeek) {
                    henDay = it
                    updateChartData(
                        getEggsEntryObject(eggs),
                        getHDEntryObject(henDay)
                    )
                }
            }
        }
        // Weekly emissions write to the same eggs cache as daily ones, so the cache keeps whatever
        // it last held until the matching feed emits.
        viewModel.weeklyEggs.observe(viewLifecycleOwner) { dataSet ->
            dataSet?.let {
                if (isWeek) {
                    eggs = it
                    updateChartData(
                        getEggsEntryObject(eggs),
                        getHDEntryObject(henDay)
                    )
                }
            }
        }
        viewModel.weeklyHenDay.observe(viewLifecycleOwner) { dataSet ->
            dataSet?.let {
                if (isWeek) {
                    henDay = it
                    updateChartData(
                        getEggsEntryObject(eggs),
                        getHDEntryObject(henDay)
                    )
                }
            }
        }
    }

    private fun getEggsEntryObject(data: Map<Int, Float>): EntryObject {
        return EntryObject(
            data = data,
            label = getString(R.string.title_eggs),
            description = getString(R.string.title_eggs),
            color = ContextCompat.getColor(context!!, R.color.colorEggs),
            axisDependency = YAxis.AxisDependency.LEFT
        )
    }

    /**
     * The hen-day series is bound to the right axis so its values get a scale separate from the
     * egg counts on the left.
     */
    private fun getHDEntryObject(data: Map<Int, Float>): EntryObject {
        return EntryObject(
            data = data,
            label = getString(R.string.hen_day),
            description = getString(R.string.hen_day_percentage),
            color = ContextCompat.getColor(context!!, R.color.colorPurpleDark),
            axisDependency = YAxis.AxisDependency.RIGHT
        )
    }

    companion object {
        @JvmStatic
        fun newInstance(): EggsChart {
            return EggsChart()
        }
    }
}
