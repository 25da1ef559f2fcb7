/*
 * Draws one or more line series on an MPAndroidChart line chart, fed by a BatchViewModel shared
 * across the host activity. onCreate gets that view model and records whether the host is
 * FullscreenStatsActivity. onViewCreated sets the title and full-screen button and registers the
 * LiveData observers. The isWeek flag is read when day or week lists arrive, so it picks both the
 * list that is drawn and its labels. Subclasses set chartTitle, chartType and enableRightAxis and
 * push series through updateChartData, which refills the single LineData that initChart attaches
 * to the chart.
 */
package com.renlavan.batchmanager.fragments.stats

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.activities.FullscreenStatsActivity
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import com.renlavan.batchmanager.viewmodels.BatchViewModel
import com.renlavan.batchmanager.viewmodels.ViewModelFactory
import kotlinx.android.synthetic.main.fragment_chart.*

open class BaseChartFragment : Fragment() {

    private var isFullScreen = false
    protected var isWeek = false
    // A property named isWeek already compiles to a JVM getter isWeek(), so this function is
    // renamed to isWeekMode to avoid a signature clash.
    @JvmName("isWeekMode") protected fun isWeek() = isWeek

    protected lateinit var viewModel: BatchViewModel
    // One instance for the fragment's lifetime: updateChartData mutates it in place and initChart
    // attaches it, so either may run first.
    private val lineData = LineData()

    protected var enableRightAxis = false
    private val gridLines = true
    protected var chartTitle = ""
    protected var batchId = "0"
    protected var chartType = ""

    data class EntryObject(val data: Map<Int, Float>, val label: String, val description: String, val color: Int, val axisDependency: YAxis.AxisDependency = YAxis.AxisDependency.LEFT, val isDotted: Boolean = false) {
        /**
         * This constructor takes the boolean before the axis dependency and passes it on as
         * isDotted.
         */
        constructor(data: Map<Int, Float>, chartLabel: String, valueFormatter: String, chartColor: Int, drawCircles: Boolean = false, axisDependency: YAxis.AxisDependency = YAxis.AxisDependency.LEFT) : this(data, chartLabel, valueFormatter, chartColor, axisDependency, drawCircles)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoping to the activity lets every chart fragment in it share one BatchViewModel; the !!
        // calls throw if the fragment is not attached.
        viewModel = ViewModelProvider(activity!!, ViewModelFactory.BatchViewModelFactory(RepositoryUtils.getStatisticsDataSource(context!!))).get(BatchViewModel::class.java)
        isFullScreen = activity is FullscreenStatsActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_chart, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        chart_title.text = chartTitle

        // Inside the full-screen activity the button closes it; elsewhere it opens one.
        full_screen.setImageResource(if (isFullScreen) R.drawable.ic_action_full_screen_exit else R.drawable.ic_action_full_screen)
        full_screen.setOnClickListener {
            if (isFullScreen) {
                activity?.finish()
            } else {
                openFullScreen()
            }
        }

        // batchId is kept so openFullScreen opens the batch currently shown.
        viewModel.batch.observe(viewLifecycleOwner, Observer { it?.run { batchId = id } })
        viewModel.isWeek.observe(viewLifecycleOwner, Observer<Boolean> { isWeek = it })
        viewModel.days.observe(viewLifecycleOwner, Observer { days ->
            if (days != null && !isWeek) {
                initChart(days)
            }
        })
        viewModel.weeks.observe(viewLifecycleOwner, Observer { weeks ->
            if (isWeek) {
                initChart(weeks)
            }
        })

    }

