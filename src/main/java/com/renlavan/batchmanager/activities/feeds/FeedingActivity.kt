/*
 * Runs the feeding screen for one batch. It reads the batch id, name, birth date and close date
 * from the launching Intent, gives the id and birth date to a FeedsViewModel and the id to a
 * BatchViewModel, and then drives the UI from their LiveData. isFormOpen sets the local isEditing
 * flag through onStartEditing and onDoneEditing. userRole decides, through applyPermissions,
 * whether the add button appears, isLoading toggles the progress bar, and totalFeeds fills the
 * summary text. edit and showForm only pass a date or a record id to the view model, so isEditing
 * changes only when isFormOpen reports back.
 */
package com.renlavan.batchmanager.activities.feeds

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.activities.BaseActivity
import com.renlavan.batchmanager.activities.StatsDetailsActivity
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import com.renlavan.batchmanager.utils.DateUtils
import com.renlavan.batchmanager.utils.KeyBoard
import com.renlavan.batchmanager.utils.UserRoles
import com.renlavan.batchmanager.viewmodels.BatchViewModel
import com.renlavan.batchmanager.viewmodels.FeedsViewModel
import com.renlavan.batchmanager.viewmodels.ViewModelFactory
import java.util.UUID

class FeedingActivity : BaseActivity() {
    private lateinit var viewModel: FeedsViewModel
    private lateinit var batchViewModel: BatchViewModel
    /**
     * These four fields are copied from the Intent extras in onCreate and stay null when an extra
     * is missing.
     */
    private var mBatchId: String? = null
    private var mBatchName: String? = null
    private var mDateOfBirth: String? = null
    private var mCloseDate: String? = null

    /**
     * This flag mirrors the last value seen from isFormOpen. edit and onBackPressed branch on it.
     */
    private var isEditing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val feedsRepo = RepositoryUtils.getFeedsRepo(this)
        val batchRepo = RepositoryUtils.getBatchRepo(this)
        val factory = ViewModelFactory.FeedsViewModelFactory(feedsRepo, batchRepo)
        viewModel = ViewModelProvider(this, factory)[FeedsViewModel::class.java]
        setContentView(R.layout.activity_feeding_list)

        val statisticsDataSource = RepositoryUtils.getStatisticsDataSource(this)
        val batchFactory = ViewModelFactory.BatchViewModelFactory(statisticsDataSource)
        batchViewModel = ViewModelProvider(this, batchFactory)[BatchViewModel::class.java]

        val titleView = findViewById<TextView>(R.id.recordType)
        titleView.setText(R.string.feeding)

        // The batch id and the birth date must be present: the !! calls below throw if start was
        // bypassed and either extra is absent.
        mBatchId = intent.getStringExtra(BATCH_ID_EXTRA)
        mBatchName = intent.getStringExtra(BATCH_NAME_EXTRA)
        mDateOfBirth = intent.getStringExtra(DATE_OF_BIRTH)
        mCloseDate = intent.getStringExtra(CLOSE_DATE)

        viewModel.setBatchId(mBatchId!!)
        viewModel.setDateOfBirth(mDateOfBirth!!)

        batchViewModel.setBatchId(mBatchId!!)

        initToolBar()

        findViewById<FloatingActionButton>(R.id.add_feeds_fab).setOnClickListener {
            edit()
        }

        findViewById<FloatingActionButton>(R.id.feeds_return_fab).setOnClickListener {
            // Each tap posts a fresh random UUID string, so two taps in a row never post the same
            // value to goTo.
            viewModel.goTo.postValue(UUID.randomUUID().toString())

            // The return button hides itself. The add button is then recomputed from the current
            // role, which falls back to "Guest" while userRole has no value yet.
            findViewById<FloatingActionButton>(R.id.feeds_return_fab).visibility =
                View.INVISIBLE
            applyPermissions(viewModel.userRole.value ?: "Guest")

            findViewById<AppBarLayout>(R.id.app_bar).setExpanded(true)
        }

        findViewById<ImageButton>(R.id.button_chart_details).setOnClickListener {
            // The "feeds" key tells the stats screen which record type to show for this batch.
            StatsDetailsActivity.start(this, mBatchId!!, "feeds")
        }

        viewModel.isLoading.observe(this, { loading ->
            showProgress(loading)
        })

        viewModel.isFormOpen.observe(this, {
            if (it) {
                onStartEditing()
            } else {
                onDoneEditing()
            }
        })

        viewModel.userRole.observe(this, { role ->
            applyPermissions(role ?: "Guest")
        })

