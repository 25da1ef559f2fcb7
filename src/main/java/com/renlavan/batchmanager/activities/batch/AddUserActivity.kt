/*
 * Screen for managing the members of one batch, opened through start with the batch id and name as
 * intent extras. onCreate creates an AddUserPresenter with the batch id, the batch and user
 * repositories, and the fragment in add_user_fragment, which acts as the presenter's view. The
 * floating button, role changes and confirmed removals from the user list are all passed to that
 * presenter. Each of these paths depends on onCreate having run first.
 */
package com.renlavan.batchmanager.activities.batch

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.models.BatchUser
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import com.renlavan.batchmanager.fragments.batch.BatchUserFragment
import com.renlavan.batchmanager.presenters.AddUserPresenter
import com.renlavan.batchmanager.ui.AddUserContract

class AddUserActivity : AppCompatActivity(), BatchUserFragment.BatchUserListInteractionListener {

    /**
     * Assigned once in onCreate. Each use asserts it with !!, so it must not be reached before
     * that point.
     */
    private var mPresenter: AddUserPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_user)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Both extras are only guaranteed when the screen is opened through start. Any other
        // intent leaves them null.
        val batchId = intent.getStringExtra(EXTRA_BATCH_ID)
        val batchName = intent.getStringExtra(EXTRA_BATCH_NAME)

        supportActionBar!!.subtitle = batchName

        val batchRepository = RepositoryUtils.getBatchRepo(this)
        val userRepo = RepositoryUtils.getUserRepo(this)
        // The cast throws if the fragment in the layout does not implement AddUserContract.View.
        val userView = supportFragmentManager.findFragmentById(R.id.add_user_fragment) as AddUserContract.View
        mPresenter = AddUserPresenter(batchId, "", batchRepository, userRepo, userView)

        findViewById<FloatingActionButton>(R.id.add_batch_user_button).setOnClickListener { addUser() }
    }

    internal fun addUser() {
        mPresenter!!.addByEmail()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home arrow enabled in onCreate finishes the screen, but the item is still handed to
        // the superclass.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onUpdate(user: BatchUser, role: String) {
        mPresenter!!.changeRole(user, role)
    }

    /**
     * The presenter removes the user only after the dialog is confirmed. Cancel just dismisses it.
     */
    override fun onRemove(user: BatchUser) {
        AlertDialog.Builder(this)
                .setTitle("Remove " + user.name)
                .setMessage("Do you want to remove " + user.name + " from this batch?")
                .setPositiveButton("Remove") { dialog, which -> mPresenter!!.removeUser(user) }
                .setNegativeButton("Cancel") { dialog, which -> dialog.dismiss() }
                .show()
    }

    override fun onItemClick(user: BatchUser) {

    }

    /**
     * GONE rather than INVISIBLE, so the hidden bar takes up no layout space.
     */
    override fun showProgress(isShow: Boolean) {
        findViewById<ProgressBar>(R.id.batch_user_progress)!!.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    override fun showHasUsers(hasUsers: Boolean) {
    }

    companion object {

        /**
         * Shared by start and onCreate, so both sides always use the same keys.
         */
        private val EXTRA_BATCH_ID = "batch_id"
        private val EXTRA_BATCH_NAME = "batch_name"

        /**
         * Launch the screen through this method so that both extras read in onCreate are present.
         */
        fun start(context: Context, batchId: String, batchName: String) {
            val starter = Intent(context, AddUserActivity::class.java)
            starter.putExtra(EXTRA_BATCH_ID, batchId)
            starter.putExtra(EXTRA_BATCH_NAME, batchName)
            context.startActivity(starter)
        }
    }
}