    private fun initChart(days: List<Int>) {
        // Zero-based indices become one-based labels, e.g. index 2 in week mode gives "Week 3".
        val dates = days.map { "${if (isWeek) "Week" else "Day"} ${it + 1}" }
        with(line_chart.legend) {
            textColor = ContextCompat.getColor(context!!, R.color.colorTextNormal)
        }

        line_chart.description = Description().apply { text = "" }

        with(line_chart.xAxis) {
            position = XAxis.XAxisPosition.BOTTOM
            setDrawGridLines(gridLines)
            mAxisRange = 5f
            valueFormatter = object : IAxisValueFormatter {
                override fun getFormattedValue(value: Float, axis: AxisBase?): String {
                    // X values come from EntryObject map keys, so every key must be a valid index
                    // into dates.
                    return dates[value.toInt()]
                }
            }
            textColor = ContextCompat.getColor(context!!, R.color.colorTextNormal)
        }

        with(line_chart.axisLeft) {
            setDrawGridLines(gridLines)
            valueFormatter = object : IAxisValueFormatter {
                override fun getFormattedValue(value: Float, axis: AxisBase?): String {
                    // Rounds to a whole number, e.g. 12.6 is shown as "13".
                    return "%.0f".format(value)
                }
            }
            textColor = ContextCompat.getColor(context!!, R.color.colorTextNormal)
        }


        with(line_chart.axisRight) {
            // The right axis stays hidden unless a subclass sets enableRightAxis; its grid needs
            // both flags.
            setDrawAxisLine(enableRightAxis)
            setDrawLabels(enableRightAxis)
            setDrawGridLines(gridLines && enableRightAxis)
            valueFormatter = object : IAxisValueFormatter {
                override fun getFormattedValue(value: Float, axis: AxisBase?): String {
                    return "%.0f".format(value)
                }
            }
            textColor = ContextCompat.getColor(context!!, R.color.colorTextNormal)
        }

        // Attaching the shared LineData means series pushed earlier or later by updateChartData
        // are shown.
        line_chart.data = lineData

        line_chart.invalidate()
    }

    protected fun updateChartData(vararg data: EntryObject) {
        val values = ArrayList<List<Entry>>()

        for (entry in data) {
            val valuesList = ArrayList<Entry>()
            for (dailyValue in entry.data) {
                // Values of zero or below are dropped, e.g. {0:3, 1:0, 2:5} yields entries at x=0
                // and x=2 only.
                if (dailyValue.value > 0)
                    valuesList.add(Entry(dailyValue.key.toFloat(), dailyValue.value))
            }
            values.add(valuesList)
        }

        with(lineData) {
            clearValues()
            // values[i] was built from data[i], so the index pairs each entry list with its own
            // label, colour and axis; empty lists add no data set.
            for (i in values.indices) {
                val valuesList = values[i]
                if (valuesList.isNotEmpty())
                    addDataSet(getDataSet(valuesList, data[i].label, data[i].description, data[i].color, data[i].axisDependency, data[i].isDotted))
            }
            // Recomputes LineData's bounds before the chart itself is notified and redrawn.
            notifyDataChanged()
        }

        line_chart.notifyDataSetChanged()
        line_chart.invalidate()
    }

    // The vararg and Array overloads share a JVM signature, so this one is renamed.
    @JvmName("updateChartDataArray") protected fun updateChartData(data: Array<EntryObject>) = updateChartData(*data)

    private fun getDataSet(values: List<Entry>, name: String, label: String, color: Int, axis: YAxis.AxisDependency, isDotted: Boolean = false): LineDataSet {
        val dataSet = LineDataSet(values, name)
        dataSet.color = color
        dataSet.mode = LineDataSet.Mode.LINEAR
        dataSet.setDrawValues(false)
        // Dotted series are drawn dashed (10 on, 5 off, phase 0) and without circles.
        dataSet.setDrawCircles(!isDotted)
        dataSet.setDrawCircleHole(false)
        dataSet.setCircleColor(color)
        dataSet.axisDependency = axis

        if (isDotted) dataSet.enableDashedLine(10f, 5f, 0f)

        // The description fills the label for the chosen axis side; when several series share a
        // side, the last one wins.
        if (axis == YAxis.AxisDependency.LEFT) left_label.text = label else right_label.text = label

        return dataSet
    }

    private fun openFullScreen() {
        // Does nothing while chartType is empty, which is the base default.
        if (chartType.isNotEmpty()) FullscreenStatsActivity.start(context!!, batchId, chartType)
    }

    companion object {
        @JvmStatic
        fun newInstance() = BaseChartFragment()
    }
}
