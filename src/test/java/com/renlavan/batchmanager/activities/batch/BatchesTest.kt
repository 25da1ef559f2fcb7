/*
 * Drives the batch screens under Robolectric as a signed-in user and checks each action against
 * what is stored. It covers the list and its form, the home and details screens, and the batch's
 * users. Each test either builds an activity directly or picks up the one a click started with
 * follow, runs the main looper, and reads batches and batch users back from the local database
 * through onDisk. Saves finish asynchronously, so each check on stored data first waits on the
 * same condition with waitFor and then asserts it outright. The private helpers at the end fill
 * the add-person dialogs and read form errors and user rows.
 */
package com.renlavan.batchmanager.activities.batch

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.pixplicity.easyprefs.library.Prefs
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.SignedInTest
import com.renlavan.batchmanager.backend.Backend
import com.renlavan.batchmanager.data.UserDataSource
import com.renlavan.batchmanager.data.local.AppDatabase
import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.data.models.BatchUser
import com.renlavan.batchmanager.data.models.Farm
import com.renlavan.batchmanager.data.models.User
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URI
import java.util.UUID
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class BatchesTest : SignedInTest() {

    /**
     * Creates a batch through the list's form, then checks the stored fields, the purchase expense
     * and the listing on a fresh list screen.
     */
    @Test
    fun newBatchFromTheListIsListedAndItsPurchaseIsAnExpense() {
        val list = Robolectric.buildActivity(BatchListActivity::class.java).setup().visible().get()
        list.findViewById<View>(R.id.new_batch_button).performClick()
        val form = follow<BatchFormActivity>(list)
        form.findViewById<EditText>(R.id.batch_input_name).setText("House One")
        form.findViewById<EditText>(R.id.batch_input_type).setText("Broilers")
        form.findViewById<EditText>(R.id.batch_input_date).setText("2024-01-01")
        form.findViewById<EditText>(R.id.batch_input_quantity).setText("500")
        form.findViewById<EditText>(R.id.batch_input_rate).setText("2.5")
        form.findViewById<View>(R.id.batch_save_btn).performClick()
        // Both the form closing and a stored batch are awaited, because the assertions below read
        // the stored batch at once.
        waitFor { form.isFinishing && batches().isNotEmpty() }
        assertTrue(form.isFinishing)

        val batch = batches().single()
        // No supplier was entered, so the stored batch must carry the "Unknown Supplier" default.
        assertEquals(listOf("House One", "Broilers", 500, "Unknown Supplier"), listOf(batch.name, batch.type, batch.quantity, batch.supplier))
        waitFor { onDisk { db.expenseDao().listExpenses(batch.id) }.isNotEmpty() }
        // The purchase expense is quantity times rate: 500 birds at 2.5 gives 1250.
        assertEquals(1250f, onDisk { db.expenseDao().listExpenses(batch.id).single().amount })
        // A new list activity has to load the batches itself, so finding the name there shows the
        // batch was stored and not just held by the first screen.
        val again = Robolectric.buildActivity(BatchListActivity::class.java).setup().visible().get()
        idle()
        assertTrue(texts(again.window.decorView).contains("House One"))
    }

    /**
     * Saves an empty form to check each required-field message, then edits a closed batch and
     * checks that the edit leaves its status and close date alone.
     */
    @Test
    fun formChecksShowTheirMessagesAndAnEditKeepsTheCloseDate() {
        val form = Robolectric.buildActivity(BatchFormActivity::class.java).setup().get()
        form.findViewById<View>(R.id.batch_save_btn).performClick()
        idle()
        // With every field empty, the form must stay open and show one error under each label.
        assertFalse(form.isFinishing)
        assertEquals("Please add a batch name.", error(form, R.id.batch_label_name))
        assertEquals("Please select the breed of chicken.", error(form, R.id.batch_label_type))
        assertEquals("Please add the number of birds received.", error(form, R.id.batch_label_quantity))
        assertEquals("Invalid amount", error(form, R.id.batch_label_rate))
        // A lone dot is not a number, so the rate keeps the same error.
        form.findViewById<EditText>(R.id.batch_input_rate).setText(".")
        form.findViewById<View>(R.id.batch_save_btn).performClick()
        assertEquals("Invalid amount", error(form, R.id.batch_label_rate))

        // The batch is stored already closed and dated, so the edit below can show that it keeps
        // both.
        val closed = saved(Batch("2024-01-01", "Old House", "Hatchery", 300, 2.0, "Layers", "1", PreferenceUtils.getUserId(), PreferenceUtils.getFarmId()).apply {
            status = "closed"; closeDate = "2024-06-01"
        })
        // Opening the form with a batch_id extra loads that batch for editing, which is why the
        // name field shows "Old House".
        val edit = Robolectric.buildActivity(BatchFormActivity::class.java, android.content.Intent(app, BatchFormActivity::class.java).putExtra("batch_id", closed.id)).setup().get()
        idle()
        assertEquals("Old House", edit.findViewById<EditText>(R.id.batch_input_name).text.toString())
        edit.findViewById<EditText>(R.id.batch_input_quantity).setText("280")
        edit.findViewById<View>(R.id.batch_save_btn).performClick()
        // Only the quantity changes; every other field in the list below must come back as it was
        // stored.
        waitFor { batches().single().quantity == 280 }
        val after = batches().single()
        assertEquals(listOf(280, "Old House", "Hatchery", "closed", "2024-06-01"), listOf(after.quantity, after.name, after.supplier, after.status, after.closeDate))
    }

    /**
     * Follows one batch from its home screen to details, closes it from the menu, finds it among
     * the archived batches, reopens it and deletes it.
     */
    @Test
    fun detailsClosesReopensAndDeletesTheBatch() {
        val batch = saved(newBatch("House Two"))
        val home = Robolectric.buildActivity(BatchHomeActivity::class.java, android.content.Intent().putExtra("batch_id", batch.id)).setup().get()
        idle()
        assertEquals("House Two", home.findViewById<TextView>(R.id.batch_title).text.toString())
        home.findViewById<View>(R.id.batch_card).performClick()
        val details = follow<BatchDetailsActivity>(home)
        // The delete item is already visible to this user before any action.
        assertTrue(details.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_delete_batch).isVisible)

        shadowOf(details).clickMenuItem(R.id.action_archive_batch)
        // Closing goes through a confirmation dialog before the status becomes closed.
        confirm()
        waitFor { batches().single().status == "closed" }
        assertEquals("closed", batches().single().status)
        // After closing, the details screen starts the batch list, and that list's menu then opens
        // the archived batches.
        val list = follow<BatchListActivity>(details)
        shadowOf(list).clickMenuItem(R.id.action_archived)
        val archived = follow<ArchivedBatchesActivity>(list)
        assertTrue(texts(archived.window.decorView).contains("House Two"))

        // A fresh details screen built from the same intent reads the now-closed batch, so once it
        // has loaded, its archive item should read Re-open Batch.
        val reopen = Robolectric.buildActivity(BatchDetailsActivity::class.java, details.intent).setup().get()
        val reopenItem = reopen.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_archive_batch)
        // Runs the looper up to 20 times and stops idling as soon as the title has switched.
        repeat(20) { if (reopenItem.title != "Re-open Batch") idle() }
        assertEquals("Re-open Batch", reopenItem.title)
        shadowOf(reopen).clickMenuItem(R.id.action_archive_batch)
        waitFor { batches().single().status == "normal" }
        // Reopening sets the status back to normal and clears closeDate.
        assertEquals(listOf("normal", null), batches().single().let { listOf(it.status, it.closeDate) })
        val archive = { reopen.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_archive_batch).title }
        // The menu title is awaited separately from the stored status, since it changes only when
        // the screen sees the update.
        waitFor { archive() == "Close Batch" }
        assertEquals("Close Batch", archive())
        // The home screen followed each change of the batch with its one feature grid.
        assertEquals(1, home.findViewById<RecyclerView>(R.id.features_list).itemDecorationCount)

        // Delete also asks for confirmation; the details screen is finishing right away, before
        // the stored batch is gone.
        shadowOf(reopen).clickMenuItem(R.id.action_delete_batch)
        confirm()
        assertTrue(reopen.isFinishing)
        waitFor { batches().isEmpty() }
        assertTrue(batches().isEmpty())
        // The home screen was still showing the deleted batch, and it is expected to finish as
        // well.
        assertTrue(home.isFinishing)
    }

    /**
     * Adds users by email from the details menu, changes one user's role from that row's edit
     * dialog, and removes them.
     */
    @Test
    fun usersAreAddedByEmailChangedAndRemoved() {
        val batch = saved(newBatch("House Three"))
        val details = Robolectric.buildActivity(BatchDetailsActivity::class.java, android.content.Intent(app, BatchDetailsActivity::class.java)
            .putExtra("batch_id", batch.id).putExtra("batch_name", batch.name).putExtra("owner_id", batch.userId)).setup().visible().get()
        idle()
        // A new batch lists only its owner.
        assertEquals(listOf("Owner"), users(batch).map { it.role })

        // An address with no account adds nobody, so the count stays at one.
        addByEmail(details, "nobody@farm.test")
        assertEquals(1, users(batch).size)
        addByEmail(details, mate)
        assertEquals("Mate has been added!", ShadowToast.getTextOfLatestToast())
        // The role picked in addByEmail's second dialog gives Mate the Worker role.
        assertEquals("Worker", users(batch).single { it.name == "Mate" }.role)

        val mateRow = rowOf(details, "Mate")
        mateRow.findViewById<View>(R.id.death_button_edit).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 3, 3)
        waitFor { users(batch).single { it.name == "Mate" }.role == "Guest" }
        assertEquals("Guest", users(batch).single { it.name == "Mate" }.role)

        // Removing a user is confirmed first; afterwards only the owner remains.
        rowOf(details, "Mate").findViewById<View>(R.id.death_button_delete).performClick()
        confirm()
        assertEquals(listOf("Owner"), users(batch).map { it.role })
    }

    /**
     * Uses a batch owned by someone else, with the signed-in user added as a Worker, and checks
     * that details offers editing only.
     */
    @Test
    fun aWorkerMayEditTheBatchButNotDeleteCloseOrManageItsUsers() {
        val batch = saved(newBatch("House Four").apply { userId = "someone-else" })
        // Ties the signed-in user to the batch as a Worker; the add's callback results are
        // ignored, and idle lets it finish before details opens.
        val worker = BatchUser("bu-1", batch.id, PreferenceUtils.getUserId(), "Me", "Worker", "owner@farm.test", "someone-else", "today")
        RepositoryUtils.getBatchRepo(app).addUser(worker, object : BaseDataSource.DataItemCallback<String> {
            override fun onDataItemLoaded(data: String) {}
            override fun onDataItemNotAvailable() {}
            override fun onError(message: String) {}
        })
        idle()
        val details = Robolectric.buildActivity(BatchDetailsActivity::class.java, android.content.Intent(app, BatchDetailsActivity::class.java)
            .putExtra("batch_id", batch.id).putExtra("batch_name", batch.name).putExtra("owner_id", batch.userId)).setup().visible().get()
        idle()
        val menu = details.findViewById<Toolbar>(R.id.toolbar).menu
        // The expected values follow the item order: edit is visible, while delete, close and
        // add-person are hidden.
        assertEquals(listOf(true, false, false, false), listOf(R.id.action_edit_batch, R.id.action_delete_batch, R.id.action_archive_batch, R.id.action_add_person)
            .map { menu.findItem(it).isVisible })
        val row = rowOf(details, "Me")
        // The worker's own row also hides its edit and delete buttons.
        assertEquals(listOf(View.GONE, View.GONE), listOf(R.id.death_button_edit, R.id.death_button_delete).map { row.findViewById<View>(it).visibility })
    }

    /**
     * Runs the two-step add: enter the address and accept it, then pick position 2 in the list
     * dialog that follows, which the test above expects to give the Worker role.
     */
    private fun addByEmail(details: Activity, email: String) {
        shadowOf(details).clickMenuItem(R.id.action_add_person)
        val input = ShadowDialog.getLatestDialog() as AlertDialog
        input.findViewById<EditText>(R.id.dialog_input)!!.setText(email)
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 2)
        idle()
    }




    /**
     * Returns null when the label shows no error.
     */
    private fun error(activity: Activity, label: Int) = activity.findViewById<TextInputLayout>(label).error?.toString()

    private fun users(batch: Batch) = onDisk { db.batchDao().getBatchUsers(batch.id) }

    /**
     * Searches the batch user list for the row that shows the name.
     */
    private fun rowOf(activity: Activity, name: String): View = rowOf(activity.findViewById<RecyclerView>(R.id.batch_user_list), name)
}
