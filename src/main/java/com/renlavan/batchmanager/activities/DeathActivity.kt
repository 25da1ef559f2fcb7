/*
 * Runs the mortality screen for one batch, where a list fragment and a form fragment in the layout
 * each get their own presenter, built in onCreate from the batch extras. onStartEditing and
 * onDoneEditing keep isEditing in step and hide or show the add button. While isEditing is set,
 * back stops the edit instead of leaving, and add or edit requests are ignored. The role given to
 * applyPermissions decides whether the add button may appear at all.
 */
package com.renlavan.batchmanager.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import com.renlavan.batchmanager.fragments.deaths.DeathFormFragment
import com.renlavan.batchmanager.fragments.deaths.DeathListFragment
import com.renlavan.batchmanager.presenters.DeathFormPresenter
import com.renlavan.batchmanager.presenters.DeathListPresenter
import com.renlavan.batchmanager.ui.DeathFormContract
import com.renlavan.batchmanager.ui.DeathListContract
import com.renlavan.batchmanager.ui.animation.Shake
import com.renlavan.batchmanager.utils.DateUtils
import com.renlavan.batchmanager.utils.KeyBoard
import com.renlavan.batchmanager.utils.UserRoles

class DeathActivity : BaseActivity(), DeathFormContract.View.FormInteractionListener,
        DeathListContract.View.ListInteractionListener {


    // Kept for the return button and onDoneEditing; the add button shows until a role arrives.
    private var canCreate = true

    /**
     * Stores the role check so the return button and onDoneEditing never bring back an add button
     * this role may not use; GONE also frees the button's layout space.
     */
    override fun applyPermissions(role: String) {
        canCreate = UserRoles.canCreate(role)
        findViewById<FloatingActionButton>(R.id.add_death_fab).visibility = if (canCreate) View.VISIBLE else View.GONE
    }

    private var mFormPresenter: DeathFormContract.Presenter? = null
    private lateinit var listPresenter: DeathListPresenter
    private lateinit var mBatchId: String
    private lateinit var mBatchName: String
    private lateinit var mDateOfBirth: String
    private var mCloseDate: String? = null

    private var isEditing = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_death_list)
        val recordType = findViewById<TextView>(R.id.recordType)
        recordType.text = getString(R.string.mortality)

        // The first three extras are required and the !! throws if one is absent; start always
        // supplies them, while the close date may be null.
        mBatchId = intent.getStringExtra(BATCH_ID_EXTRA)!!
        mBatchName = intent.getStringExtra(BATCH_NAME_EXTRA)!!
        mDateOfBirth = intent.getStringExtra(DATE_OF_BIRTH)!!
        mCloseDate = intent.getStringExtra(CLOSE_DATE)


        // Both presenters take mBatchId, and the list presenter also takes mDateOfBirth, so the
        // extras must be read first; the toolbar title uses mBatchName.
        initList()
        initForm()
        initToolBar()

        findViewById<FloatingActionButton>(R.id.add_death_fab).setOnClickListener{

            // initForm has already set the form presenter; a null id opens a new record dated
            // today.
            mFormPresenter!!.startEditing(null, DateUtils.today())
        }
        // Jumps the list back to the batch's current age in weeks, computed from the date of
        // birth, then hides this button, restores the add button if allowed and re-expands the app
        // bar.
        findViewById<FloatingActionButton>(R.id.return_fab).setOnClickListener { view ->
            listPresenter.goToWeek(DateUtils.ageWeeksFromDate(mDateOfBirth))
            findViewById<FloatingActionButton>(R.id.return_fab).visibility = View.INVISIBLE
            findViewById<FloatingActionButton>(R.id.add_death_fab).visibility = if (canCreate) View.VISIBLE else View.GONE
            findViewById<AppBarLayout>(R.id.app_bar).setExpanded(true)
        }
        val detailsButton = findViewById<ImageButton>(R.id.button_chart_details)
        detailsButton.setOnClickListener{
            // The "deaths" string tells the stats screen which record type to detail for this
            // batch.
            StatsDetailsActivity.start(this@DeathActivity, mBatchId, "deaths")
        }

    }

    private fun initToolBar() {
        findViewById<Toolbar>(R.id.toolbar).title = mBatchName
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // The up arrow is handled in onOptionsItemSelected, which finishes this activity.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * The isEditing guard stops a second form from opening over one in progress; a null id means a
     * new record on the given date.
     */
    internal fun edit(date: String) {
        if (!isEditing) mFormPresenter!!.startEditing(null, date)
    }


    override fun onDoneEditing() {
        isEditing = false
        KeyBoard.hideSoftKeyboard(this)
        // show and hide animate the button, unlike the visibility changes used elsewhere.
        if (canCreate) findViewById<FloatingActionButton>(R.id.add_death_fab).show()
    }

    override fun onStartEditing() {
        isEditing = true
        findViewById<FloatingActionButton>(R.id.add_death_fab).hide()
    }

    /**
     * Opens an existing record by id; unlike add, this path does not check isEditing.
     */
    override fun showForm(id: String, date: String) {
        mFormPresenter!!.startEditing(id, date)
    }

    override fun add(date: String) {
        edit(date)
    }

    override fun showTotal(total: String) {


        // For example a total of "12" shows "Total: 12 Birds"; the shake runs only while a form is
        // open.
        findViewById<TextView>(R.id.record_summary).text = "Total: " + total + " Birds"

        if (isEditing) findViewById<TextView>(R.id.record_summary).startAnimation(Shake.run(this))
    }

    /**
     * The empty view's title, image and description are set each time it is shown.
     */
    override fun showEmpty(isVisible: Boolean) {
        if (isVisible) {
            findViewById<LinearLayout>(R.id.message_view).visibility = View.VISIBLE
            findViewById<TextView>(R.id.message_title).text = getString(R.string.no_deaths_found)
            findViewById<ImageView>(R.id.message_image).setImageResource(R.drawable.no_deaths)
            findViewById<TextView>(R.id.message_description).text = getText(R.string.tap_to_add_deaths)
        } else findViewById<LinearLayout>(R.id.message_view).visibility = View.GONE

    }

    override fun showProgress(isLoading: Boolean) {
        findViewById<ProgressBar>(R.id.death_progress).visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        // Home still reaches the superclass after finish, so its result is what gets returned.
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // While a form is open, back closes the form rather than leaving the screen.
        if (isEditing) mFormPresenter!!.stopEditing() else super.onBackPressed()
    }

    private fun initList() {
        val listFragment = supportFragmentManager.findFragmentById(R.id.death_list_fragment) as DeathListFragment?
        val deathRepo = RepositoryUtils.getDeathRepo(this)
        val batchRepo = RepositoryUtils.getBatchRepo(this)

        // The cast is nullable, but the !! makes the layout's list fragment required.
        listPresenter = DeathListPresenter(  mBatchId, mDateOfBirth, deathRepo, batchRepo, listFragment!!)
    }

    private fun initForm() {
        // Initialize form
        val formFragment =
                supportFragmentManager.findFragmentById(R.id.death_form_fragment) as DeathFormFragment

        val recordRepo = RepositoryUtils.getDeathRepo(this)

        // A null mId starts the presenter with no record; startEditing later supplies the id and
        // date.
        mFormPresenter = DeathFormPresenter(

                mId = null,
                mBatchId = mBatchId,
                mRepository = recordRepo,
                mView = formFragment

        )
    }

    companion object {
        const val BATCH_ID_EXTRA = "batch_id"
        const val BATCH_NAME_EXTRA = "batch_name"
        const val DATE_OF_BIRTH = "date_of_birth"
        const val CLOSE_DATE = "close_date"

        /**
         * Extra keys match those read in onCreate, and closeDate may be null.
         */
        fun start(context: Context, batchId: String, batchName: String, dateOfBirth: String, closeDate: String?) {
            val starter = Intent(context, DeathActivity::class.java)
            starter.putExtra(BATCH_ID_EXTRA, batchId)
            starter.putExtra(BATCH_NAME_EXTRA, batchName)
            starter.putExtra(DATE_OF_BIRTH, dateOfBirth)
            starter.putExtra(CLOSE_DATE, closeDate)
            context.startActivity(starter)
        }
    }
}
