/*
 * Prepares a signed-in user's farm before the batch list opens. The farm lookup answers first: an
 * existing farm is saved and allGood runs at once, while an empty result creates a farm named My
 * Farm, saves its id, runs a full sync and only then calls allGood. allGood fires loads for farms
 * and for each batch's records with empty callbacks, then starts the batch list and closes this
 * screen. Each stage and failure is written into the status text view, and a failure leaves the
 * screen showing it with no retry.
 */
package com.renlavan.batchmanager

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.renlavan.batchmanager.activities.batch.BatchListActivity
import com.renlavan.batchmanager.activities.user.LoginActivity
import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.BatchDataSource
import com.renlavan.batchmanager.data.FarmDataSource
import com.renlavan.batchmanager.data.firestore.FarmFireStore
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.data.models.Death
import com.renlavan.batchmanager.data.models.Eggs
import com.renlavan.batchmanager.data.models.Farm
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.data.sync.Sync
import com.renlavan.batchmanager.data.sync.SyncListener
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import com.renlavan.batchmanager.services.Alarm

class SetupActivity : AppCompatActivity() {

    /**
     * Assigned only after the login check passes, so findFarms and createFarm must not run before
     * onCreate reaches that point.
     */
    private lateinit var farmFireStore: FarmFireStore

    // The farms listener stays registered, so only its first answer decides; the farm created
    // from it would otherwise start the batch list a second time, before the sync ends.
    private var farmsFound = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup)

        // finish() only schedules the close, so the return keeps findFarms from running with no user.
        if(PreferenceUtils.isNotLoggedIn()) {
            LoginActivity.start(this)
            finish()
            return
        }

        farmFireStore =
            FarmFireStore()

        findFarms()

        // Scheduled right after the farm lookup is started, whatever its outcome.
        Alarm.setAlarm(this)
    }

    private fun findFarms() {
        showMessage(getString(R.string.process_finding_farm))
        val ownerId = PreferenceUtils.getUserId()
        farmFireStore.observeFarms(object : FarmDataSource.FarmListCallback {
            override fun onLoad(farms: List<Farm>) {
                if (farmsFound) return
                farmsFound = true
                if(farms.isNotEmpty()) {
                    // With several farms, only the first one in the returned order is kept, and
                    // the whole farm is saved, not just its id.
                    val farm = farms[0]
                    PreferenceUtils.setFarm(farm)
                    allGood()
                } else {
                    createFarm()
                }
            }

            // A failure leaves farmsFound false, so a later answer from the same listener can
            // still continue the setup.
            override fun onFail(message: String) {
                showMessage(message)
            }
        }, ownerId)
    }

    private fun createFarm() {
        showMessage(getString(R.string.process_create_farm))
        val ownerId = PreferenceUtils.getUserId()
        val farm = Farm(ownerId, "My Farm")
        farmFireStore.createFarm(farm, object : FarmDataSource.FarmCallback {
            override fun onLoad(farm: Farm) {
                showMessage(getString(R.string.create_farm_complete))
                // The callback's farm parameter shadows the local one, so the stored id is the one
                // the store returned.
                PreferenceUtils.setFarmId(farm.id)
                synchronize()
            }

            override fun onFail(message: String) {
                showMessage(message)
            }
        })
    }

    private fun synchronize() {
        showMessage(getString(R.string.process_sync))
        // setListener returns the Sync instance, which lets syncAll run in the same chain; allGood
        // runs only on success, and a failure stops the setup on the message.
        Sync.getInstance().setListener(object : SyncListener {
            override fun onSuccess() {
                showMessage(getString(R.string.sync_complete))
                allGood()
            }

            override fun onFail() {
                showMessage("Synchronization Failed")
            }
        }).syncAll(this)
    }

    /**
     * Reads the farm id saved by one of the two earlier paths. The callbacks below are empty, so
     * nothing here waits for or reacts to results or errors, and the batch list starts as soon as
     * these calls return.
     */
    private fun allGood() {

        //Load user farms
        RepositoryUtils.getFarmRepo(this).getFarms(PreferenceUtils.getUserId(), object : FarmDataSource.FarmListCallback {
            override fun onLoad(farms: List<Farm>) {
            }

            override fun onFail(message: String) {

            }
        })

        //Load the data of all batches
        RepositoryUtils.getBatchRepo(this).getAllBatches(PreferenceUtils.getFarmId(), object : BatchDataSource.LoadBatchesCallback {
            override fun onBatchesLoaded(batches: List<Batch>) {
                batches.forEach { batch ->
                    RepositoryUtils.getEggsRepo(this@SetupActivity).getAll(batch.id, object : BaseDataSource.DataLoadCallback<Eggs> {
                        override fun onDataLoaded(data: List<Eggs>) {
                        }

                        override fun onEmptyData() {
                        }

                        override fun onError(message: String) {
                        }
                    })

                    RepositoryUtils.getDeathRepo(this@SetupActivity).getAll(batch.id, object : BaseDataSource.DataLoadCallback<Death> {
                        override fun onDataLoaded(data: List<Death>) {
                        }

                        override fun onEmptyData() {
                        }

                        override fun onError(message: String) {
                        }
                    })

                    // These two are keyed by farm id but sit inside the batch loop, so they are
                    // called once per batch.
                    RepositoryUtils.getExpensesLiveRepo(this@SetupActivity).listFarmExpenses(batch.farmId)
                    RepositoryUtils.getSalesLiveRepo(this@SetupActivity).listFarmSales(batch.farmId)

                    RepositoryUtils.getFeedsRepo(this@SetupActivity).listFeeds(batch.id)
                    RepositoryUtils.getWeightRepository(this@SetupActivity).listWeights(batch.id)
                    RepositoryUtils.getWaterRepository(this@SetupActivity).listWaters(batch.id)
                }

            }

            override fun onDataNotAvailable() {

            }
        })

        BatchListActivity.start(this)
        finish()
    }

    private fun showMessage(message: String) {
        // The !! throws if the current layout has no status_message view.
        findViewById<TextView>(R.id.status_message)!!.text = message
    }

    companion object {

        fun start(context: Context) {
            val starter = Intent(context, SetupActivity::class.java)
            context.startActivity(starter)
        }
    }
}