        batchViewModel.totalFeeds.observe(this, { total ->
            if (total != null) {
                // A total of 12.345 is shown as "Total: 12.3 Kg". String.format uses the default
                // locale, so the decimal separator can be a comma. A null total leaves the
                // previous text in place.
                findViewById<TextView>(R.id.record_summary).text = String.format("Total: %.1f Kg", total)
            }
        })
    }

    private fun initToolBar() {
        with(findViewById<Toolbar>(R.id.toolbar)) {
            title = mBatchName
        }

        setSupportActionBar(findViewById(R.id.toolbar))

        val actionBar = supportActionBar
        // The !! relies on setSupportActionBar having just installed the toolbar as the action
        // bar.
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        actionBar.setDisplayShowHomeEnabled(true)
    }

    private fun edit() {
        // While a form is already open, a tap does nothing, so the open form's date is not
        // replaced by today's.
        if (!isEditing) {
            viewModel.setDate(DateUtils.today()) // open form with current date
        }
    }

    fun onDoneEditing() {
        isEditing = false

        // The keyboard is hidden whenever the form closes, whether by Back or by the view model.
        KeyBoard.hideSoftKeyboard(this)

        if (UserRoles.canCreate(viewModel.userRole.value ?: "Guest"))
            findViewById<FloatingActionButton>(R.id.add_feeds_fab).show()
    }

    fun onStartEditing() {
        isEditing = true

        // The add button stays hidden for the whole edit, whatever the role, and comes back only
        // through onDoneEditing.
        findViewById<FloatingActionButton>(R.id.add_feeds_fab).hide()
    }

    fun showProgress(show: Boolean) {
        findViewById<ProgressBar>(R.id.feeding_progress).visibility =
            if (show) View.VISIBLE else View.GONE
    }

    /**
     * This only controls the add button. onDoneEditing and the return button show it again only
     * for a role that may create.
     */
    fun applyPermissions(role: String) {
        findViewById<FloatingActionButton>(R.id.add_feeds_fab).visibility =
            if (UserRoles.canCreate(role)) View.VISIBLE else View.GONE
    }

    /**
     * Sets the date first and then the record id on the view model. Both may be null and are
     * passed through unchanged.
     */
    fun showForm(feedsId: String?, date: String?) {
        viewModel.setDate(date)
        viewModel.setFeedsId(feedsId)
    }

    fun showEmpty(visible: Boolean) {
        // Each time the panel is shown, its title, image and description are filled in again.
        // Hiding it changes only its visibility.
        if (visible) {
            findViewById<LinearLayout>(R.id.message_view).visibility = View.VISIBLE

            findViewById<TextView>(R.id.message_title).text = getString(R.string.no_feeds_found)
            findViewById<ImageView>(R.id.message_image).setImageResource(R.drawable.no_feeds)
            findViewById<TextView>(R.id.message_description).text =
                getString(R.string.tap_to_add_feeds)
        } else {
            findViewById<LinearLayout>(R.id.message_view).visibility = View.GONE
        }
    }

    override fun onBackPressed() {
        // While the form is open, Back closes it (date and record id) instead of leaving the
        // screen. A second Back only leaves once isFormOpen reports false.
        if (isEditing) viewModel.closeForm()
        else super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_feeds, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up finishes this activity instead of navigating to a parent, and returning true keeps
        // the superclass from handling the item.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }

        // Opens the old feeds screen for the same batch. The call then falls through to the
        // superclass, whose result is returned.
        if (item.itemId == R.id.action_old_feeds) {
            FeedsOldActivity.start(this, mBatchId!!)
        }

        return super.onOptionsItemSelected(item)
    }

    companion object {
        const val BATCH_COUNT: String = "batch_count"
        private const val BATCH_ID_EXTRA = "batch_id"
        private const val BATCH_NAME_EXTRA = "batch_name"
        const val DATE_OF_BIRTH: String = "date_of_birth"
        const val CLOSE_DATE: String = "close_date"
        const val BATCH_TYPE: String = "batch_type"


        /**
         * closeDate may be null and is stored as a null extra. batchCount is stored as an Int
         * under BATCH_COUNT.
         */
        fun start(
            context: Context,
            batchId: String,
            batchName: String,
            dateOfBirth: String,
            batchCount: Int,
            closeDate: String?,
            batchType: String
        ) {
            val intent = Intent(context, FeedingActivity::class.java)
            intent.putExtra(BATCH_ID_EXTRA, batchId)
            intent.putExtra(BATCH_NAME_EXTRA, batchName)
            intent.putExtra(DATE_OF_BIRTH, dateOfBirth)
            intent.putExtra(BATCH_COUNT, batchCount)
            intent.putExtra(CLOSE_DATE, closeDate)
            intent.putExtra(BATCH_TYPE, batchType)

            context.startActivity(intent)
        }
    }
}
