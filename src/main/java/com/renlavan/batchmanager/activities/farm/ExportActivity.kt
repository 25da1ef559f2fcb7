package com.renlavan.batchmanager.activities.farm

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.activities.BaseActivity
import com.renlavan.batchmanager.fragments.export.ExportFragment

/**
 * Exports a batch of the farm to an Excel file, through the steps of [ExportFragment].
 */
class ExportActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_export)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.let {
            it.title = "Export"
            it.setDisplayHomeAsUpEnabled(true)
        }

        // The farm tab passes the farm id, which matches no batch, so the batch is picked in the
        // first step; the batch screen passes its batch id, which preselects that batch.
        if (savedInstanceState == null) {
            addFragment(ExportFragment.newInstance(intent.getStringExtra(EXTRA_ID) ?: ""), R.id.export_container)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val EXTRA_ID = "farm_id"

        fun starts(context: Context, farmId: String) {
            val intent = Intent(context, ExportActivity::class.java)
            intent.putExtra(EXTRA_ID, farmId)
            context.startActivity(intent)
        }
    }
}
