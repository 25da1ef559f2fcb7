/*
 * Overlays egg output on the left axis with feed intake on the right; onCreate turns on the right
 * axis. The daily and weekly feeds for each measure share one cached map per series. An emission
 * is accepted only when it matches isWeek and is then stored. Both cached series are then rebuilt
 * as EntryObjects and passed to updateChartData, always in eggs-then-feeds order.
 */
package com.renlavan.batchmanager.fragments.stats

import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat

import com.github.mikephil.charting.components.YAxis
import com.renlavan.batchmanager.R

class EggsFeedsChart : BaseChartFragment() {
    /**
     * Both caches start empty, so whichever series arrives first is drawn beside an empty one
     * until the other emits.
     */
    private var feeds: Map<Int, Float> = emptyMap()
    private var eggs: Map<Int, Float> = emptyMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        chartTitle = getString(R.string.eggs_feeds)
        enableRightAxis = true
        chartType = "eggs-feeds"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every observer here rebuilds both EntryObjects rather than one, because each
        // updateChartData call in this class passes the full pair of series.
        viewModel.dailyFeeds.observe(viewLifecycleOwner) { dataSet ->
            dataSet?.let {
                if (!isWeek) {
                    feeds = it
                    updateChartData(
                        getEggsEntryObject(eggs),
                        getFeedsEntryObject(feeds)
                    )
                }
            }
        }
        viewModel.dailyEggs.observe(viewLifecycleOwner) { dataSet ->
            dataSet?.let {
                if (!isWeek) {
                    eggs = it
                    updateChartData(
                        getEggsEntryObject(eggs),
                        getFeedsEntryObject(feeds)
                    )
                }
            }
        }
        viewModel.weeklyFeeds.observe(viewLifecycleOwner) { dataSet ->
            dataSet?.let {
                if (isWeek) {
                    feeds = it
                    updateChartData(
                        getEggsEntryObject(eggs),
                        getFeedsEntryObject(feeds)
                    )
                }
            }
        }
        // Weekly eggs share the eggs cache with daily eggs, so the last accepted emission from
        // either one is what gets drawn.
        viewModel.weeklyEggs.observe(viewLifecycleOwner) { dataSet ->
            dataSet?.let {
                if (isWeek) {
                    eggs = it
                    updateChartData(
                        getEggsEntryObject(eggs),
                        getFeedsEntryObject(feeds)
                    )
                }
            }
        }
    }


    /**
     * The colour lookup uses context!!, which throws if the fragment has been detached when an
     * observer fires.
     */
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
     * The right axis keeps grams-per-bird feed values on a scale separate from the egg counts.
     */
    private fun getFeedsEntryObject(data: Map<Int, Float>): EntryObject {
        return EntryObject(
            data = data,
            label = getString(R.string.feeds_intake),
            description = getString(R.string.feeds_gm_bird),
            color = ContextCompat.getColor(context!!, R.color.colorYellowDark),
            axisDependency = YAxis.AxisDependency.RIGHT
        )
    }

    companion object {
        @JvmStatic
        fun newInstance(): EggsFeedsChart {
            return EggsFeedsChart()
        }
    }
}
