/*
 * Shows the vaccinations of one batch, taking the schedule id, batch id, batch name and date of
 * birth from the Intent built by start(). The layout's VaccinationFragment is wired to a
 * VaccinationPresenter together with the vaccination and schedule repositories, starting from the
 * schedule id passed in. Later schedule changes reach the presenter through setSchedule followed
 * by start(). Menu items open the schedule chooser, whose result installs a new schedule id, or
 * confirm and remove the current schedule. The add FAB opens the vaccination form for the current
 * schedule and is hidden when there is none.
 */
package com.renlavan.batchmanager.activities.vaccination

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.activities.BaseActivity
import com.renlavan.batchmanager.data.models.VaccinationSchedule
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import com.renlavan.batchmanager.fragments.vaccination.ScheduleListFragment
import com.renlavan.batchmanager.fragments.vaccination.VaccinationFragment
import com.renlavan.batchmanager.presenters.VaccinationPresenter
import com.renlavan.batchmanager.ui.VaccinationContract
import com.pixplicity.easyprefs.library.Prefs

/**
 * Serves as listener for both the vaccination list and the schedule list fragments, so their
 * callbacks for opening forms or switching schedules land here.
 */
class VaccinationActivity : BaseActivity(), VaccinationContract.View.ListInteractionListener, ScheduleListFragment.OnListFragmentInteractionListener {

