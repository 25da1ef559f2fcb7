/*
 * Shows the statistics screen for one batch by observing LiveData streams on a BatchViewModel
 * shared with the host activity and writing each value into views, plus an alive-versus-dead pie
 * chart. onCreate obtains the view model, onCreateView inflates the layout, and onViewCreated
 * registers every observer against the view lifecycle so they stop with the view. Totals for
 * sales, expenditure and sold birds are cached in fields so profit and remaining birds can be
 * recomputed when any one of the related streams emits. The sold observer reads the batch set by
 * the batch observer, so the batch must arrive before the sold count.
 */
package com.renlavan.batchmanager.fragments.stats

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.data.models.BatchCount
import com.renlavan.batchmanager.data.models.EggCount
import com.renlavan.batchmanager.data.models.EntryItem
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.data.utils.RepositoryUtils.getStatisticsDataSource
import com.renlavan.batchmanager.fragments.BaseFragment
import com.renlavan.batchmanager.utils.Currency.format
import com.renlavan.batchmanager.utils.DateUtils.today
import com.renlavan.batchmanager.viewmodels.BatchViewModel
import com.renlavan.batchmanager.viewmodels.ViewModelFactory.BatchViewModelFactory

class StatisticsFragment : BaseFragment() {

    /**
     * Latest values from separate streams, starting at zero so the first emission of either total
     * still yields a profit figure.
     */
    private var sold = 0
    private var totalSale = 0F
    private var totalExpenditure = 0F

    /**
     * Assigned only by the batch observer; the sold observer reads its quantity, so it must have
     * been set before sold emits.
     */
    private lateinit var batch: Batch
    /**
     * Starts as today's date and is replaced by the batch date, which must be non-null because of
     * the forced unwrap below.
     */
    private var mDate: String = today()
    private var sales: List<EntryItem> = mutableListOf()
    private var expenses: List<EntryItem> = mutableListOf()
    private var feeds: List<EntryItem> = mutableListOf()
    private var water: List<EntryItem> = mutableListOf()

    private lateinit var viewModel: BatchViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to the activity, so fragments of the same activity share one BatchViewModel; the
        // factory with the statistics data source is used only when no instance exists yet.
        viewModel = ViewModelProvider(
            requireActivity(),
            BatchViewModelFactory(getStatisticsDataSource(requireContext()))
        ).get(BatchViewModel::class.java)
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View =
        inflater.inflate(R.layout.fragment_statistics, container, false)

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A null batch is ignored; the eggs card is made visible only for the exact type "Layers"
        // and is never hidden again here.
        viewModel.batch.observe(viewLifecycleOwner) { batchData ->
            batchData?.let {
                batch = batchData
                mDate = batch.date!!
                if( batchData.type == "Layers") {
                    val eggsCard: CardView = this.requireView().findViewById(R.id.eggs_stats_card)
                    eggsCard.visibility = View.VISIBLE
                }
            }
        }

        // A null total counts as zero; profit uses the cached expenditure, e.g. sales 1500 before
        // any expenditure shows profit 1500, then 1100 once expenditure 400 arrives.
        viewModel.totalSales.observe(viewLifecycleOwner) { sales ->
            totalSale = sales ?: 0f
            this.requireView().findViewById<TextView>(R.id.textView_total_sales).text =
                PreferenceUtils.currency + " " + format(totalSale)
            showProfit(totalSale, totalExpenditure)
        }

        // Mirror of the sales observer, so whichever total updates last produces the current
        // profit.
        viewModel.totalExpenditure.observe(viewLifecycleOwner) { expenses ->
            totalExpenditure = expenses ?: 0f
            this.requireView().findViewById<TextView>(R.id.textView_total_expenses).text =
                PreferenceUtils.currency + " " + format(totalExpenditure)
            showProfit(totalSale, totalExpenditure)
        }

        // Null counts are skipped, leaving the previous figures and chart in place.
        viewModel.batchCount.observe(viewLifecycleOwner) { batchCount ->
            batchCount?.let {
                showMortality(batchCount)
            }
        }

