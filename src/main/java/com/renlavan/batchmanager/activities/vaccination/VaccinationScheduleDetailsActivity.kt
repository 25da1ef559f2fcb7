/*
 * Shows the vaccinations of one schedule, whose id and name come from the launching intent, and
 * sends the user to VaccinationFormActivity to add or edit one. The
 * VaccinationScheduleDetailsFragment declared in the layout is the view of a VaccinationPresenter
 * built with both the vaccination and schedule repositories. The fragment calls back through
 * ListInteractionListener. A schedule id returned to onActivityResult switches the presenter to
 * that schedule and restarts it.
 */
package com.renlavan.batchmanager.activities.vaccination

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.activities.BaseActivity
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import com.renlavan.batchmanager.fragments.vaccination.VaccinationScheduleDetailsFragment
import com.renlavan.batchmanager.presenters.VaccinationPresenter
import com.renlavan.batchmanager.ui.VaccinationContract

class VaccinationScheduleDetailsActivity : BaseActivity() , VaccinationContract.View.ListInteractionListener {
    private var mScheduleId: String? = null
    private var mScheduleName: String? = null
    private var mPresenter: VaccinationPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vaccination_schedule_details)

        mScheduleId = intent.getStringExtra(EXTRA_SCHEDULE_ID)
        mScheduleName = intent.getStringExtra(SCHEDULE_NAME_EXTRA)

        val fab = findViewById<FloatingActionButton>(R.id.vaccination_add_fab)
        fab.setOnClickListener {
            // An empty vaccination id makes the form open as a new vaccination, which its toolbar
            // title reflects.
            VaccinationFormActivity.start(this,mScheduleId!!,"")
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = mScheduleName
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        initVaccinationFragment()
    }

    private fun initVaccinationFragment() {
        val detailsFragment = supportFragmentManager.findFragmentById(R.id.vaccination_fragment) as VaccinationScheduleDetailsFragment

        // An empty string goes in as the second id. mScheduleId is the value read from the intent
        // and is replaced later by onActivityResult.
        mPresenter = VaccinationPresenter(mScheduleId,"",
            RepositoryUtils.getVaccinationRepo(this),
            RepositoryUtils.getScheduleRepo(this),
            detailsFragment)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 1 with RESULT_OK is handled. The id is read under "schedule_id", the
        // key VaccinationScheduleActivity.onUseSchedule puts, and start() is called after
        // setSchedule so the presenter runs again with the new schedule.
        if(requestCode ==1 && resultCode == Activity.RESULT_OK){
            mScheduleId = data!!.getStringExtra(EXTRA_SCHEDULE_ID)
            mPresenter!!.setSchedule(mScheduleId!!)
            mPresenter!!.start()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            // The edit item is consumed without any action, so it does nothing on this screen.
            R.id.action_edit_batch ->{
                return true
            }
            android.R.id.home -> {
                finish()
                return true
            }
        }


        return super.onOptionsItemSelected(item)
    }

    companion object {
         const val EXTRA_SCHEDULE_ID = "schedule_id"
         const val SCHEDULE_NAME_EXTRA = "scheduleF_name"

        fun start(context: Context,scheduleId:String, scheduleName: String?) {
            val intent = Intent(context,VaccinationScheduleDetailsActivity::class.java)
            intent.putExtra(EXTRA_SCHEDULE_ID,scheduleId)
            intent.putExtra(SCHEDULE_NAME_EXTRA,scheduleName)
            context.startActivity(intent)
        }
    }

    override fun showForm(id: String) {
        VaccinationFormActivity.start(this,id,"")
    }

    /**
     * Opens the form with a real vaccination id, so it starts in edit mode rather than as a new
     * vaccination.
     */
    override fun edit(scheduleId: String, vaccinationId: String) {
        VaccinationFormActivity.start(this,scheduleId,vaccinationId)
    }

    override fun hideFab(total: String) {
    }
}
