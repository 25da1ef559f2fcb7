/*
 * Shows one batch's details and its member list in two fragments from the layout, each driven by
 * its own presenter built from the batch id and owner id in the launching intent. Listener
 * callbacks hand the batch status and the viewer's role back here. The activity stores them and
 * calls invalidateOptionsMenu so that menu icons, titles and visibility follow them. Menu actions
 * go to the presenters: edit opens the form screen, delete and close ask for confirmation first,
 * and re-open runs at once.
 */
package com.renlavan.batchmanager.activities.batch

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView

import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.activities.BaseActivity
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.data.models.BatchUser
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import com.renlavan.batchmanager.fragments.batch.BatchDetailsFragment
import com.renlavan.batchmanager.fragments.batch.BatchUserFragment
import com.renlavan.batchmanager.presenters.AddUserPresenter
import com.renlavan.batchmanager.presenters.BatchDetailsPresenter

class BatchDetailsActivity : BaseActivity(), BatchDetailsFragment.OnBatchDetailsFragmentInteractionListener, BatchUserFragment.BatchUserListInteractionListener {
    private var batchId: String? = null
    private var presenter: BatchDetailsPresenter? = null
    private var batchUserPresenter: AddUserPresenter? = null
    /**
     * Empty until onBatchDetailsInteraction runs; any value other than "closed" makes the archive
     * item offer Close.
     */
    private var status: String = ""
    /**
     * Empty until onApplyPermissions runs; while empty, onPrepareOptionsMenu hides every action
     * item.
     */
    private var role: String = ""
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_batch_details)
    
        // Both extras are written by start(); ownerId is force-unwrapped below, so starting this
        // screen without an owner extra throws.
        batchId = intent.getStringExtra(EXTRA_BATCH_ID)
        val ownerId = intent.getStringExtra(EXTRA_BATCH_OWNER)
    
        findViewById<Toolbar>(R.id.toolbar).title = "Details"
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    
        // The casts need both fragment ids in activity_batch_details; a missing fragment makes the
        // cast throw.
        val fragment: BatchDetailsFragment =
                supportFragmentManager.findFragmentById(R.id.batch_details_fragment) as BatchDetailsFragment
        val userFragment: BatchUserFragment =
                supportFragmentManager.findFragmentById(R.id.batch_user_fragment) as BatchUserFragment
        // This presenter takes the nullable batchId as is, while AddUserPresenter below needs it
        // non-null.
        presenter = BatchDetailsPresenter(batchId, RepositoryUtils.getBatchRepo(this), fragment)
        batchUserPresenter = AddUserPresenter(
                batchId!!, ownerId!!, RepositoryUtils.getBatchRepo(this),
                RepositoryUtils.getUserRepo(this), userFragment
        )
        
    }
    
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.batch_details_menu, menu)
        return true
    }
    
    /**
     * Example: status "closed" and role "Worker" give the archive item the unarchive icon and the
     * title "Re-open Batch", but it stays hidden, so only edit shows.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(R.id.action_archive_batch)
            .setIcon(if (status == "closed") R.drawable.ic_action_unarchive else R.drawable.ic_action_archive)
        menu.findItem(R.id.action_archive_batch).title =
                if (status == "closed") "Re-open Batch" else "Close Batch"
        menu.findItem(R.id.action_delete_batch).isVisible = role == "Admin"
        menu.findItem(R.id.action_edit_batch).isVisible = role == "Worker" || role == "Admin"
        menu.findItem(R.id.action_archive_batch).isVisible = role == "Admin"
        menu.findItem(R.id.action_add_person).isVisible = role == "Admin"
        return super.onPrepareOptionsMenu(menu)
    }
    
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        
        if (id == R.id.action_edit_batch) {
            BatchFormActivity.start(this, batchId!!)
            return true
        } else if (id == R.id.action_delete_batch) {
            deleteBatch()
            return true
        } else if (id == R.id.action_archive_batch) {
            // Re-opening needs no confirmation. The status is set to "normal" locally so the menu
            // switches back to Close without waiting for a details callback.
            if (status == "closed") {
                // The current member list from the user presenter is passed with the close/re-open
                // request.
                presenter!!.closeBatch(false, batchUserPresenter!!.getUsers())
                status = "normal"
                invalidateOptionsMenu()
                toast(getString(R.string.re_open_message))
            } else {
                archiveBatch()
            }
        } else if (id == android.R.id.home) {
            finish()
        } else if (id == R.id.action_add_person) {
            batchUserPresenter!!.addByEmail()
        }
        
        // Archive, home and add-person fall through to the superclass result instead of returning
        // true.
        return super.onOptionsItemSelected(item)
    }
    
    /**
     * Closing asks for confirmation first; on confirm it sends the member list with the close
     * request, then opens the batch list screen.
     */
    private fun archiveBatch() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.close_batch_dialog_title))
        builder.setMessage(getString(R.string.close_batch_message))
        builder.setPositiveButton(getString(R.string.action_close)) { dialog, _ ->
            dialog.dismiss()
            presenter!!.closeBatch(true, batchUserPresenter!!.getUsers())
            toast("Batch has been closed")
            BatchListActivity.start(this)
        }
        builder.setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
        builder.create().show()
    }
    
    /**
     * On confirm the batch is deleted through the presenter and this screen finishes; cancel only
     * dismisses.
     */
    private fun deleteBatch() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Delete Batch")
        builder.setMessage("Are you sure you want to delete this batch?\n\nAll the information about the batch will be lost forever.")
        builder.setPositiveButton("DELETE") { dialog, _ ->
            presenter!!.deleteBatch(batchId!!)
            dialog.dismiss()
            toast("Batch has been deleted")
            finish()
        }
        builder.setNegativeButton("CANCEL") { dialog, _ -> dialog.dismiss() }
        builder.create().show()
    }
    
    
    /**
     * A null batch throws here; the stored status drives the archive item's icon and title.
     */
    override fun onBatchDetailsInteraction(batch: Batch?) {
        status = batch!!.status
        invalidateOptionsMenu()
    }
    
    /**
     * The role goes both to the menu and to the user presenter, so the member list and the menu
     * use the same permissions.
     */
    override fun onApplyPermissions(role: String?) {
        this.role = role!!
        invalidateOptionsMenu()
        batchUserPresenter!!.applyPermissions(role)
    }
    
    override fun onItemClick(user: BatchUser) {
    
    }
    
    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }
    
    override fun onUpdate(user: BatchUser, role: String) {
        batchUserPresenter!!.changeRole(user, role)
    }
    
    /**
     * The user is removed only after the Remove button is pressed; Cancel leaves the list
     * unchanged.
     */
    override fun onRemove(user: BatchUser) {
        AlertDialog.Builder(this)
            .setTitle("Remove " + user.name)
            .setMessage("Do you want to remove " + user.name + " from this batch?")
            .setPositiveButton("Remove") { _: DialogInterface, _: Int ->
                batchUserPresenter!!.removeUser(user)
            }
            .setNegativeButton(
                    "Cancel"
            ) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
            .show()
    }
    
    /**
     * Shows or hides the member-list progress bar; GONE also frees its space in the layout.
     */
    override fun showProgress(isShow: Boolean) {
        findViewById<ProgressBar>(R.id.batch_user_progress).visibility =
                if (isShow) View.VISIBLE else View.GONE
    }
    
    /**
     * Hides the whole users card when there are no members.
     */
    override fun showHasUsers(hasUsers: Boolean) {
        findViewById<CardView>(R.id.users_card).visibility = if (hasUsers) View.VISIBLE else View.GONE
    }
    
    companion object {
        private const val EXTRA_BATCH_ID = "batch_id"
        private const val EXTRA_BATCH_NAME = "batch_name"
        private const val EXTRA_BATCH_OWNER = "owner_id"
    
        /**
         * The only launch path here that sets all three extras onCreate reads.
         */
        fun start(context: Context, batchId: String, batchName: String, ownerId: String) {
            val intent = Intent(context, BatchDetailsActivity::class.java)
            intent.putExtra(EXTRA_BATCH_ID, batchId)
            intent.putExtra(EXTRA_BATCH_NAME, batchName)
            intent.putExtra(EXTRA_BATCH_OWNER, ownerId)
            context.startActivity(intent)
        }
    }
}
