/*
 * Shows one batch: it reads the batch id from the launching intent, gives it to a BatchViewModel
 * built through a factory, and shows a three-tab pager plus a header card. The observed batch and
 * remaining count are cached in mBatch and mCount, which the menu actions and feature callbacks
 * later pass on to other activities. The selected tab is saved and restored across recreation, and
 * a null batch closes the screen.
 */
package com.renlavan.batchmanager.activities.batch

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.renlavan.batchmanager.Features
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.activities.BaseActivity
import com.renlavan.batchmanager.activities.DeathActivity
import com.renlavan.batchmanager.activities.EggsActivity
import com.renlavan.batchmanager.activities.ExpensesActivity
import com.renlavan.batchmanager.activities.SalesActivity
import com.renlavan.batchmanager.activities.WaterActivity
import com.renlavan.batchmanager.activities.WeightActivity
import com.renlavan.batchmanager.activities.farm.ExportActivity
import com.renlavan.batchmanager.activities.feeds.FeedingActivity
import com.renlavan.batchmanager.activities.vaccination.VaccinationActivity
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import com.renlavan.batchmanager.fragments.batch.BatchHomeFragment
import com.renlavan.batchmanager.fragments.export.ExportFragment
import com.renlavan.batchmanager.fragments.stats.StatisticsFragment
import com.renlavan.batchmanager.utils.DateUtils
import com.renlavan.batchmanager.viewmodels.BatchViewModel
import com.renlavan.batchmanager.viewmodels.ViewModelFactory
import kotlinx.android.synthetic.main.app_bar_home.*

