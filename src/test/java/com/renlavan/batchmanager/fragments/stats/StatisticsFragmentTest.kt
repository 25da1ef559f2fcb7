/*
 * Checks the figures the second tab of BatchHomeActivity shows for one broiler batch. The test
 * stores a user and farm, then saves the batch and one record of each kind through the
 * RepositoryUtils repositories. It waits until the statistics source reports the batch, opens the
 * activity and selects that tab. It polls until every expected text matches, then asserts each
 * text with its view's resource name as the message.
 */
package com.renlavan.batchmanager.fragments.stats

import android.content.Context
import android.content.Intent
import android.os.Looper.getMainLooper
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.pixplicity.easyprefs.library.Prefs
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.activities.batch.BatchHomeActivity
import com.renlavan.batchmanager.data.BatchDataSource
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.data.models.Death
import com.renlavan.batchmanager.data.models.Expense
import com.renlavan.batchmanager.data.models.Farm
import com.renlavan.batchmanager.data.models.Feeds
import com.renlavan.batchmanager.data.models.Sale
import com.renlavan.batchmanager.data.models.Water
import com.renlavan.batchmanager.data.models.Weight
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class StatisticsFragmentTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun analysisTabShowsTheFiguresTheRecordsImply() {
        // The user and farm as login and setup store them: the batch list follows that farm.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("farmer@example.com", "secret1")
        Prefs.putString(PreferenceUtils.USER_ID, "u1")
        PreferenceUtils.setFarm(Farm("f1", "u1", "Farm", "", "", "g", "UGX"))
        val today = LocalDate.now().toString()
        // Dated ten days before today, which gives the 10-day age the daily gain is divided by.
        val batch = Batch(LocalDate.now().minusDays(10).toString(), "House Two", "Hatchery", 100, 2.5, "Broilers", "10", "u1", "f1")
        RepositoryUtils.getBatchRepo(context).saveBatch(batch, object : BatchDataSource.CreateBatchCallback {
            override fun onBatchCreated(batchId: String) {}
        })
        RepositoryUtils.getDeathRepo(context).saveData(Death(batch.id, today, 5, "Heat"))
        RepositoryUtils.getFeedsRepo(context).createFeeds(Feeds("f", batch.id, today, 12.5f, "Mash", 95, null, today, today))
        RepositoryUtils.getWaterRepository(context).createWater(Water("w", batch.id, today, 20f, 95))
        RepositoryUtils.getWeightRepository(context).createWeight(Weight("wt", batch.id, 1.5f, today, 95))
        RepositoryUtils.getExpensesLiveRepo(context).create(Expense("e", batch.id, "f1", today, "Feeds", "Mash", 300f, 0, "normal", 0))
        // No id is passed, so the Sale relies on its default.
        RepositoryUtils.getSalesLiveRepo(context).create(Sale(batchId = batch.id, farmId = "f1", date = today, item = "Birds", rate = 10f, quantity = 4))

        // Stored before the screen opens: a batch that isn't there closes it.
        var stored: Batch? = null
        // observeForever needs no lifecycle owner; its value arrives through the main looper,
        // which idleFor drains.
        RepositoryUtils.getStatisticsDataSource(context).getBatch(batch.id).observeForever { stored = it }
        idleFor { stored != null }

        // The intent BatchHomeActivity.start makes from a batch row.
        val intent = Intent(context, BatchHomeActivity::class.java).putExtra("batch_id", batch.id)
        // setup() takes the activity through create, start and resume before the tab switch.
        val activity = Robolectric.buildActivity(BatchHomeActivity::class.java, intent).setup().get()
        // The shown texts are rounded, for example 12.5 kg over 95 birds is about 131.6 g, shown
        // as 132; 20 l over 95 is about 210.5 ml, shown as 211; 12.5 / 142.5 is about 0.088, shown
        // as 0.1.
        activity.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()

        // 95 alive after 5 deaths; 12.5 kg and 20 l over 95 birds; 1.5 kg at 10 days old;
        // FCR 12.5 / (1.5 * 95); profit 4 * 10 - 300; 100 bought less 4 sold.
        val expected = mapOf(
            R.id.textView_live to "95",
            R.id.textView_mortality_rate to "5.0%",
            R.id.avg_total_feeds to "132 gm/bird",
            R.id.avg_total_water to "211 ml/bird",
            R.id.avg_weight to "1,500 gm",
            R.id.avg_daily_gain to "150.0 gm",
            R.id.feed_conversion to "0.1",
            R.id.textView_total_profits to PreferenceUtils.currency + " -260",
            R.id.textView_remaining_after_sale to "96"
        )
        val shown = { id: Int -> activity.findViewById<TextView>(id).text.toString() }
        // Waits until all nine texts match, since records arrive from other threads in no fixed
        // order.
        idleFor { expected.all { shown(it.key) == it.value } }
        // Each assertion names the view's resource entry, so a mismatch shows which figure is
        // wrong.
        expected.forEach { (id, text) -> assertEquals(context.resources.getResourceEntryName(id), text, shown(id)) }
    }

    // Room and the record sources answer from their own threads, through the main looper.
    private fun idleFor(done: () -> Boolean) {
        var tries = 0
        while (!done() && tries++ < 600) {
            Thread.sleep(50)
            shadowOf(getMainLooper()).idle()
        }
    }
}