        // A null total shows as zero; the number is formatted first and then suffixed with the
        // unit.
        viewModel.totalFeeds.observe(viewLifecycleOwner) {
            this.requireView().findViewById<TextView>(R.id.total_feeds).text =
                "%s Kg".format(format( it ?: 0F))
        }
        // "%.0f" rounds to whole grams with the default locale, e.g. 12.6 becomes "13 gm/bird".
        viewModel.aveTotalFeeds.observe(viewLifecycleOwner) { aveFeed ->
            aveFeed?.let {
                this.requireView().findViewById<TextView>(R.id.avg_total_feeds).text =
                    "%.0f gm/bird".format(aveFeed)
            }
        }
        viewModel.aveTotalWater.observe(viewLifecycleOwner) { aveWater ->
            aveWater?.let {
                this.requireView().findViewById<TextView>(R.id.avg_total_water).text =
                    "%.0f ml/bird".format(aveWater)
            }
        }

        // A null count is treated as zero; remaining is then batch quantity minus sold, e.g. 500
        // bought and 120 sold shows 380.
        viewModel.sold.observe(viewLifecycleOwner) { soldBirds ->
            sold = soldBirds ?: 0
            this.requireView().findViewById<TextView>(R.id.textView_sold).text = "$sold"
            showRemaining(batch.quantity, sold)
        }

