/*
 * Shows a screen of a batch's old feed records. It sets up a titled toolbar with Up enabled,
 * builds its own FeedsViewModel through the same factory as the feeding screen, and gives it the
 * batch id from the Intent. The options menu adds an item that opens a dialog explaining old
 * feeds. start packs the batch id under the same private key that onCreate reads.
 */
package com.renlavan.batchmanager.activities.feeds

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import com.renlavan.batchmanager.viewmodels.FeedsViewModel
import com.renlavan.batchmanager.viewmodels.ViewModelFactory

class FeedsOldActivity : AppCompatActivity() {
    private lateinit var viewModel: FeedsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feeds_old)

        with(findViewById<Toolbar>(R.id.toolbar)) {
            title = "Old Feeds"
        }
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val feedsRepo = RepositoryUtils.getFeedsRepo(this)
        val batchRepo = RepositoryUtils.getBatchRepo(this)
        val factory = ViewModelFactory.FeedsViewModelFactory(feedsRepo, batchRepo)
        viewModel = ViewModelProvider(this, factory)[FeedsViewModel::class.java]

        // The batch id is required: the !! below throws if the activity was started without the
        // extra.
        val batchId = intent.getStringExtra(BATCH_ID_EXTRA)

        viewModel.setBatchId(batchId!!)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_feeds_old, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Finishing does not return early, so Up also reaches the superclass call at the end.
        if (item.itemId == android.R.id.home) {
            finish()
        }

        if (item.itemId == R.id.action_why_old) {
            // The dialog's only button just dismisses it and leaves this screen open.
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Why old feeds")
            builder.setMessage(R.string.old_feeds_description)
            builder.setPositiveButton("Okay") { dialog, _ ->
                dialog.dismiss()
            }
            builder.show()
        }
        // The superclass result is returned for every item, including Up and the explanation item.
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val BATCH_ID_EXTRA = "batch_id"

        fun start(
            context: Context,
            batchId: String
        ) {
            val intent = Intent(context, FeedsOldActivity::class.java)
            intent.putExtra(BATCH_ID_EXTRA, batchId)

            context.startActivity(intent)
        }
    }
}
