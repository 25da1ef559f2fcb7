/*
 * Hosts the vaccination form screen for adding or editing one vaccination within a schedule.
 * onCreate reads the schedule and vaccination ids from the launching intent, places a
 * VaccinationFormFragment in the frame and builds a VaccinationFromPresenter with that fragment as
 * its view, so the fragment must exist before the presenter is built. The options menu either
 * closes the screen, or asks the presenter to delete the vaccination and then closes it.
 */
package com.renlavan.batchmanager.activities.vaccination

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.activities.BaseActivity
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import com.renlavan.batchmanager.fragments.vaccination.VaccinationFormFragment
import com.renlavan.batchmanager.presenters.VaccinationFromPresenter

class VaccinationFormActivity : BaseActivity() {
    /**
     * Empty for a new vaccination. It is read again from the intent on every onCreate and used
     * later by the delete action.
     */
    private var vaccinationId: String? = null
    private var mPresenter: VaccinationFromPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vaccination_form)
        // The fragment is created first so the same instance can be added to the layout and handed
        // to the presenter as its view. After a recreation (rotation) the restored one is handed.
        val vaccinationFormFragment = (supportFragmentManager.findFragmentById(R.id.vaccination_form_frame)
            ?: VaccinationFormFragment.newInstance()) as VaccinationFormFragment
        val scheduleId = intent.getStringExtra(EXTRA_SCHEDULE_ID)
        vaccinationId = intent.getStringExtra(EXTRA_VACCINATION_ID)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // start() passes an empty id for a new vaccination
        toolbar.title= if(vaccinationId.isNullOrEmpty()) "New Vaccination" else "Edit vaccination"
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)


        // On recreation the fragment manager restores the fragment into the frame by itself, so
        // adding it again would put a second copy in the same container.
        if (savedInstanceState == null) addFragment(vaccinationFormFragment, R.id.vaccination_form_frame)

        val repo = RepositoryUtils.getVaccinationRepo(this)
        mPresenter = VaccinationFromPresenter(scheduleId,vaccinationId,repo,vaccinationFormFragment)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_vaccination_form, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            android.R.id.home->{
                finish()
                return true
            }
            R.id.action_delete_batch->{
                // The delete call is made before finish(), and finish() only schedules the
                // activity to close, so the presenter call still runs. The !! holds for launches
                // through start(), which always puts this extra.
                mPresenter!!.deleteVaccination(vaccinationId!!)
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object{
        private const val EXTRA_SCHEDULE_ID = "schedule_id"
        private const val EXTRA_VACCINATION_ID = "vaccination_id"
        fun start(context: Context,scheduleId:String,vaccinationId:String){
            val intent = Intent(context,VaccinationFormActivity::class.java)
            intent.putExtra(EXTRA_SCHEDULE_ID,scheduleId)
            intent.putExtra(EXTRA_VACCINATION_ID,vaccinationId)
            context.startActivity(intent)
        }
    }
}