        viewModel.costPerBird.observe(viewLifecycleOwner) {
            this.requireView().findViewById<TextView>(R.id.cost_per_bird).text =
                "%s %s".format(PreferenceUtils.currency, format(it ?: 0F))
        }
        // With no egg count, both the good and damaged fields are reset to "0" rather than keeping
        // old values.
        viewModel.eggCount.observe(viewLifecycleOwner) { eggCount: EggCount? ->
            eggCount?.let {
                this.requireView().findViewById<TextView>(R.id.total_eggs_good).text =
                    "%s".format(format(it.total))
                this.requireView().findViewById<TextView>(R.id.total_eggs_bad).text =
                    "%s".format(format(it.damage))
            } ?: run {
                this.requireView().findViewById<TextView>(R.id.total_eggs_good).text = "0"
                this.requireView().findViewById<TextView>(R.id.total_eggs_bad).text = "0"
            }
        }
        // eggsPercentage is observed twice; this copy fills laying_percentage and the later one
        // fills laying_percentage_text, both with one decimal, e.g. 87.46 becomes "87.5%".
        viewModel.eggsPercentage.observe(viewLifecycleOwner) { layingPercent ->
            layingPercent?.let {
                this.requireView().findViewById<TextView>(R.id.laying_percentage).text =
                    "%.1f".format(layingPercent) + "%"
            }
        }
        // A null weight shows "0 gm" instead of leaving the previous text.
        viewModel.avgWeight.observe(viewLifecycleOwner) { weight ->
            weight?.let {
                this.requireView().findViewById<TextView>(R.id.avg_weight).text =
                    format(weight) + " gm"
            } ?: run {
                this.requireView().findViewById<TextView>(R.id.avg_weight).text = "%.0f gm".format(0F)
            }
        }
        viewModel.feedConversion.observe(viewLifecycleOwner) { conversion ->
            conversion?.let {
                this.requireView().findViewById<TextView>(R.id.feed_conversion).text =
                    "%.1f".format(conversion)
            }
        }
        viewModel.weightUniformity.observe(viewLifecycleOwner) { uniformity ->
            uniformity?.let {
                this.requireView().findViewById<TextView>(R.id.weight_uniformity).text =
                    "%.1f".format(uniformity) + "%"
            }
        }
        // A null gain shows "--" as a placeholder.
        viewModel.avgDailyGain.observe(viewLifecycleOwner) { gain ->
            gain?.let {
                this.requireView().findViewById<TextView>(R.id.avg_daily_gain).text =
                    "%.1f gm".format(gain)
            } ?: run {
                this.requireView().findViewById<TextView>(R.id.avg_daily_gain).text = "--"
            }
        }
        viewModel.eggsPercentage.observe(viewLifecycleOwner) { percent ->
            percent?.let {
                this.requireView().findViewById<TextView>(R.id.laying_percentage_text).text =
                    "%.1f".format(percent) + "%"
            }
        }
        // The two rows are mutually exclusive: laying batches show the laying summary, all others
        // show average daily gain.
        viewModel.isLaying.observe(viewLifecycleOwner) { isLaying ->
            this.requireView().findViewById<LinearLayout>(R.id.laying_percentage_summary).visibility =
                if (isLaying) View.VISIBLE else View.GONE
            this.requireView().findViewById<LinearLayout>(R.id.average_daily_gain).visibility =
                if (!isLaying) View.VISIBLE else View.GONE
        }
    }

    /**
     * Fills the death, live and mortality-rate labels, then rebuilds the pie chart from the same
     * counts each time a BatchCount arrives.
     */
    @SuppressLint("SetTextI18n")
    private fun showMortality(batchCount: BatchCount) {

        this.requireView().findViewById<TextView>(R.id.textView_deaths).text =
            batchCount.dead.toString()
        this.requireView().findViewById<TextView>(R.id.textView_live).text =
            batchCount.remaining.toString()
        this.requireView().findViewById<TextView>(R.id.textView_mortality_rate).text =
            "%.1f".format(batchCount.mortalityRate) + "%"

        // Entry order matters because colors below are applied by index: first slice Alive, second
        // Dead & Curled.
        val entries: MutableList<PieEntry> = mutableListOf()
        entries.add(
            PieEntry(
                batchCount.remaining.toFloat(),
                "Alive"
            )
        )
        entries.add(
            PieEntry(
                batchCount.dead.toFloat(),
                "Dead & Curled"
            )
        )

        // An empty label keeps the data set name out of the legend, which lists only the slice
        // labels.
        val pieDataSet = PieDataSet(entries, "")
        // Orange maps to Alive and purple to dead, following the entry order above.
        pieDataSet.setColors(
            ArrayList<Int>(
                listOf(
                    ContextCompat.getColor(requireContext(), R.color.colorOrange),
                    ContextCompat.getColor(requireContext(), R.color.colorPurple)
                )
            )
        )
        pieDataSet.valueTextColor =
            ContextCompat.getColor(requireContext(), R.color.colorTextNormal)

        val pieData = PieData(pieDataSet)

        // A 5 percent radius keeps any center text confined to a small area of the hole.
        this.requireView().findViewById<PieChart>(R.id.chart_mortality)
            .setCenterTextRadiusPercent(5F)
        this.requireView().findViewById<PieChart>(R.id.chart_mortality).data = pieData
        // A single-space description replaces the chart's default description text so nothing
        // visible is drawn.
        this.requireView().findViewById<PieChart>(R.id.chart_mortality).description =
            Description().apply {
                text = " "
            }

        this.requireView().findViewById<PieChart>(R.id.chart_mortality).legend.textColor =
            ContextCompat.getColor(requireContext(), R.color.colorTextNormal)

        // Forces a redraw so the newly assigned data appears immediately.
        this.requireView().findViewById<PieChart>(R.id.chart_mortality).invalidate()
    }

    /**
     * No clamping: if sold exceeds purchased, e.g. 100 and 130, the label shows -30.
     */
    private fun showRemaining(totalPurchased: Int, sold: Int) {
        val remaining: Int = totalPurchased - sold
        this.requireView().findViewById<TextView>(R.id.textView_remaining_after_sale).text =
            "$remaining"
    }

    /**
     * Profit is a plain difference and turns negative when expenses exceed sales, e.g. 400 minus
     * 900 gives -500.
     */
    private fun showProfit(sales: Float, expenses: Float) {
        val profits: Float = sales - expenses
        this.requireView().findViewById<TextView>(R.id.textView_total_profits).text =
            PreferenceUtils.currency + " " + format(profits)
    }

    companion object {
        /**
         * Bundle key under which newInstance stores the batch id.
         */
        private const val ARG_BATCH_ID = "batch_id"

        /**
         * Arguments are set on the fragment so the id is kept by the framework if the fragment is
         * recreated.
         */
        fun newInstance(batchId: String): StatisticsFragment {

            val fragment = StatisticsFragment()

            val args = Bundle()
            args.putString(ARG_BATCH_ID, batchId)
            fragment.arguments = args

            return fragment
        }
    }
}
