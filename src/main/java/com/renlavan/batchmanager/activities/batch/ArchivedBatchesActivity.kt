/*
 * Screen listing a farm's closed batches, opened through start with the farm id as an extra.
 * onCreate finds the BatchListFragment in batch_list_archived and passes it to a
 * BatchListPresenter, along with the farm id, the flag true and the batch repository. Taps in that
 * list come back through onBatchListFragmentInteraction, which asks the presenter to open the
 * tapped batch's details.
 */
package com.renlavan.batchmanager.activities.batch

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.widget.Toolbar

import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.activities.BaseActivity
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import com.renlavan.batchmanager.fragments.batch.BatchListFragment
import com.renlavan.batchmanager.presenters.BatchListPresenter
import com.renlavan.batchmanager.data.models.Batch

class ArchivedBatchesActivity : BaseActivity(), BatchListFragment.OnBatchListInteractionListener {
    /**
     * lateinit, so reading it before onCreate assigns it throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var mPresenter: BatchListPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_archived_batches)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar!!.title = "Closed Batches"
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val fragment = supportFragmentManager.findFragmentById(R.id.batch_list_archived) as BatchListFragment?
        val farmId = intent.getStringExtra(EXTRA_FARM_ID)
        // fragment!! throws if the layout has no fragment with this id. A launch without the extra
        // passes a null farmId.
        mPresenter = BatchListPresenter(farmId, true, RepositoryUtils.getBatchRepo(this), fragment!!)
    }

    /**
     * Left empty, so this screen shows no ad.
     */
    override fun showAd() {

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBatchListFragmentInteraction(batch: Batch) {
        mPresenter.openBatchDetails(batch)
    }

    /**
     * GONE rather than INVISIBLE, so the progress bar takes no space while nothing is loading.
     */
    override fun showProgress(isLoading: Boolean) {
        findViewById<ProgressBar>(R.id.progress)!!.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    companion object {
        private val EXTRA_FARM_ID = "farm_id"

        /**
         * Stores the farm id under the same key that onCreate reads.
         */
        fun start(context: Context, farmId: String) {
            val archivedBatches = Intent(context, ArchivedBatchesActivity::class.java)
            archivedBatches.putExtra(EXTRA_FARM_ID, farmId)
            context.startActivity(archivedBatches)
        }
    }
}
