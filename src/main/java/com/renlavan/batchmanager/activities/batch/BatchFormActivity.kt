/*
 * Hosts the batch form fragment for both creating and editing a batch. The mode depends on whether
 * the launching intent carries a batch id. It builds a BatchFromPresenter from that id, the batch
 * repository and the fragment, and keeps no reference to it. The toolbar's up button shows a close
 * icon and only finishes the screen.
 */
package com.renlavan.batchmanager.activities.batch

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.widget.Toolbar

import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.activities.BaseActivity
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import com.renlavan.batchmanager.fragments.batch.BatchFormFragment
import com.renlavan.batchmanager.presenters.BatchFromPresenter

class BatchFormActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_batch_form)
        
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_action_close)
        
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        
        
        val batchFormFragment: BatchFormFragment =
                supportFragmentManager.findFragmentById(R.id.batch_form_fragment) as BatchFormFragment
    
        // Null when launched with start(context, null), which gives the title "New Batch" and
        // isUpdateMode false.
        val batchId = intent.getStringExtra(EXTRA_BATCH_ID)
        title = if (batchId == null) "New Batch" else "Update Batch"
        
        val batchRepository = RepositoryUtils.getBatchRepo(this)
        val isUpdateMode = batchId != null
        // The presenter attaches itself to the fragment view
        BatchFromPresenter(batchId, batchRepository, batchFormFragment, isUpdateMode)
    }
    
    /**
     * Home finishes without saving; other items go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
    
    companion object {
        private const val EXTRA_BATCH_ID = "batch_id"
        
        /**
         * A null batchId is stored as a null extra, so getStringExtra returns null and the form
         * opens in create mode.
         */
        fun start(context: Context, batchId: String?) {
            val intent = Intent(context, BatchFormActivity::class.java)
            intent.putExtra(EXTRA_BATCH_ID, batchId)
            context.startActivity(intent)
        }
    }
}
