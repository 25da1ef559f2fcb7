/*
 * Drives a first run of the app end to end under Robolectric, with the backend started first and
 * stopped in the finally block. Opening the batch list without a session leads to login. A new
 * owner registers, after failed field checks, then passes through setup to an empty home screen.
 * The test switches tabs, adds two batches and waits until both have a server id, then logs out. A
 * second owner registers and sees none of them, and the first owner signs back in and gets both
 * batches back. `launch` and `follow` stand in for the Android system: each started intent is
 * taken from the shadow application's queue and driven through a controller. Waits poll `idle`
 * against one deadline, `end`, with later waits pushed further past it.
 */
package com.renlavan.batchmanager.activities.user

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.firestore.FirebaseFirestore
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.SetupActivity
import com.renlavan.batchmanager.activities.batch.BatchListActivity
import com.renlavan.batchmanager.backend.Backend
import com.renlavan.batchmanager.data.local.AppDatabase
import com.renlavan.batchmanager.fragments.batch.ActivityLogFragment
import com.renlavan.batchmanager.fragments.batch.BatchListFragment
import com.renlavan.batchmanager.fragments.farm.FarmFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.URI
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class FirstRunTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A single thread for DAO reads, so they run off the main thread while the main looper is
     * drained by `idle`.
     */
    private val disk = Executors.newSingleThreadExecutor()

    /**
     * Drains the main looper 40 times with a 25 ms sleep in between, so each call lasts at least
     * one second. The sleeps let background threads and network replies post their callbacks
     * before the next drain.
     */
    private fun idle() = repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }

    private fun launch(intent: Intent): Activity {
        // As on Android, an activity that finishes in onCreate is not started or resumed.
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).create()
        // `visible()` attaches the views to a window, so clicks and the view-tree walk in `texts`
        // see them.
        if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
        idle()
        return controller.get()
    }

    // Opens every activity the app started since the last call, as Android would, and returns them.
    private fun follow(): List<Activity> = generateSequence { shadowOf(app).nextStartedActivity }.toList().map { launch(it) }

    /**
     * Sets the text directly, with no key events, which is enough for the screens that read the
     * field on click.
     */
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * Null when the layout shows no error.
     */
    private fun Activity.error(id: Int) = findViewById<TextInputLayout>(id).error?.toString()

    @Test
    fun registerSetUpSignOutAndSignInAgain() {
        // Started before any activity, so the first network calls of the app find it listening.
        val backend = startBackend()
        try {
            // No one is signed in yet, so the batch list is expected to hand over to login at
            // once.
            launch(Intent(app, BatchListActivity::class.java))
            // `single()` also fails if more than one activity, or none, was started.
            val login = follow().single() as LoginActivity
            login.findViewById<TextView>(R.id.register_button).performClick()
            val register = follow().single() as RegisterActivity

            // The name is left empty, the email has no at sign and the password is 3 characters
            // long, so the three checks below all fail at once.
            register.type(R.id.email, "ann.farm.test")
            register.type(R.id.password, "abc")
            register.findViewById<TextView>(R.id.email_sign_in_button).performClick()
            assertEquals("Please add a valid name", register.error(R.id.name_label))
            assertEquals("Please use a valid email", register.error(R.id.email_label))
            assertEquals("Password must be at least 6 characters", register.error(R.id.password_label))
            // Failed checks must not start any screen.
            assertNull(shadowOf(app).peekNextStartedActivity())

            register.type(R.id.name, "Ann")
            register.type(R.id.email, "ann@first.run")
            register.type(R.id.password, "secret1")
            register.findViewById<TextView>(R.id.email_sign_in_button).performClick()
            idle()
            // A good registration first opens the batch list, and that screen then opens setup, so
            // the two `follow` calls take them in that order.
            assertTrue(follow().single() is BatchListActivity)
            val setup = follow().single() as SetupActivity
            // One deadline 20 seconds from now. Each later wait allows 10 to 20 seconds more past
            // it.
            val end = System.currentTimeMillis() + 20000
            while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < end) idle()
            // If setup never opens home, the failure shows setup's status message to tell why.
            val home = follow().singleOrNull() as BatchListActivity? ?: throw AssertionError(setup.findViewById<TextView>(R.id.status_message).text)
            // Setup creates a single farm in Firestore, with the default name.
            assertEquals(listOf("My Farm"), farmNames())

            assertTrue(home.supportFragmentManager.fragments.single { it.id == R.id.home_frame } is BatchListFragment)
            val title = home.findViewById<TextView>(R.id.message_title)
            // The title text is filled in only once the first load of batches answers, so the test
            // waits for it before reading it.
            while (title.text.isEmpty() && System.currentTimeMillis() < end + 10000) idle()
            assertEquals(app.getString(R.string.no_batch), title.text.toString())
            val tabs = home.findViewById<android.view.ViewGroup>(R.id.bottom_nav)
            // Tab 0 shows the activity log and tab 2 the farm. Tab 1 goes back to the batch list,
            // so that the new-batch button is there.
            tabs.getChildAt(0).performClick()
            assertTrue(home.supportFragmentManager.fragments.single { it.id == R.id.home_frame } is ActivityLogFragment)
            tabs.getChildAt(2).performClick()
            assertTrue(home.supportFragmentManager.fragments.single { it.id == R.id.home_frame } is FarmFragment)
            tabs.getChildAt(1).performClick()
            listOf("Coop A", "Coop B").forEach { addBatch(home, it) }
            val batches = AppDatabase.getInstance(app).batchDao()
            // Counts the batches that have a server id above zero, that is, those the backend has
            // taken. The read runs on `disk`, and `get()` blocks until it is done.
            val synced = { disk.submit<Int> { batches.allBatches.count { it.serverId > 0 } }.get() }
            while (synced() < 2 && System.currentTimeMillis() < end + 20000) idle()
            assertEquals(2, synced())

            // A second owner on the same device sees none of the first owner's batches.
            logOut(home).findViewById<TextView>(R.id.register_button).performClick()
            val second = follow().single() as RegisterActivity
            second.type(R.id.name, "Bea")
            second.type(R.id.email, "bea@first.run")
            second.type(R.id.password, "secret2")
            second.findViewById<TextView>(R.id.email_sign_in_button).performClick()
            idle()
            // The same two hops as for the first owner: batch list, then setup. Their screens are
            // not needed.
            follow()
            follow()
            while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < end + 40000) idle()
            val beaHome = follow().single() as BatchListActivity
            val beaTitle = beaHome.findViewById<TextView>(R.id.message_title)
            while (beaTitle.text.isEmpty() && System.currentTimeMillis() < end + 50000) idle()
            assertEquals(app.getString(R.string.no_batch), beaTitle.text.toString())

            val again = logOut(beaHome)
            again.type(R.id.email, "ann@first.run")
            again.type(R.id.password, "secret1")
            again.findViewById<TextView>(R.id.email_sign_in_button).performClick()
            idle()
            follow()
            follow()
            while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < end + 60000) idle()
            val annHome = follow().single() as BatchListActivity
            // Each owner has their own farm, so there are two. Signing back in creates no third
            // one.
            assertEquals(listOf("My Farm", "My Farm"), farmNames())
            // The device was wiped at logout, so these rows can only come back from the backend
            // once sign-in syncs.
            while (!texts(annHome.window.decorView).contains("Active Batches ( 2 )") && System.currentTimeMillis() < end + 80000) idle()
            assertTrue(texts(annHome.window.decorView).containsAll(listOf("Active Batches ( 2 )", "Coop A", "Coop B")))
        } finally {
            backend.stop()
        }
    }

    private fun addBatch(list: BatchListActivity, name: String) {
        list.findViewById<View>(R.id.new_batch_button).performClick()
        // The new-batch button starts exactly one form screen. Its fields are filled with a name,
        // a type, a date in yyyy-MM-dd form, a quantity of 100 and a rate of 2.5.
        val form = follow().single()
        form.type(R.id.batch_input_name, name)
        form.type(R.id.batch_input_type, "Layers")
        form.type(R.id.batch_input_date, "2024-01-01")
        form.type(R.id.batch_input_quantity, "100")
        form.type(R.id.batch_input_rate, "2.5")
        form.findViewById<View>(R.id.batch_save_btn).performClick()
        idle()
    }

    // Logs out from the batch list (which wipes the device) and returns the login screen.
    private fun logOut(home: BatchListActivity): LoginActivity {
        // Logout asks for confirmation first. The positive button of the newest dialog goes on.
        shadowOf(home).clickMenuItem(R.id.action_logout)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        return follow().single() as LoginActivity
    }

    /**
     * Collects the text of every visible `TextView`, depth first. A view that is not `VISIBLE`
     * hides its whole subtree, so rows on a hidden list are not counted.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Uses the port of the API address in the app's resources, so the backend listens where the
     * app sends its requests.
     */
    private fun startBackend() = Backend.start(URI(app.getString(R.string.api_url)).port)

    private fun farmNames(): List<Any?> {
        val task = FirebaseFirestore.getInstance().collection("farms").get()
        idle()
        // `idle` gives the query time to finish. `result` throws if the task has not completed
        // successfully.
        return task.result!!.documents.map { it.data?.get("name") }
    }
}
