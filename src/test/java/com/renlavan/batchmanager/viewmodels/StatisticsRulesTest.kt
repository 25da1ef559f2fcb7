package com.renlavan.batchmanager.viewmodels

import android.app.Application
import android.content.Intent
import android.os.Looper.getMainLooper
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.activities.batch.BatchHomeActivity
import com.renlavan.batchmanager.data.BatchDataSource
import com.renlavan.batchmanager.data.local.AppDatabase
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.data.models.Feeds
import com.renlavan.batchmanager.data.models.Water
import com.renlavan.batchmanager.data.models.Weight
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import com.renlavan.batchmanager.utils.TransformationX
import kotlinx.coroutines.delay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class StatisticsRulesTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun signIn() {
        FirebaseAuth.getInstance().run {
            createUserWithEmailAndPassword("farmer@example.com", "secret1")
            signInWithEmailAndPassword("farmer@example.com", "secret1")
        }
    }

    @Test
    fun perBirdFiguresAreScaledAndMissingInputsGiveZero() {
        // Feeds and water but no weighing yet: 25 kg and 50 l over 100 birds, no FCR or gain.
        val unweighed = batch(10)
        RepositoryUtils.getFeedsRepo(app).createFeeds(Feeds("f", unweighed.id, today(), 25f, "Mash", 100, null, today(), today()))
        RepositoryUtils.getWaterRepository(app).createWater(Water("w", unweighed.id, today(), 50f, 100))
        viewModel(unweighed).run {
            assertFigures(mapOf(aveTotalFeeds to 250f, aveTotalWater to 500f, feedConversion to 0f, avgDailyGain to 0f))
        }

        // Weighed on the day it came, with no feeds: age 0 gives no daily gain, no feeds no FCR.
        val newborn = batch(0)
        RepositoryUtils.getWeightRepository(app).createWeight(Weight("wt", newborn.id, 0.5f, today(), 100))
        viewModel(newborn).run {
            assertFigures(mapOf(avgWeight to 500f, avgDailyGain to 0f, feedConversion to 0f, aveTotalFeeds to 0f))
        }
    }

    @Test
    fun weightGainIsFromTheLastWeighingAndNoneOnDaysWithout() {
        // Weighed at 1 and 3 days of age: 500 gm, none at 2 days, 250 gm at 3, none at 4.
        val weighed = batch(3)
        RepositoryUtils.getWeightRepository(app).createWeight(Weight("w1", weighed.id, 0.5f, LocalDate.now().minusDays(2).toString(), 100))
        RepositoryUtils.getWeightRepository(app).createWeight(Weight("w2", weighed.id, 0.75f, today(), 100))
        var gain: Map<Int, Float>? = null
        viewModel(weighed).dailyWeightGain.observeForever { gain = it }
        idleFor { gain?.get(1) == 500f && gain?.get(3) != 0f }
        assertEquals(listOf(500f, 0f, 250f, 0f), (1..4).map { gain!![it] })
    }

    @Test
    fun chartsTurnWeeklyFromSixWeeksOfAgeUnlessClosedBefore() {
        // The day timeline runs to the end of the batch's current week: 41 days keep 43 days (by
        // day), 42 days make 50 (by week); a batch closed at 20 days stays by day however old.
        val closed = Batch(LocalDate.now().minusDays(100).toString(), "House", "Hatchery", 100, 2.5, "Broilers", "0", "u1", "f1")
            .apply { closeDate = LocalDate.now().minusDays(80).toString() }
        listOf(batch(41) to false, batch(42) to true, save(closed) to false).forEach { (batch, weekly) ->
            viewModel(batch).run { assertFigures(mapOf(isWeek to weekly, sold to 0)) }
        }
    }

    @Test
    fun aBatchGoneFromTheDeviceClosesItsHomeScreenWithoutCrashing() {
        val batch = batch(10)
        val home = Robolectric.buildActivity(BatchHomeActivity::class.java,
            Intent(app, BatchHomeActivity::class.java).putExtra("batch_id", batch.id)).setup().get()
        idleFor { home.findViewById<TextView>(R.id.batch_title).text == "House" }
        var counted = true
        ViewModelProvider(home)[BatchViewModel::class.java].batchCount.observeForever { counted = it != null }
        // A refresh from another farm's list removes the batch's row: the screen closes, and its
        // figures, per-bird ones included, go on without a count.
        Thread { AppDatabase.getInstance(app).batchDao().deleteAllOtherBatches("another farm") }.apply { start(); join() }
        idleFor { home.isFinishing && !counted }
        assertTrue(home.isFinishing)
        assertFalse(counted)
    }

    // A figure whose first combine is still running when its source changes ends with the newer value.
    @Test
    fun aCombineThatFinishesLateDoesNotOverwriteTheNewerFigure() {
        val source = MutableLiveData<Int>()
        val figure = TransformationX<Int>(arrayOf<LiveData<*>>(source)) { val count = it[0] as Int; delay(if (count == 1) 300L else 0L); count }
        var seen: Int? = null
        figure.observeForever { seen = it }
        source.value = 1
        source.value = 2
        Thread.sleep(600)
        shadowOf(getMainLooper()).idle()
        assertEquals(2, seen)
    }

    private fun today() = LocalDate.now().toString()

    private fun batch(ageDays: Long) =
        save(Batch(LocalDate.now().minusDays(ageDays).toString(), "House", "Hatchery", 100, 2.5, "Broilers", "0", "u1", "f1"))

    private fun save(batch: Batch): Batch {
        RepositoryUtils.getBatchRepo(app).saveBatch(batch, object : BatchDataSource.CreateBatchCallback {
            override fun onBatchCreated(batchId: String) {}
        })
        // Stored before a screen asks for it, so its first answer is the batch, not null.
        var stored: Batch? = null
        RepositoryUtils.getStatisticsDataSource(app).getBatch(batch.id).observeForever { stored = it }
        idleFor { stored != null }
        return batch
    }

    private fun viewModel(batch: Batch) =
        BatchViewModel(RepositoryUtils.getStatisticsDataSource(app)).apply { setBatchId(batch.id) }

    private fun assertFigures(expected: Map<LiveData<*>, Any>) {
        val seen = HashMap<LiveData<*>, Any?>()
        expected.keys.forEach { live -> live.observeForever { seen[live] = it } }
        idleFor { expected.all { seen[it.key] == it.value } }
        expected.forEach { (live, value) -> assertEquals(value, seen[live]) }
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
