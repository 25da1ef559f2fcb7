/*
 * Shows the vaccination schedules of the batch stored as current in preferences, and lets the user
 * open, pick, add or refresh them. initFragment looks up the ScheduleListFragment declared in the
 * layout and hands it to a new VaccinationSchedulePresenter. The fab and the Refresh item call
 * that fragment, so they depend on initFragment having run in onCreate. The fragment reports back
 * through the OnListFragmentInteractionListener methods, which open schedule details or set the
 * activity result.
 */
package com.renlavan.batchmanager.activities.vaccination

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.models.VaccinationSchedule
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import com.renlavan.batchmanager.fragments.vaccination.ScheduleListFragment
import com.renlavan.batchmanager.presenters.VaccinationSchedulePresenter
import com.pixplicity.easyprefs.library.Prefs

class VaccinationScheduleActivity : AppCompatActivity(), ScheduleListFragment.OnListFragmentInteractionListener {
    private var mBatchId: String? = null
    private lateinit var scheduleListFragment: ScheduleListFragment
    private var dateOfBirth: String? = null
    private var progress:ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vaccination_schedule)
        // Prefs returns the empty-string default when no current batch is stored, so mBatchId is
        // not null when initFragment unwraps it.
        mBatchId = Prefs.getString(PreferenceUtils.CURRENT_BATCH,"")
        dateOfBirth = intent.getStringExtra("date_of_birth")
        progress = findViewById<ProgressBar>(R.id.schedule_progress)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val fab = findViewById<FloatingActionButton>(R.id.fab)
        fab.setOnClickListener {
            scheduleListFragment.showAddSchedule()
        }
        initFragment()
    }

    override fun onListFragmentInteraction(item: VaccinationSchedule) {
        VaccinationScheduleDetailsActivity.start(this,item.id,item.title)
    }

    override fun onUseSchedule(schedule: VaccinationSchedule) {
        // The caller gets the chosen schedule's id with RESULT_OK.
        setResult(Activity.RESULT_OK,Intent().putExtra("schedule_id", schedule.id))
        finish()
    }

    override fun updateSchedule(schedule: VaccinationSchedule) {
    }

    override fun onRemoveSchedule(scheduleId: String) {
        // Marks the result as OK with no data and does not close the screen. A later onUseSchedule
        // replaces it, because the last setResult before finishing is the one delivered to a
        // caller that launched this screen for a result.
        setResult(Activity.RESULT_OK,Intent())
    }

    override fun showProgress(isLoading: Boolean) {
        this.progress!!.visibility = if(isLoading) View.VISIBLE else View.GONE
    }

    private fun initFragment(){
        scheduleListFragment = supportFragmentManager.findFragmentById(R.id.schedule_fragment) as ScheduleListFragment
        val batchId = mBatchId!!
        val scheduleRepository = RepositoryUtils.getScheduleRepo(this)

        // The presenter is not kept in a field. This activity never calls it directly and talks
        // only to the fragment.
        VaccinationSchedulePresenter(batchId,scheduleRepository,scheduleListFragment)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The item is added in code rather than from a menu resource. Its listener returns true,
        // so the click is consumed and onOptionsItemSelected is not called for it.
        menu.add("Refresh").setIcon(R.drawable.ic_action_refresh)
            .setOnMenuItemClickListener {
                scheduleListFragment.refresh()
                true
            }.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return super.onCreateOptionsMenu(menu)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up closes the screen, and the item still goes on to super, whose return value is passed
        // back.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    companion object{
        fun start(context:Context, farmId:String, currentSchedule: String){
            val intent = Intent(context,VaccinationScheduleActivity::class.java)
            intent.putExtra("farm_id",farmId)
            intent.putExtra("schedule_id",currentSchedule)
            context.startActivity(intent)
        }
    }
}
