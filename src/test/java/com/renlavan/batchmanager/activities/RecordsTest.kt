package com.renlavan.batchmanager.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.pixplicity.easyprefs.library.Prefs
import com.renlavan.batchmanager.Heard
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.activities.batch.BatchHomeActivity
import com.renlavan.batchmanager.activities.feeds.FeedsOldActivity
import com.renlavan.batchmanager.backend.Backend
import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.BatchDataSource
import com.renlavan.batchmanager.data.ExpenseCategoriesDataSource
import com.renlavan.batchmanager.data.local.AppDatabase
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.data.models.BatchUser
import com.renlavan.batchmanager.data.models.Death
import com.renlavan.batchmanager.data.models.Eggs
import com.renlavan.batchmanager.data.models.Expense
import com.renlavan.batchmanager.data.models.ExpenseCategory
import com.renlavan.batchmanager.data.models.Farm
import com.renlavan.batchmanager.data.models.Feeding
import com.renlavan.batchmanager.data.models.Sale
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.data.repository.ExpenseCategoriesRepository
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import com.renlavan.batchmanager.ui.components.ExpenseCategoryEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.net.URI
import java.time.Duration
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.Executors

/**
 * The qualifiers give a tall 2000dp screen, so long record lists lay out their rows and the
 * isShown checks in views-based lookups can find them without scrolling.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.renlavan.batchmanager.activities"], qualifiers = "w400dp-h2000dp")
class RecordsTest {

    /**
     * The Robolectric application context, used to build intents, repositories and the database.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A getter, so each use asks AppDatabase for its instance instead of keeping one captured when
     * the test object is built.
     */
    private val db get() = AppDatabase.getInstance(context)
    /**
     * Room by default refuses queries on the main thread. onDisk runs direct DAO calls on this one
     * worker thread and blocks until they finish.
     */
    private val disk = Executors.newSingleThreadExecutor()
    /**
     * Three days old, 100 birds, owned by u1 on farm f1. The tests read its id for intents and
     * records, and the mortality test changes its quantity.
     */
    private val batch = Batch(LocalDate.now().minusDays(3).toString(), "House One", "Hatchery", 100, 2.5, "Layers", "0", "u1", "f1")

    // The user and farm as login and setup store them, and a batch the user owns.
    @Before
    fun signInWithABatch() {
        // The task this returns is not awaited; the screens opened later read the user id from
        // Prefs.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("farmer@example.com", "secret1")
        // u1 is the batch's owner, which the Worker test's comment calls Admin; joinAs later
        // switches this key to u2.
        Prefs.putString(PreferenceUtils.USER_ID, "u1")
        // The farm's last field, UGX, is what prefixes the totals checked in the expenses and
        // sales tests.
        PreferenceUtils.setFarm(Farm("f1", "u1", "Farm", "", "", "g", "UGX"))
        // The creation callback is ignored; screens opened afterwards wait for the batch through
        // waitFor.
        RepositoryUtils.getBatchRepo(context).saveBatch(batch, object : BatchDataSource.CreateBatchCallback {
            override fun onBatchCreated(batchId: String) {}
        })
    }

    // 200 birds: the dead birds (5, 9, 3) are not the mortality percentage (2, 4, 1).
    @Test
    fun mortalityIsAddedEditedAndDeleted() {
        // Raising the quantity on the shared object and then updating keeps the stored batch and
        // the in-memory one alike.
        batch.quantity = 200
        RepositoryUtils.getBatchRepo(context).updateBatch(batch)
        val screen = open("Mortality")
        // With no records yet, the empty-list message shows; it is checked to be gone once records
        // exist.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.message_view).visibility)
        screen.findViewById<View>(R.id.add_death_fab).performClick()
        // Saving the empty form must set the error on the count's layout rather than store a
        // record.
        click(screen, R.id.death_save)
        assertEquals("Please add how many died.", screen.findViewById<TextInputLayout>(R.id.death_label_count).error)
        // Each add opens the form from the fab, types the count and saves: 2 and then 3 give a
        // total of 5, printed with two digits as "05".
        add(screen, R.id.add_death_fab, R.id.death_input_count to "2", R.id.death_save)
        add(screen, R.id.add_death_fab, R.id.death_input_count to "3", R.id.death_save)
        waitFor { text(screen, R.id.record_summary) == "Total: 05 Birds" }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.message_view).visibility)

        // Expands today's group; the rows inside it are tapped next.
        tap(screen) { it.text.endsWith("Today") }
        tap(screen) { it.text == "2 Birds" }
        tap(screen, R.id.death_button_edit)
        val count = screen.findViewById<TextView>(R.id.death_input_count)
        // The record being edited holds 2, so it becomes 6, and the total goes 6 + 3 = 9.
        count.text = (count.text.toString().toInt() + 4).toString()
        click(screen, R.id.death_save)
        waitFor { text(screen, R.id.record_summary) == "Total: 09 Birds" }
        assertEquals("Total: 09 Birds", text(screen, R.id.record_summary))
        tap(screen) { it.text == "6 Birds" }
        // Deleting the 6 asks for confirmation; tapping its Delete leaves only the 3.
        tap(screen, R.id.death_button_delete)
        tap(screen) { it.text == "Delete" }
        waitFor { text(screen, R.id.record_summary) == "Total: 03 Birds" }
        assertEquals("Total: 03 Birds", text(screen, R.id.record_summary))

        // A Guest of the batch gets no add button, nor after the return button or a closed form.
        joinAs("Guest")
        // Each triple is a feature's screen text, its add fab id and its return fab id; for a
        // Guest the add fab must stay hidden through each of these paths.
        for ((feature, add, back) in listOf(Triple("Mortality", R.id.add_death_fab, R.id.return_fab),
                Triple("Water", R.id.add_water_fab, R.id.water_return_fab), Triple("Feeding", R.id.add_feeds_fab, R.id.feeds_return_fab))) {
            val guest = open(feature)
            // The role arrives after the screen opens, so the test first waits for the fab to be
            // hidden.
            waitFor { guest.findViewById<View>(add).visibility == View.GONE }
            assertEquals(View.GONE, guest.findViewById<View>(add).visibility)
            click(guest, back)
            // The feature is the failure message, so a failing loop names the screen.
            assertEquals(feature, View.GONE, guest.findViewById<View>(add).visibility)
            // Only the feeding screen has the new-entry and discard path checked below.
            if (feature != "Feeding") continue
            tap(guest) { it.text.endsWith("Today") }
            tap(guest, R.id.new_entry)
            click(guest, R.id.feeds_discard)
            assertEquals(View.GONE, guest.findViewById<View>(add).visibility)
        }
    }

    // The user becomes u2, a user of the owner's batch with the given role.
    private fun joinAs(role: String) {
        // Switched before the user is added, so the screens opened next read their role as u2.
        Prefs.putString(PreferenceUtils.USER_ID, "u2")
        // The row's id carries the role, so each role gets its own record. u1 is passed as the
        // batch owner's id and today as the date; all three callbacks are ignored.
        RepositoryUtils.getBatchRepo(context).addUser(BatchUser("bu-$role", batch.id, "u2", "Mate", role, "mate@example.com", "u1", LocalDate.now().toString()),
            object : BaseDataSource.DataItemCallback<String> {
                override fun onDataItemLoaded(data: String) {}
                override fun onDataItemNotAvailable() {}
                override fun onError(message: String) {}
            })
    }

    /**
     * Row layouts repeat the same ids, so this takes the first view with the id that is actually
     * shown rather than findViewById's first match.
     */
    private fun tap(screen: Activity, id: Int) {
        views(screen.window.decorView).first { it.id == id && it.isShown }.performClick()
        idle()
    }

    // Taps the row (the nearest clickable view) that shows a text passing the check.
    private fun tap(screen: Activity, check: (TextView) -> Boolean) {
        // Matches a shown TextView by the check. The click then goes to the nearest ancestor with
        // a listener, since the row, not its text, is what reacts.
        val text = views(screen.window.decorView).first { it is TextView && it.isShown && check(it) }
        // The walk stops when a parent is not a View, and first throws if no view on the way has a
        // click listener.
        generateSequence(text) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        idle()
    }

    @Test
    fun eggsAddIsHiddenWhileTheLicenceIsExpiredButRecordsAreEditedAndDeleted() {
        // Two records, today and yesterday: the summary totals 106. Raising the first record's
        // treys from 2 to 4 moves it to 166, so each trey counts 30.
        val eggs = RepositoryUtils.getEggsRepo(context)
        eggs.saveData(Eggs(batch.id, LocalDate.now().toString(), 2, 10, 1, 95))
        eggs.saveData(Eggs(batch.id, LocalDate.now().minusDays(1).toString(), 1, 5, 0, 95))
        val screen = open("Eggs")
        // The licence is expired here, so the add fab is hidden from the start and the upgrade
        // dialog is shown; editing and deleting still work.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.fab).visibility)
        assertEquals("Upgrade to use this feature", (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString())
        waitFor { text(screen, R.id.record_summary) == "Total: 106 Eggs" }
        assertEquals("Total: 106 Eggs", text(screen, R.id.record_summary))
        // The first shown date row is today's; tapping it opens that record's buttons.
        tap(screen) { it.id == R.id.eggs_textView_date }
        tap(screen, R.id.eggs_button_edit)
        screen.findViewById<TextView>(R.id.eggs_input_treys).text = ""
        click(screen, R.id.eggs_button_save)
        // An empty treys field must be refused with this error and nothing saved.
        assertEquals("Invalid number of treys.", screen.findViewById<TextInputLayout>(R.id.eggs_label_treys).error)
        screen.findViewById<TextView>(R.id.eggs_input_treys).text = "4"
        click(screen, R.id.eggs_button_save)
        waitFor { text(screen, R.id.record_summary) == "Total: 166 Eggs" }
        assertEquals("Total: 166 Eggs", text(screen, R.id.record_summary))
        tap(screen) { it.id == R.id.eggs_textView_date }
        tap(screen, R.id.eggs_button_delete)
        // The delete asks first; the message starts with this text.
        assertTrue(shows(screen, "Delete eggs for "))
        tap(screen) { it.text == "Delete" }
        // Deleting today's record leaves yesterday's 35.
        waitFor { text(screen, R.id.record_summary) == "Total: 35 Eggs" }
        assertEquals("Total: 35 Eggs", text(screen, R.id.record_summary))
        // Exactly one date row remains shown after the delete.
        assertEquals(1, views(screen.window.decorView).count { it.id == R.id.eggs_textView_date && it.isShown })
    }

    // Records kept from an earlier session stay listed after a save, a refresh drops the one the
    // server lost, and a record that is gone, or kept on this device alone, gets an answer.
    @Test
    fun eggsAndMortalityListTheWholeBatchAndAnswerForEachRecord() {
        // Checks that records from an earlier session are listed together with new ones.
        val eggs = RepositoryUtils.getEggsRepo(context)
        val deaths = RepositoryUtils.getDeathRepo(context)
        val today = LocalDate.now().toString()
        val earlier = Eggs(batch.id, today, 1, 5, 0, 95)
        val died = Death(batch.id, today, 2, "heat")
        // Belongs to another batch and is written only to the device, never to the store.
        val kept = Death("another batch", today, 1, "kept on this device")
        // Written straight into Room, as an earlier session would have left them, and then
        // mirrored in the document store below.
        onDisk { db.eggsDao().insertEggs(earlier); db.deathDao().insertDeath(died); db.deathDao().insertDeath(kept) }
        FirebaseFirestore.getInstance().collection("eggs").document(earlier.id).set(earlier)
        FirebaseFirestore.getInstance().collection("deaths").document(died.id).set(died)
        eggs.saveData(Eggs(batch.id, today, 2, 10, 1, 95))
        deaths.saveData(Death(batch.id, today, 3, "cold"))
        // Each repository's list answers, cached and refreshed, all hold both records, so the
        // distinct sizes are just [2].
        assertEquals(listOf(listOf(2), listOf(2)), listOf(sizes<Eggs> { eggs.getAll(batch.id, it) }, sizes<Death> { deaths.getAll(batch.id, it) }))

        FirebaseFirestore.getInstance().collection("eggs").document(earlier.id).delete()
        // The refresh must drop the record the store no longer holds, so every later list answer
        // has one record.
        eggs.refreshData()
        assertEquals(listOf(1), sizes<Eggs> { eggs.getAll(batch.id, it) })

        // Two lookups of an id that exists nowhere, and one of the device-only death under its own
        // batch id.
        val answers = listOf(Heard<Eggs>().also { eggs.getOne("gone", batch.id, it) },
            Heard<Death>().also { deaths.getOne("gone", batch.id, it) }, Heard<Death>().also { deaths.getOne(kept.id, kept.batchId, it) })
        waitFor { answers.all { it.answers.isNotEmpty() } }
        // The missing ids answer "not available"; the device-only death is found, and the map
        // turns it into its comment.
        assertEquals(listOf(listOf("not available"), listOf("not available"), listOf("kept on this device")),
            answers.map { heard -> heard.answers.map { (it as? Death)?.comment ?: it } })
    }

    // The distinct sizes of the lists that a load gives.
    private fun <T> sizes(load: (Heard<T>) -> Unit): List<Int> {
        // The Heard is built, handed to load, and then polled for a second answer.
        val heard = Heard<T>().also(load)
        waitFor { heard.answers.size >= 2 }
        // Distinct, so a cached list and a refreshed list of the same size count once.
        return heard.answers.map { (it as List<*>).size }.distinct()
    }

    @Test
    fun waterWeightAndFeedsTakeDecimalsAndRefuseEmptyFields() {
        // Water, body weight and feeding each refuse an empty field and a lone ".", and accept
        // decimals.
        val water = open("Water")
        add(water, R.id.add_water_fab, R.id.water_save)
        assertEquals("Add valid water", water.findViewById<TextInputLayout>(R.id.water_label_count).error)
        add(water, R.id.add_water_fab, R.id.water_input_quantity to ".", R.id.water_save)
        assertEquals("Add valid water", water.findViewById<TextInputLayout>(R.id.water_label_count).error)
        // 2.5 + 1.5 gives "Total: 4.0 Ltr".
        add(water, R.id.add_water_fab, R.id.water_input_quantity to "2.5", R.id.water_save)
        add(water, R.id.add_water_fab, R.id.water_input_quantity to "1.5", R.id.water_save)
        waitFor { text(water, R.id.record_summary) == "Total: 4.0 Ltr" }
        assertEquals("Total: 4.0 Ltr", text(water, R.id.record_summary))
        // A record opened for edit and discarded stays; the next entry is a new one.
        tap(water) { it.text.endsWith("Today") }
        tap(water) { it.text == "2.5 Ltr" }
        // The water rows reuse the death rows' edit button id.
        tap(water, R.id.death_button_edit)
        click(water, R.id.water_discard)
        // Had the discarded edit stayed the form's target, this 1 would replace the 2.5; adding it
        // makes 5.0, so it is a new record.
        add(water, R.id.add_water_fab, R.id.water_input_quantity to "1", R.id.water_save)
        waitFor { text(water, R.id.record_summary) == "Total: 5.0 Ltr" }
        assertEquals("Total: 5.0 Ltr", text(water, R.id.record_summary))

        val weight = open("Body Weight")
        add(weight, R.id.add_weight_fab, R.id.weight_save)
        assertEquals("Add valid weight", weight.findViewById<TextInputLayout>(R.id.weight_label_count).error)
        add(weight, R.id.add_weight_fab, R.id.weight_input_count to ".", R.id.weight_save)
        assertEquals("Add valid weight", weight.findViewById<TextInputLayout>(R.id.weight_label_count).error)
        // The average of 1000 and 1500.5 is 1250.25, shown as "1250 gm".
        add(weight, R.id.add_weight_fab, R.id.weight_input_count to "1000", R.id.weight_save)
        add(weight, R.id.add_weight_fab, R.id.weight_input_count to "1500.5", R.id.weight_save)
        waitFor { text(weight, R.id.record_summary) == "Avg: 1250 gm" }
        assertEquals("Avg: 1250 gm", text(weight, R.id.record_summary))

        val feeding = open("Feeding")
        add(feeding, R.id.add_feeds_fab, R.id.feeds_save)
        assertEquals("Please add quantity", feeding.findViewById<TextInputLayout>(R.id.feeds_label_count).error)
        // 2.5 + 10 gives "Total: 12.5 Kg".
        add(feeding, R.id.add_feeds_fab, R.id.feeds_input_count to "2.5", R.id.feeds_save)
        add(feeding, R.id.add_feeds_fab, R.id.feeds_input_count to "10", R.id.feeds_save)
        waitFor { text(feeding, R.id.record_summary) == "Total: 12.5 Kg" }
        assertEquals("Total: 12.5 Kg", text(feeding, R.id.record_summary))
        // A record opened for edit and left by Back stays; the next entry is a new one.
        tap(feeding) { it.text.endsWith("Today") }
        tap(feeding) { it.text == "2.5 Kg" }
        tap(feeding, R.id.death_button_edit)
        // Leaves the edit form by Back instead of discard; the added 1 must again be a new record,
        // 12.5 + 1 = 13.5.
        feeding.onBackPressed()
        idle()
        add(feeding, R.id.add_feeds_fab, R.id.feeds_input_count to "1", R.id.feeds_save)
        waitFor { text(feeding, R.id.record_summary) == "Total: 13.5 Kg" }
        assertEquals("Total: 13.5 Kg", text(feeding, R.id.record_summary))
    }

    @Test
    fun waterWeightAndFeedsAreEditedAndDeletedAndAddedAgainAfterAnEdit() {
        // Water is printed with one decimal: 2 + 4 = 6.0, 6 + 4 = 10.0, 6 alone, then 6 + 2 = 8.0.
        editDeleteAndAddAgain(open("Water"), R.id.add_water_fab, R.id.water_input_quantity, R.id.water_save,
            listOf("2.0 Ltr", "4.0 Ltr"), listOf("Total: 6.0 Ltr", "Total: 10.0 Ltr", "Total: 6.0 Ltr", "Total: 8.0 Ltr"))
        // Weight is averaged: (2+4)/2 = 3, (6+4)/2 = 5, 6 alone, then (6+2)/2 = 4.
        editDeleteAndAddAgain(open("Body Weight"), R.id.add_weight_fab, R.id.weight_input_count, R.id.weight_save,
            listOf("2 g", "4 g"), listOf("Avg: 3 gm", "Avg: 5 gm", "Avg: 6 gm", "Avg: 4 gm"))
        // Feeding totals the same way as water, in Kg.
        editDeleteAndAddAgain(open("Feeding"), R.id.add_feeds_fab, R.id.feeds_input_count, R.id.feeds_save,
            listOf("2.0 Kg", "4.0 Kg"), listOf("Total: 6.0 Kg", "Total: 10.0 Kg", "Total: 6.0 Kg", "Total: 8.0 Kg"))
    }

    @Test
    fun theFeedingMenuListsOldFeeds() {
        // An old-style feeding record exists only in the store's "feeds" collection; the old feeds
        // screen must list it.
        FirebaseFirestore.getInstance().collection("feeds").document("o1")
            .set(Feeding("o1", batch.id, LocalDate.now().minusDays(2).toString(), 250f, "Growers Mash"))
        val feeding = open("Feeding")
        // The screen's menu item starts the old feeds activity, which Robolectric records and the
        // test then builds itself.
        shadowOf(feeding).clickMenuItem(R.id.action_old_feeds)
        val old = Robolectric.buildActivity(FeedsOldActivity::class.java, shadowOf(feeding).nextStartedActivity).setup().visible().get()
        waitFor { shows(old, "Growers Mash") }
        // The stored 250f is shown as "250.0 g".
        assertTrue(shows(old, "250.0 g"))
    }

    // The owner is Admin; a Worker on someone else's batch may add feeds but not edit or delete them.
    @Test
    fun aWorkerAddsFeedsButMayNotEditOrDeleteThem() {
        // The current user becomes u2, a Worker on u1's batch.
        joinAs("Worker")
        val feeding = open("Feeding")
        // The role is loaded after the screen opens, so the test waits until the fab turns
        // visible.
        waitFor { feeding.findViewById<View>(R.id.add_feeds_fab).visibility == View.VISIBLE }
        add(feeding, R.id.add_feeds_fab, R.id.feeds_input_count to "3", R.id.feeds_save)
        waitFor { text(feeding, R.id.record_summary) == "Total: 3.0 Kg" }
        tap(feeding) { it.text.endsWith("Today") }
        tap(feeding) { it.text == "3.0 Kg" }
        // Both buttons of the Worker's own row are hidden.
        assertEquals(listOf(View.GONE, View.GONE), listOf(R.id.death_button_edit, R.id.death_button_delete).map { feeding.findViewById<View>(it).visibility })
    }

    @Test
    fun expensesAreEditedAndDeletedWithTheAddHiddenWhileTheLicenceIsExpired() = online { backend ->
        val today = LocalDate.now().toString()
        // A farm of its own, as the other tests' expenses stay in the device's database.
        PreferenceUtils.setFarm(Farm("f2", "u1", "Farm", "", "", "g", "UGX"))
        // Amounts 300 and 50 on farm f2; the screen is opened at farm level through its start
        // function.
        RepositoryUtils.getExpensesLiveRepo(context).create(Expense("e1", batch.id, "f2", today, "Feeds", "Mash", 300f, 0, "normal", 0))
        RepositoryUtils.getExpensesLiveRepo(context).create(Expense("e2", batch.id, "f2", today, "Drugs", "Vitamins", 50f, 0, "normal", 0))
        val expenses = open { ExpensesActivity.start(it, "0", "Farm") }
        // An expired licence hides the add fab, while edit and delete stay available.
        assertEquals(View.GONE, expenses.findViewById<View>(R.id.expenses_add_fab).visibility)
        waitFor { shows(expenses, "Vitamins") }
        tap(expenses) { it.text == "Mash" }
        tap(expenses, R.id.expense_button_edit)
        expenses.findViewById<TextView>(R.id.expense_input_amount).text = ""
        click(expenses, R.id.expense_save)
        assertEquals("Invalid amount", expenses.findViewById<TextInputLayout>(R.id.expense_label_amount).error)
        // An amount typed with a thousands comma must be accepted, and it is shown back as
        // "1,000".
        expenses.findViewById<TextView>(R.id.expense_input_amount).text = "1,000"
        click(expenses, R.id.expense_save)
        waitFor { shows(expenses, "1,000") }
        assertTrue(shows(expenses, "1,000"))

        // The delete's sync brings the other expense back from the backend: it stays in the farm's filter and list.
        tap(expenses) { it.text == "Vitamins" }
        tap(expenses, R.id.expense_button_delete)
        // Deletes Vitamins while the backend is held, so its answer comes after the refresh.
        confirmDelete(expenses, backend)
        // Waits until Mash's stored copy has a server id above 0, which the sync back from the
        // backend gives it.
        waitFor { onDisk { db.expenseDao().getExpenseById("e1").serverId } > 0 }
        lastSevenDays(expenses)
        // After filtering the last seven days, the total is Mash's 1,000 alone; the deleted 50
        // must not come back.
        waitFor { text(expenses, R.id.expense_textView_total) == "UGX 1,000" }
        assertTrue(shows(expenses, "Mash") && !shows(expenses, "Vitamins"))
        assertEquals("UGX 1,000", text(expenses, R.id.expense_textView_total))
        // After a reset, the list is the same as before: Mash without Vitamins.
        click(filterDialog(expenses), R.id.reset_filter_button)
        assertTrue(shows(expenses, "Mash") && !shows(expenses, "Vitamins"))
    }

    @Test
    fun salesAreListedEditedAndDeletedWithTheAddHiddenWhileTheLicenceIsExpired() = online { backend ->
        val today = LocalDate.now().toString()
        // 5 birds at 5000 each show "UGX 25,000"; 2 at 9000 show "UGX 18,000" and list as "2
        // Treys".
        RepositoryUtils.getSalesLiveRepo(context).create(Sale("s1", batch.id, "f1", "", today, "Birds", 5000f, 5, "", 0, "normal", 0))
        RepositoryUtils.getSalesLiveRepo(context).create(Sale("s2", batch.id, "f1", "", today, "Eggs", 9000f, 2, "", 0, "normal", 0))
        val sales = open { SalesActivity.start(it, "0", "Farm") }
        assertEquals(View.GONE, sales.findViewById<View>(R.id.sales_add_fab).visibility)
        // The expired licence also shows the upgrade dialog here.
        assertEquals("Upgrade to use this feature", (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString())
        waitFor { shows(sales, "2 Treys") }
        assertTrue(shows(sales, "5 Birds") && shows(sales, "UGX 25,000") && shows(sales, "UGX 18,000"))
        tap(sales) { it.text == "5 Birds" }
        tap(sales, R.id.sales_button_edit)
        // The edit form is filled from the record, item included.
        assertEquals("Birds", text(sales, R.id.sales_input_item))
        sales.findViewById<TextView>(R.id.sales_input_quantity).text = "7"
        click(sales, R.id.sales_save)
        waitFor { shows(sales, "7 Birds") }
        // Quantity 7 at 5000 gives 35,000.
        assertTrue(shows(sales, "UGX 35,000"))
        tap(sales) { it.text == "2 Treys" }
        tap(sales, R.id.sales_button_delete)
        // Deletes the eggs sale with the backend held, as for expenses.
        confirmDelete(sales, backend)
        waitFor { !shows(sales, "2 Treys") }
        assertFalse(shows(sales, "2 Treys"))
        // The delete's sync brings the other sale back from the backend: it stays in the farm's filter and list.
        waitFor { onDisk { db.salesDao().getSaleById("s1").serverId } > 0 }
        lastSevenDays(sales)
        // The seven-day filter's total is the remaining sale's 35,000.
        waitFor { text(sales, R.id.sales_textView_total) == "UGX 35,000" }
        assertTrue(shows(sales, "7 Birds"))
        assertEquals("UGX 35,000", text(sales, R.id.sales_textView_total))
        click(filterDialog(sales), R.id.reset_filter_button)
        // A reset must not bring the deleted sale back.
        assertTrue(shows(sales, "7 Birds") && !shows(sales, "2 Treys"))
    }

    @Test
    fun expensesFilteredByBatchAndPeriodShowTheirTotalUntilTheFilterIsCleared() {
        // A name of its own, as a rerun finds the batches of the run before in the picker.
        val name = "House " + UUID.randomUUID().toString().take(6)
        // Sixty days old, with a fresh name so the batch picker finds exactly this one.
        val house = Batch(LocalDate.now().minusDays(60).toString(), name, "Hatchery", 50, 2.5, "Broilers", "0", "u1", "f1")
        RepositoryUtils.getBatchRepo(context).saveBatch(house, object : BatchDataSource.CreateBatchCallback {
            override fun onBatchCreated(batchId: String) {}
        })
        val repo = RepositoryUtils.getExpensesLiveRepo(context)
        // Two days old and in range of the seven-day filter, on the new house.
        repo.create(Expense("f-e1", house.id, "f1", LocalDate.now().minusDays(2).toString(), "Litter", "Wood shavings", 120f, 0, "normal", 0))
        // Forty days old, out of the seven-day range.
        repo.create(Expense("f-e2", house.id, "f1", LocalDate.now().minusDays(40).toString(), "Litter", "Old sawdust", 80f, 0, "normal", 0))
        // On the shared batch, so the batch filter must hide it.
        repo.create(Expense("f-e3", batch.id, "f1", LocalDate.now().toString(), "Drugs", "Dewormer", 60f, 0, "normal", 0))
        val expenses = open { ExpensesActivity.start(it, "0", "Farm") }
        waitFor { shows(expenses, "Dewormer") && shows(expenses, "Old sawdust") }

        val filter = filterDialog(expenses)
        // Turns on filtering by batch, which enables the batch selector clicked next.
        click(filter, R.id.batch_check)
        click(filter, R.id.filter_batch_selector)
        // The selector's picker is now the latest dialog, so choose reads its list.
        choose(name)
        click(filter, R.id.period_select_input)
        choose("Last 7 day")
        click(filter, R.id.apply_filter_button)
        waitFor { !shows(expenses, "Dewormer") && !shows(expenses, "Old sawdust") }
        assertTrue(shows(expenses, "Wood shavings") && !shows(expenses, "Dewormer") && !shows(expenses, "Old sawdust"))
        assertEquals(name, text(expenses, R.id.expense_filter_name))
        // Only Wood shavings is left, so the total is its 120.
        assertEquals("UGX 120", text(expenses, R.id.expense_textView_total))
        assertTrue(expenses.findViewById<View>(R.id.expense_textView_total).isShown)

        // The reset brings back all three expenses and hides the total again.
        click(filterDialog(expenses), R.id.reset_filter_button)
        waitFor { shows(expenses, "Dewormer") && shows(expenses, "Old sawdust") }
        assertTrue(shows(expenses, "Wood shavings") && shows(expenses, "Dewormer") && shows(expenses, "Old sawdust"))
        assertFalse(expenses.findViewById<View>(R.id.expense_textView_total).isShown)
    }

    @Test
    fun expenseCategoriesAreAddedDeletedByLongPressAndPickedInTheForm() {
        RepositoryUtils.getExpensesLiveRepo(context).create(Expense("c-e1", batch.id, "f1", LocalDate.now().toString(), "Feeds", "Grit", 40f, 0, "normal", 0))
        val expenses = open { ExpensesActivity.start(it, "0", "Farm") }
        waitFor { shows(expenses, "Grit") }
        tap(expenses) { it.text == "Grit" }
        tap(expenses, R.id.expense_button_edit)
        // The category field opens the picker dialog, into which the two categories are typed and
        // added.
        tap(expenses, R.id.expense_input_category)
        val picker = dialog()
        listOf("Litter", "Brooding").forEach {
            picker.findViewById<TextView>(R.id.new_category_input).text = it
            click(picker, R.id.expense_category_add_btn)
        }
        // The picker's list updates after the save, so the test waits for it.
        waitFor { options().containsAll(listOf("Brooding", "Litter")) }
        assertTrue(options().containsAll(listOf("Brooding", "Litter")))
        // A long press deletes the category; Brooding must remain.
        choose("Litter", long = true)
        waitFor { "Litter" !in options() }
        assertTrue("Litter" !in options() && "Brooding" in options())
        // A short tap picks Brooding and writes it into the form's category field.
        choose("Brooding")
        assertEquals("Brooding", text(expenses, R.id.expense_input_category))
        // The filter's own batch field, opened and closed meanwhile, leaves the form's batch alone.
        filterDialog(expenses)
        // The filter dialog is opened and cancelled between the pick and the save.
        ShadowDialog.getLatestDialog().cancel()
        click(expenses, R.id.expense_save)
        // The form's save button disappears once the save has finished.
        waitFor { !expenses.findViewById<View>(R.id.expense_save).isShown }
        tap(expenses) { it.text == "Grit" }
        assertTrue(shows(expenses, "Category: Brooding"))
        // The saved expense keeps its original batch, read straight from Room.
        assertEquals(batch.id, onDisk { db.expenseDao().getExpenseById("c-e1").batchId })
    }

    // The category picker closed with back leaves the field's error when none is picked; one open
    // while the screen turns closes (its field's listener is gone), and the field's next tap opens one.
    @Test
    fun theCategoryPickerTellsOfNoPickAndClosesWhenTheScreenTurns() {
        // One expense to open for edit, so the category field can be emptied.
        RepositoryUtils.getExpensesLiveRepo(context).create(Expense("r-e1", batch.id, "f1", LocalDate.now().toString(), "Feeds", "Lime", 30f, 0, "normal", 0))
        // A bare activity as the context start() needs; Robolectric records the intent it sends
        // instead of launching it.
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        ExpensesActivity.start(from, "0", "Farm")
        // The controller is kept rather than the activity, because recreate() replaces the
        // activity; that is why each later use calls turned.get() again.
        val turned = Robolectric.buildActivity(ExpensesActivity::class.java, shadowOf(from).nextStartedActivity).setup().visible()
        waitFor { shows(turned.get(), "Lime") }
        tap(turned.get()) { it.text == "Lime" }
        tap(turned.get(), R.id.expense_button_edit)
        // Empty, as a new expense's form starts.
        turned.get().findViewById<TextView>(R.id.expense_input_category).text = ""
        tap(turned.get(), R.id.expense_input_category)
        // Cancelling the picker with nothing picked must leave the required-field error on the
        // category's layout.
        ShadowDialog.getLatestDialog().cancel()
        idle()
        assertEquals("Please select a category.", turned.get().findViewById<TextInputLayout>(R.id.expense_label_category).error)
        tap(turned.get(), R.id.expense_input_category)
        // Recreates with a picker open; the recreated screen must hold no ExpenseCategoryDialog
        // fragment.
        turned.recreate()
        idle()
        val pickers = { turned.get().supportFragmentManager.fragments.count { it is ExpenseCategoryEditText.ExpenseCategoryDialog } }
        assertEquals(0, pickers())
        // After the recreation, the field's next click must open exactly one picker.
        click(turned.get(), R.id.expense_input_category)
        assertEquals(1, pickers())
    }

    // Categories are listed whole from the first load on: with one saved before it, and without one
    // deleted on the server since.
    @Test
    fun expenseCategoriesAreListedWholeAndLoseTheOnesDeletedOnTheServer() {
        // Sets the repository class's static INSTANCE field to null by reflection, so a value an
        // earlier test left there does not carry over; a missing field throws
        // NoSuchFieldException.
        ExpenseCategoriesRepository::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null) // as the app starts
        PreferenceUtils.setFarm(Farm("f3", "u1", "Farm", "", "", "g", "UGX"))
        // Exists on the device and in the store under farm f3, before the repository is obtained.
        val litter = ExpenseCategory(name = "Litter", farmId = "f3")
        onDisk { db.expenseCategoryDao().insertCategory(litter) }
        FirebaseFirestore.getInstance().collection("expense_categories").document(litter.id).set(litter)
        val repo = RepositoryUtils.getExpenseCategoryRepo(context)
        repo.saveCategory(ExpenseCategory(name = "Drugs", farmId = "f3"))
        // The first list answered already holds both the saved Drugs and the earlier Litter.
        assertEquals(listOf("Drugs", "Litter"), categories(repo).first())
        FirebaseFirestore.getInstance().collection("expense_categories").document(litter.id).delete()
        // One load gives the repository time to learn of the store's delete; the next load's first
        // list must lack Litter.
        categories(repo)
        assertEquals(listOf("Drugs"), categories(repo).first())
    }

    // The names in each list that loading the categories gives, the cache's or the device's first.
    private fun categories(repo: ExpenseCategoriesRepository): List<List<String>> {
        // Collects each callback's names sorted, so the order of the answers does not matter.
        val lists = ArrayList<List<String>>()
        repo.getAllCategories(object : ExpenseCategoriesDataSource.CategoriesLoadCallback {
            override fun onCategoriesLoaded(categories: List<ExpenseCategory>) { lists.add(categories.map { it.name }.sorted()) }
            override fun onCategoriesNotAvailable() {}
        })
        // Waits for a second answer, or gives up after waitFor's limit and returns what came.
        waitFor { lists.size >= 2 }
        return lists
    }

    // With the backend stand-in running, a write's sync goes through.
    private fun online(test: (Backend) -> Unit) {
        val backend = Backend.start(URI(context.getString(R.string.api_url)).port)
        try {
            test(backend)
        } finally {
            // Stopped even when the test fails, so the port is free for the next test.
            backend.stop()
        }
    }

    /**
     * submit then get blocks the caller until the work ends, and an exception thrown inside comes
     * back wrapped in ExecutionException.
     */
    private fun <T> onDisk(work: () -> T): T = disk.submit<T> { work() }.get()

    // Taps the snackbar's Delete. The backend answers the delete's sync only after the farm's refresh
    // from the document store is stored, as a server far away would (the stand-in answers under its lock).
    private fun confirmDelete(screen: Activity, backend: Backend) {
        // Holding the Backend object's monitor keeps its answer back while the tap and its first
        // idle run.
        synchronized(backend) {
            views(screen.window.decorView).first { it is TextView && it.isShown && it.text == "Delete" }.performClick()
            idle()
        }
        // After the lock is released, this idle lets the delayed answer and what it triggers reach
        // the screen.
        idle()
    }

    // Filters the farm's records of the last seven days.
    private fun lastSevenDays(screen: Activity) {
        val filter = filterDialog(screen)
        // Filters at farm level rather than by batch.
        click(filter, R.id.farm_check)
        click(filter, R.id.period_select_input)
        // The picker's option text, matched exactly by choose.
        choose("Last 7 day")
        click(filter, R.id.apply_filter_button)
    }

    private fun open(feature: String): Activity {
        // The batch home for the test batch, made visible so its tiles are laid out and shown.
        val home = Robolectric.buildActivity(BatchHomeActivity::class.java,
            Intent(context, BatchHomeActivity::class.java).putExtra("batch_id", batch.id)).setup().visible().get()
        // Waits until the feature's text is listed.
        waitFor { views(home.window.decorView).any { it is TextView && it.text == feature } }
        (views(home.window.decorView).first { it is TextView && it.text == feature }.parent as View).let {
            // Starting at the text's parent, climbs to the first ancestor with a tag and clicks
            // it; first throws if none has one.
            generateSequence(it) { v -> v.parent as? View }.first { v -> v.tag != null }.performClick()
        }
        // Robolectric records the started intent rather than launching it, so the screen is built
        // from it here.
        val next = shadowOf(home).nextStartedActivity
        val screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().visible().get()
        idle()
        return screen
    }

    // Opens the screen the farm's feature starts, from the intent the app itself sends.
    private fun open(start: (Context) -> Unit): Activity {
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        // start sends its intent from this bare activity.
        start(from)
        val next = shadowOf(from).nextStartedActivity
        val screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().visible().get()
        idle()
        return screen
    }

    /**
     * The varargs run in order: a Pair types its text into the field with that id, and an Int is
     * clicked. For example, input to "2", then save.
     */
    private fun add(screen: Activity, fab: Int, vararg fields: Any) {
        screen.findViewById<View>(fab).performClick()
        idle()
        // Any other argument type fails its cast with ClassCastException.
        fields.forEach { if (it is Pair<*, *>) screen.findViewById<TextView>(it.first as Int).text = it.second as String else click(screen, it as Int) }
    }

    private fun click(screen: Activity, id: Int) {
        screen.findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Matches any shown TextView whose text contains part, so a prefix such as "Delete eggs for "
     * works.
     */
    private fun shows(screen: Activity, part: String) =
        views(screen.window.decorView).any { it is TextView && it.isShown && it.text.contains(part) }

    private fun text(screen: Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    /**
     * Lists the view and all its descendants depth-first, parents before children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /**
     * Five rounds of a 20 ms real sleep for the worker threads, each followed by running the main
     * looper over 100 ms of its clock, so delayed posts up to that time run too.
     */
    private fun idle() = repeat(5) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    // Room and the repositories answer from their own threads, through the main looper.
    private fun waitFor(done: () -> Boolean) {
        // At most 600 idle rounds, about a minute of real time; on timeout it returns quietly and
        // the caller's assert reports the failure.
        var tries = 0
        while (!done() && tries++ < 600) idle()
    }

    // Opens the filter from the screen's menu; its view stays usable after pickers open over it.
    private fun filterDialog(screen: Activity): View {
        // The filter is opened from the menu and then read as the latest dialog.
        shadowOf(screen).clickMenuItem(R.id.action_filter)
        idle()
        return dialog()
    }

    // The dialog shown last: the filter, or a picker a field opened.
    private fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /**
     * The View overload, for buttons inside dialogs rather than the activity's layout.
     */
    private fun click(root: View, id: Int) {
        root.findViewById<View>(id).performClick()
        idle()
    }

    /**
     * The items of the first ListView in the latest dialog, read from its adapter.
     */
    private fun options(): List<Any?> =
        (views(dialog()).first { it is ListView } as ListView).adapter.let { a -> (0 until a.count).map { a.getItem(it) } }

    // Picks (or long-presses) the option of the dialog shown last that has this text.
    private fun choose(option: String, long: Boolean = false) {
        val list = views(dialog()).first { it is ListView } as ListView
        // The option's index in the adapter, which is also used as its position and id.
        val at = options().indexOf(option)
        // A row not laid out as a child is made fresh by the adapter; children are counted from
        // the first shown row, so this matches the index only while the list is at its top.
        val row = list.getChildAt(at) ?: list.adapter.getView(at, null, list)
        // A long press goes straight to the item long-click listener; a short one goes through
        // performItemClick.
        if (long) list.onItemLongClickListener!!.onItemLongClick(list, row, at, at.toLong()) else list.performItemClick(row, at, at.toLong())
        idle()
    }

    // Adds 2 and 4, edits the 2 to 6, deletes the 4 and adds 2 more: the summary after each step.
    private fun editDeleteAndAddAgain(screen: Activity, fab: Int, input: Int, save: Int, rows: List<String>, summaries: List<String>) {
        // With rows[0] as 2 and rows[1] as 4, summaries[0] holds the sum or average of the two.
        add(screen, fab, input to "2", save)
        add(screen, fab, input to "4", save)
        waitFor { text(screen, R.id.record_summary) == summaries[0] }
        tap(screen) { it.text.endsWith("Today") }
        tap(screen) { it.text == rows[0] }
        tap(screen, R.id.death_button_edit)
        // The 2 becomes 6: summaries[1].
        screen.findViewById<TextView>(input).text = "6"
        click(screen, save)
        waitFor { text(screen, R.id.record_summary) == summaries[1] }
        assertEquals(summaries[1], text(screen, R.id.record_summary))
        tap(screen) { it.text == rows[1] }
        // A list update arriving now leaves the rows without a position until the next layout.
        val row = views(screen.window.decorView).first { it is TextView && it.isShown && it.text == rows[1] }
        // Finds the RecyclerView above the 4's row and flags its data changed, so the delete below
        // is tapped while positions are pending.
        generateSequence(row) { it.parent as? View }.filterIsInstance<RecyclerView>().first().adapter!!.notifyDataSetChanged()
        tap(screen, R.id.death_button_delete)
        tap(screen) { it.text == "Delete" }
        // Deleting the 4 leaves the 6: summaries[2].
        waitFor { text(screen, R.id.record_summary) == summaries[2] }
        assertEquals(summaries[2], text(screen, R.id.record_summary))
        add(screen, fab, input to "2", save)
        // Adding 2 again must create a new record beside the 6: summaries[3].
        waitFor { text(screen, R.id.record_summary) == summaries[3] }
        assertEquals(summaries[3], text(screen, R.id.record_summary))
    }
}
