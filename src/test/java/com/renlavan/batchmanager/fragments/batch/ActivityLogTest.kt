/*
 * Drives BatchListActivity's log tab under Robolectric against Firebase auth and Firestore. It
 * checks how activity log entries are ordered, paged and marked new, and that the tab follows the
 * farm id stored in preferences. Each test signs in and stores a fresh random farm id. It then
 * writes batch records through the repositories, or log documents straight into farms/<farm>/logs,
 * opens the tab with openLog and polls with idleFor until the RecyclerView shows what the
 * assertions read. Rows are read by child position, so the assertions check the laid-out order.
 */
package com.renlavan.batchmanager.fragments.batch

import android.app.Application
import android.graphics.Typeface
import android.os.Looper.getMainLooper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.activities.batch.BatchListActivity
import com.renlavan.batchmanager.data.BatchDataSource
import com.renlavan.batchmanager.data.models.ActivityLog
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.data.models.Death
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.data.utils.Logger
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ActivityLogTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A new random id per test keeps log documents written by one test out of another test's farm.
     */
    private val farmId = UUID.randomUUID().toString()
    private lateinit var screen: ActivityController<BatchListActivity>

    @Before
    fun signInToAFarm() {
        // Creates the account and then signs in with the same credentials; the returned tasks are
        // not awaited here.
        FirebaseAuth.getInstance().run {
            createUserWithEmailAndPassword("farmer@example.com", "secret1")
            signInWithEmailAndPassword("farmer@example.com", "secret1")
        }
        PreferenceUtils.setFarmId(farmId)
        PreferenceUtils.isRebrand = true
    }

    @Test
    fun recordChangesAppearNewestFirst() {
        val batch = Batch(LocalDate.now().toString(), "House One", "Hatchery", 100, 2.5, "Broilers", "0", "u1", farmId)
        RepositoryUtils.getBatchRepo(app).saveBatch(batch, object : BatchDataSource.CreateBatchCallback {
            override fun onBatchCreated(batchId: String) {}
        })
        // Log times in this test carry whole seconds, so each pause of over a second puts the next
        // change in a later second and fixes the newest-first order.
        Thread.sleep(1100)
        val deaths = RepositoryUtils.getDeathRepo(app)
        val death = Death(batch.id, batch.date!!, 5, "Heat")
        deaths.saveData(death)
        Thread.sleep(1100)
        // Only the count changes, from 5 to 4, which is logged as an update rather than a new
        // entry.
        deaths.updateData(death.copy(count = 4))
        Thread.sleep(1100)
        deaths.deleteDataItem(death, batch.id)

        val list = openLog()
        idleFor { list.childCount >= 4 }
        // Newest first: the delete, then the update, then the original add, then the batch
        // creation.
        assertEquals(listOf("deleted deaths for ${batch.date}", "updated deaths for ${batch.date}", "added 5 birds to deaths, cause Heat",
            "created this batch"), (0..3).map { row(list, it).text.toString() })
        // The first row's quantity view shows the batch name, not a count.
        assertEquals("House One", list.getChildAt(0).findViewById<TextView>(R.id.batch_textView_quantity).text)
    }

    @Test
    fun logLoadsThirtyAtATimeAndMarksWhatCameSinceTheLastLook() {
        // Seconds 10 to 44 give 35 entries, and log15b makes 36.
        val logs = FirebaseFirestore.getInstance().collection("farms").document(farmId).collection("logs")
        (10..44).forEach { second ->
            logs.document("log$second").set(ActivityLog("log$second", "added", "entry $second", null, null, "2024-05-01 09:00:$second", "Farm", farmId))
        }
        // Written in the same second as entry 15, the one the first page ends with.
        logs.document("log15b").set(ActivityLog("log15b", "added", "entry 15b", null, null, "2024-05-01 09:00:15", "Farm", farmId))
        val list = openLog()
        // The first page holds entries 44 down to 15, which is 30 rows, so log15b shares its
        // second with the last row of that page.
        idleFor { list.adapter!!.itemCount == 30 }
        assertEquals(30, list.adapter!!.itemCount)
        assertEquals("added entry 44", row(list, 0).text)

        // Scrolling down loads the other six, then tells the end.
        scrollToTheEnd(list)
        // All 36 must arrive after scrolling, so the tie at second 15 neither drops nor repeats an
        // entry across the page boundary.
        assertEquals(36, list.adapter!!.itemCount)
        assertEquals("End of Logs", ShadowToast.getTextOfLatestToast())

        // Leaving the log marks the entries seen; one logged after that shows as new when back.
        screen.pause()
        // The pause keeps the new entry's second after the moment the log was left, so it counts
        // as unseen.
        Thread.sleep(1100)
        Logger.log(null, Logger.ACTION_ADDED, "a farm entry")
        screen.resume()
        list.scrollToPosition(0)
        idleFor { row(list, 0).text.endsWith("a farm entry") }
        // A missing typeface is treated as NORMAL; only the entry logged after leaving is expected
        // in bold.
        assertEquals(listOf("added a farm entry" to Typeface.BOLD, "added entry 44" to Typeface.NORMAL),
            (0..1).map { row(list, it).run { text.toString() to (typeface?.style ?: Typeface.NORMAL) } })
    }

    @Test
    fun afterAFarmSwitchTheLogShowsThatFarmOnly() {
        // Local helper for the logs collection of any farm id.
        fun logs(farm: String) = FirebaseFirestore.getInstance().collection("farms").document(farm).collection("logs")
        logs(farmId).document("n1").set(ActivityLog("n1", "added", "north entry", null, null, "2024-05-01 08:00:00", "Farm", farmId))
        val south = UUID.randomUUID().toString()
        (10..44).forEach { second ->
            logs(south).document("s$second").set(ActivityLog("s$second", "added", "south $second", null, null, "2024-05-01 09:00:$second", "Farm", south))
        }
        var list = openLog()
        // Only n1 exists under the first farm, so one row is expected.
        idleFor { list.adapter!!.itemCount == 1 }

        // The farms dialog stores the chosen farm; the log tab then shows that farm.
        PreferenceUtils.setFarmId(south)
        // Clicking another tab and then the log tab again rebuilds the log with the farm id now
        // stored.
        screen.get().findViewById<AHBottomNavigation>(R.id.bottom_nav).run { getChildAt(1).performClick(); getChildAt(0).performClick() }
        shadowOf(getMainLooper()).idle()
        // The list is fetched again because the log tab's view was replaced.
        list = screen.get().findViewById(R.id.list)
        idleFor { list.adapter!!.itemCount == 30 }
        assertEquals("added south 44", row(list, 0).text)

        // An entry someone else makes in the first farm stays out, also when more is loaded.
        logs(farmId).document("n2").set(ActivityLog("n2", "added", "north entry 2", null, null, "2024-05-02 08:00:00", "Farm", farmId))
        scrollToTheEnd(list)
        // 35 is exactly the south farm's entries, so n2 from the first farm did not come in with
        // the next page.
        assertEquals(35, list.adapter!!.itemCount)
    }

    /**
     * Scrolls 40 px at a time, up to 100 steps, until any toast appears; the reset keeps an
     * earlier toast from ending the loop at once.
     */
    private fun scrollToTheEnd(list: RecyclerView) {
        ShadowToast.reset()
        var steps = 0
        while (ShadowToast.getTextOfLatestToast() == null && steps++ < 100) {
            list.scrollBy(0, 40)
            shadowOf(getMainLooper()).idle()
        }
    }

    private fun openLog(): RecyclerView {
        // setup() takes the activity through create, start and resume, and the first
        // bottom-navigation item opens the log.
        screen = Robolectric.buildActivity(BatchListActivity::class.java).setup()
        screen.get().findViewById<AHBottomNavigation>(R.id.bottom_nav).getChildAt(0).performClick()
        shadowOf(getMainLooper()).idle()
        return screen.get().findViewById(R.id.list)
    }

    /**
     * The log text is read from the view with id batch_textView_date in each row.
     */
    private fun row(list: RecyclerView, position: Int): TextView =
        list.getChildAt(position).findViewById(R.id.batch_textView_date)

    /**
     * Polls up to 600 times at 50 ms, about 30 seconds, idling the main looper each time; on
     * timeout it returns quietly and the next assertion fails.
     */
    private fun idleFor(done: () -> Boolean) {
        var tries = 0
        while (!done() && tries++ < 600) {
            Thread.sleep(50)
            shadowOf(getMainLooper()).idle()
        }
    }
}