class BatchHomeActivity : BaseActivity(),
    BatchHomeFragment.OnFeaturesFragmentInteractionListener {

    private lateinit var viewModel: BatchViewModel

    // Falls back to "0" when the intent has no "batch_id" extra, and is passed as-is to the view
    // model, fragments and started activities.
    private var mBatchId = "0"
    // Set only when the first non-null batch arrives, so the menu and feature handlers that read
    // it depend on that emission having happened.
    private lateinit var mBatch: Batch
    // Holds the remaining count from batchCount and stays 0 until it first emits; it is forwarded
    // to the feeding, water, weight and eggs screens.
    private var mCount: Int = 0

    // Cached so that repeated pager requests for page 0 return the same fragment instance.
    private var featuresFragment: BatchHomeFragment? = null
    private var statisticsFragment: StatisticsFragment? = null

    // Tab index, restored from saved state before initViewPager applies it as the pager's current
    // item.
    private var position = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.app_bar_home)

        mBatchId = intent.getStringExtra("batch_id") ?: "0"

        val repository = RepositoryUtils.getStatisticsDataSource(this)
        val viewModelFactory = ViewModelFactory.BatchViewModelFactory(repository)
        viewModel = ViewModelProvider(this, viewModelFactory)
            .get(BatchViewModel::class.java)

        // The id is handed over before batch and batchCount are observed below.
        viewModel.setBatchId(mBatchId)

        // Read before initViewPager runs, so the restored tab is shown on recreation.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt(POSITION)
        }

        initToolBar()
        initViewPager()

        // Each emission refreshes the header card and rebinds its click listener with that
        // emission's id, name and user id.
        viewModel.batch.observe(this, Observer { batch ->

            if (batch != null) {
                mBatch = batch

                batch_title!!.text = batch.name
                batch_age!!.text = DateUtils.toAge(batch.date!!)
                batch_card.setOnClickListener {
                    BatchDetailsActivity.start(
                        this,
                        batch.id,
                        batch.name,
                        batch.userId
                    )
                }
            } else {
                // A null batch is treated as no longer available, so the screen closes instead of
                // showing stale data.
                finish()
            }
        })

        viewModel.batchCount.observe(this, Observer { count ->
            if (count != null) {
                mCount = count.remaining
            }
        })
    }

    private fun initViewPager() {
        // Tab titles come from the adapter's getPageTitle, which indexes tabLabels.
        tabs.setupWithViewPager(container_view_pager)
        val pageAdapter = OldPageAdapter(supportFragmentManager)
        container_view_pager.adapter = pageAdapter
        container_view_pager.currentItem = position
    }

    private fun initToolBar() {
        // Blanked because the batch name is shown in batch_title instead.
        toolbar.title = ""
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stores the tab that is visible at save time under POSITION, which onCreate reads back.
        outState.putInt(
            POSITION,
            container_view_pager!!.currentItem
        )
        super.onSaveInstanceState(outState)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_batch_home, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Does not return, so the final return value comes from super.onOptionsItemSelected.
            android.R.id.home -> {
                finish()
            }
            R.id.action_edit_batch -> {
                BatchFormActivity.start(this, mBatchId)
                return true
            }
            R.id.action_delete_batch -> {
                deleteBatch()
                return true
            }
            R.id.action_batch_details -> {
                BatchDetailsActivity.start(
                    this,
                    mBatchId,
                    mBatch.name,
                    mBatch.userId
                )
                return true
            }
            // Also falls through to super rather than returning true.
            R.id.action_batch_export -> {
                ExportActivity.starts(this, mBatchId)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // Matches the tapped feature by its exact name string; any other name does nothing. For
    // example, "Water" opens WaterActivity with mCount and the batch's close date.
    override fun onFeaturesFragmentInteraction(item: Features.FeatureItem) {
        when (item.name) {
            "Vaccination" -> VaccinationActivity.start(
                this,
                mBatch.vaccinationSchedule, mBatch.id, mBatch.name, mBatch.date!!
            )
            "Feeding" -> FeedingActivity.start(
                this,
                mBatch.id, mBatch.name, mBatch.date!!, mCount, mBatch.closeDate, mBatch.type
            )
            "Water" -> WaterActivity.start(
                this,
                mBatch.id, mBatch.name, mBatch.date!!, mCount, mBatch.closeDate
            )
            "Body Weight" -> WeightActivity.start(
                this,
                mBatch.id, mBatch.name, mBatch.date!!, mCount, mBatch.closeDate, mBatch.type
            )
            "Expenses" -> ExpensesActivity.start(this, mBatch.id, mBatch.name)
            "Mortality" -> DeathActivity.start(
                this,
                mBatch.id, mBatch.name, mBatch.date!!, mBatch.closeDate
            )
            "Eggs" -> EggsActivity.start(this, mBatch.id, mBatch.name, mCount)
            "Sales" -> SalesActivity.start(this, mBatch.id, mBatch.name)
            "Batch" -> BatchListActivity.start(this)
        }
    }

    // Deletion and finish run only from the DELETE button; CANCEL just dismisses the dialog.
    private fun deleteBatch() {

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Confirm")
        builder.setMessage("Are you sure you want to delete this batch?\n\nAll the information about the batch will be lost forever.")
        builder.setPositiveButton("DELETE") { _, _ ->
            val repository = RepositoryUtils.getBatchRepo(this)
            repository.deleteBatch(mBatchId)
            finish()
        }
        builder.setNegativeButton("CANCEL") { dialog, _ ->
            dialog.dismiss()
        }
        builder.create().show()
    }

    // Creates the fragment on first request and returns the cached one afterwards.
    private fun showFeatures(): Fragment {
        if (featuresFragment == null) {
            featuresFragment = BatchHomeFragment.newInstance()
        }
        return featuresFragment!!
    }

    private fun showStatistics(): Fragment {
        if (statisticsFragment == null) {
            // Built with mBatchId, which onCreate sets before initViewPager first requests pages.
            statisticsFragment = StatisticsFragment.newInstance(
                mBatchId
            )
        }
        return statisticsFragment!!
    }

    // Unlike the other pages, a new ExportFragment is created on every request.
    private fun showExports(): Fragment = ExportFragment.newInstance(mBatchId)


    // ViewPager2 variant of the pager adapter; the activity uses OldPageAdapter
    inner class SectionsPagerAdapter : FragmentStateAdapter(this@BatchHomeActivity) {
        // Maps page 1 to statistics, page 2 to exports and every other position to features.
        override fun createFragment(position: Int): Fragment = when (position) {
            1 -> showStatistics()
            2 -> showExports()
            else -> showFeatures()
        }

        override fun getItemCount(): Int = 2
    }

    inner class OldPageAdapter(fragmentManager: FragmentManager) :
        FragmentPagerAdapter(fragmentManager) {
        /**
         * Same position mapping as createFragment: 0 is features (Records), 1 is statistics
         * (Analysis) and 2 is exports (Export).
         */
        override fun getItem(position: Int): Fragment = when (position) {
            1 -> showStatistics()
            2 -> showExports()
            else -> showFeatures()
        }

        override fun getPageTitle(position: Int): CharSequence {
            // Position indexes tabLabels directly, so it must stay below the three labels.
            return tabLabels[position]
        }

        /**
         * Three pages, matching the size of tabLabels.
         */
        override fun getCount(): Int = 3
    }

    companion object {
        /**
         * Bundle key shared by onSaveInstanceState and onCreate.
         */
        private const val POSITION = "position"
        val tabLabels = arrayListOf("Records", "Analysis", "Export")

        /**
         * Puts the id under "batch_id", the same key onCreate reads.
         */
        fun start(context: Context, batchId: String) {
            val starter = Intent(context, BatchHomeActivity::class.java).apply {
                putExtra("batch_id", batchId)
            }
            context.startActivity(starter)
        }

    }
}