    private var mBatchName: String? = null
    /**
     * Null or empty means no schedule is in use; it is replaced when the schedule chooser returns
     * an id.
     */
    private var mScheduleId: String? = null
    private var mBatchId: String? = null
    /**
     * Built in initVaccinationFragment; null before that.
     */
    private var mPresenter: VaccinationPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vaccination)

        // dateOfBirth is the property declared below the companion object; it is stored here so
        // openSchedules can forward it.
        dateOfBirth = intent.getStringExtra(EXTRA_DOB)
        mBatchName = intent.getStringExtra(BATCH_NAME_EXTRA)
        mBatchId = intent.getStringExtra(BATCH_ID_EXTRA)
        mScheduleId = intent.getStringExtra(SCHEDULE_ID_EXTRA)

        when {
            // The FAB keeps its layout visibility unless there is no schedule. A missing extra, or
            // the empty string passed as start(ctx, "", ...), hides it.
            mScheduleId == null -> {
                findViewById<FloatingActionButton>(R.id.vaccination_add_fab).visibility = View.GONE
            }
            mScheduleId!!.isEmpty() -> {
                findViewById<FloatingActionButton>(R.id.vaccination_add_fab).visibility = View.GONE
            }
        }

        findViewById<FloatingActionButton>(R.id.vaccination_add_fab).setOnClickListener {
            // The FAB is hidden whenever mScheduleId is null or empty, so clicks come while an id
            // is present. The empty last argument opens the form without a vaccination id, unlike
            // edit().
            VaccinationFormActivity.start(this, mScheduleId!!, "")
        }

        // The title is set on the Toolbar before it becomes the support action bar; the Up arrow
        // enabled below is handled in onOptionsItemSelected by finishing.
        findViewById<Toolbar>(R.id.toolbar).title = mBatchName
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Must run after the extras are read, because the presenter is built from mScheduleId and
        // mBatchId.
        initVaccinationFragment()
    }

    companion object {

        /**
         * These keys name the extras of the start() Intent. SCHEDULE_ID_EXTRA is also read from
         * the result Intent in onActivityResult.
         */
        const val EXTRA_DOB = "date_of_birth"
        const val BATCH_NAME_EXTRA = "batch_name"
        const val BATCH_ID_EXTRA = "batch_id"
        const val SCHEDULE_ID_EXTRA = "schedule_id"

        /**
         * Argument order is scheduleId, batchId, batchName, dob, which differs from the order the
         * extras are put.
         */
        fun start(context: Context,scheduleId: String ,batchId: String, batchName: String,
                   dob: String) {
            context.startActivity(Intent(context, VaccinationActivity::class.java)
                    .apply {
                        putExtra(EXTRA_DOB, dob)
                        putExtra(BATCH_NAME_EXTRA, batchName)
                        putExtra(BATCH_ID_EXTRA, batchId)
                        putExtra(SCHEDULE_ID_EXTRA, scheduleId)
                    })
        }
    }

    private var dateOfBirth: String? = null

    private fun openSchedules() {
        val intent = Intent(this, VaccinationScheduleActivity::class.java)
        intent.putExtra(EXTRA_DOB, dateOfBirth)
        intent.putExtra(BATCH_NAME_EXTRA, mBatchName)
        // The schedules screen uses a schedule for the batch it reads from Prefs.
        Prefs.putString(PreferenceUtils.CURRENT_BATCH, mBatchId)
        // Request code 1 is the one onActivityResult matches.
        startActivityForResult(intent, 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for request 1 that carries a schedule id changes anything; a cancelled
        // chooser leaves the current schedule and FAB as they were.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            data?.getStringExtra(SCHEDULE_ID_EXTRA)?.let {
                mScheduleId = it
                findViewById<FloatingActionButton>(R.id.vaccination_add_fab).visibility = View.VISIBLE
                // A VaccinationSchedule holding only the id is enough, since onUseSchedule reads
                // nothing but schedule.id.
                onUseSchedule(VaccinationSchedule(id = it))
            }
        }
    }

    private fun initVaccinationFragment() {
        // The cast requires the layout to hold a VaccinationFragment under
        // R.id.vaccination_fragment; a missing or different fragment throws here.
        val vaccinationFragment = supportFragmentManager
                .findFragmentById(R.id.vaccination_fragment) as VaccinationFragment

        // The schedule id given here is only the starting value; onUseSchedule replaces it later
        // through setSchedule.
        mPresenter = VaccinationPresenter(
                mScheduleId, mBatchId, RepositoryUtils.getVaccinationRepo(this),
                RepositoryUtils.getScheduleRepo(this), vaccinationFragment
        )
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_vaccination, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.action_schedules -> {
                openSchedules()
                return true
            }
            R.id.action_remove_vaccination -> {
                val alertDialog = AlertDialog.Builder(this)
                alertDialog.setTitle("Remove vaccination schedule")
                alertDialog.setMessage("Do you want to stop using this vaccination schedule?")

                alertDialog.setPositiveButton("Remove", DialogInterface.OnClickListener { dialog, _ ->

                    dialog.dismiss()

                    // The schedule is removed first, then the FAB is hidden so nothing new can be
                    // added to it. start() comes last, so the presenter reloads after the removal
                    // request.
                    mPresenter!!.removeSchedule(mScheduleId!!)
                    findViewById<FloatingActionButton>(R.id.vaccination_add_fab).visibility = View.GONE
                    mPresenter!!.start()
                })

                alertDialog.setNegativeButton("Cancel", DialogInterface.OnClickListener { dialogInterface, _ ->
                    dialogInterface.dismiss()
                })

                alertDialog.show()
            }
        }

        // The remove action does not return early, so after showing the dialog it also reaches the
        // superclass call.
        return super.onOptionsItemSelected(item)
    }

    override fun updateSchedule(schedule: VaccinationSchedule) {

    }

    override fun onRemoveSchedule(scheduleId: String) {

    }

    override fun showForm(id: String) {
        // Opens the form for the given id with an empty vaccination id, the same call the FAB
        // makes.
        VaccinationFormActivity.start(this, id, "")
    }

    override fun showProgress(isLoading: Boolean) {

    }

    override fun onListFragmentInteraction(item: VaccinationSchedule) {

    }

    override fun edit(scheduleId: String, vaccinationId: String) {
        // Unlike showForm, passes both the schedule id and the vaccination id through to the form.
        VaccinationFormActivity.start(this, scheduleId, vaccinationId)
    }

    override fun hideFab(total: String) {

    }

    override fun onUseSchedule(schedule: VaccinationSchedule) {
        // The ?. calls do nothing while mPresenter is null. Otherwise the new id replaces the
        // presenter's schedule before start() reloads.
        mPresenter?.setSchedule(schedule.id)
        mPresenter?.start()
    }

}
