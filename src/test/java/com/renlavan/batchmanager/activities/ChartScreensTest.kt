package com.renlavan.batchmanager.activities

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import com.github.mikephil.charting.charts.LineChart
import com.google.firebase.auth.FirebaseAuth
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.BatchDataSource
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.data.models.Death
import com.renlavan.batchmanager.data.models.Eggs
import com.renlavan.batchmanager.data.models.Feeds
import com.renlavan.batchmanager.data.models.Weight
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class ChartScreensTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun chartScreensDrawTheRecordsByDayAndByWeek() {
        FirebaseAuth.getInstance().run {
            createUserWithEmailAndPassword("farmer@example.com", "secret1")
            signInWithEmailAndPassword("farmer@example.com", "secret1")
        }

        // A 10-day-old batch is shown by day: deaths at day 2 and day 10.
        val young = batch(10)
        RepositoryUtils.getDeathRepo(app).saveData(Death(young.id, day(young, 2), 3, "Heat"))
        RepositoryUtils.getDeathRepo(app).saveData(Death(young.id, day(young, 10), 2, "Cold"))
        val details = open(Intent(app, StatsDetailsActivity::class.java).putExtra("batch_id", young.id).putExtra("type", "deaths"))
        val deaths = listOf(mapOf(2f to 3f, 10f to 2f))
        assertEquals(deaths, series(details, deaths))

        // Its full-screen button opens the same chart full screen.
        details.findViewById<View>(R.id.full_screen).performClick()
        val fullDeaths = open(shadowOf(app).nextStartedActivity)
        assertEquals(FullscreenStatsActivity::class.java, fullDeaths.javaClass)
        assertEquals(deaths, series(fullDeaths, deaths))

        // A 60-day-old batch is shown by week: feeds per bird averaged over week 2 (70 and 140 gm),
        // the last weight of each week on the right axis.
        val old = batch(60)
        RepositoryUtils.getFeedsRepo(app).createFeeds(Feeds("f1", old.id, day(old, 15), 7f, "Mash", 100, null, day(old, 15), day(old, 15)))
        RepositoryUtils.getFeedsRepo(app).createFeeds(Feeds("f2", old.id, day(old, 20), 14f, "Mash", 100, null, day(old, 20), day(old, 20)))
        RepositoryUtils.getWeightRepository(app).createWeight(Weight("w1", old.id, 0.8f, day(old, 15), 100))
        RepositoryUtils.getWeightRepository(app).createWeight(Weight("w2", old.id, 1.0f, day(old, 16), 100))
        RepositoryUtils.getWeightRepository(app).createWeight(Weight("w3", old.id, 2.0f, day(old, 50), 100))
        val feedsWeight = open(Intent(app, FullscreenStatsActivity::class.java).putExtra("batch_id", old.id).putExtra("type", "feeds-weight"))
        val weekly = listOf(mapOf(2f to 105f), mapOf(2f to 1000f, 7f to 2000f))
        assertEquals(weekly, series(feedsWeight, weekly))
        assertEquals("Week 3", feedsWeight.findViewById<LineChart>(R.id.line_chart).xAxis.valueFormatter.getFormattedValue(2f, null))

        // A 150-day-old layer batch: the eggs screen's chart against feeds, below the eggs chart,
        // has the eggs of weeks 21 and 22 and the feeds per bird of week 21.
        val layers = batch(150, "Layers")
        RepositoryUtils.getEggsRepo(app).saveData(Eggs(layers.id, day(layers, 141), 2, 5, 0, 100))
        RepositoryUtils.getEggsRepo(app).saveData(Eggs(layers.id, day(layers, 148), 3, 0, 0, 100))
        RepositoryUtils.getFeedsRepo(app).createFeeds(Feeds("f3", layers.id, day(layers, 141), 10f, "Mash", 100, null, day(layers, 141), day(layers, 141)))
        val eggs = open(Intent(app, StatsDetailsActivity::class.java).putExtra("batch_id", layers.id).putExtra("type", "eggs"))
        val eggsFeeds = listOf(mapOf(20f to 65f, 21f to 90f), mapOf(20f to 100f))
        assertEquals(eggsFeeds, series(eggs, eggsFeeds, eggs.findViewById<ViewGroup>(R.id.stats_chart_frame).getChildAt(1).findViewById(R.id.line_chart)))
        // The eggs chart above it has the weekly eggs and the weekly hen-day percentage.
        val eggsHenDay = listOf(mapOf(20f to 65f, 21f to 90f), mapOf(20f to 65f, 21f to 90f))
        assertEquals(eggsHenDay, series(eggs, eggsHenDay))

        // Recreated (e.g. rotated), each screen shows its restored charts once.
        for ((intent, frame, charts) in listOf(Triple(eggs.intent, R.id.stats_chart_frame, 2), Triple(fullDeaths.intent, R.id.charts_frame, 1))) {
            val again = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().recreate().get()
            assertEquals(charts, again.findViewById<ViewGroup>(frame).childCount)
        }
    }

    private fun batch(ageDays: Long, type: String = "Broilers") = Batch(LocalDate.now().minusDays(ageDays).toString(), "House", "Hatchery", 100, 2.5, type, "0", "u1", "f1").also {
        RepositoryUtils.getBatchRepo(app).saveBatch(it, object : BatchDataSource.CreateBatchCallback {
            override fun onBatchCreated(batchId: String) {}
        })
        var stored: Batch? = null
        RepositoryUtils.getStatisticsDataSource(app).getBatch(it.id).observeForever { batch -> stored = batch }
        idleFor { stored != null }
    }

    private fun day(batch: Batch, age: Long) = LocalDate.parse(batch.date).plusDays(age).toString()

    private fun open(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    // The chart's series (the first chart's by default), each as x to y, once the records have reached it.
    private fun series(activity: Activity, expected: List<Map<Float, Float>>, chart: LineChart = activity.findViewById(R.id.line_chart)): List<Map<Float, Float>> {
        val read = { chart.data?.dataSets.orEmpty().map { set -> set.entries.associate { it.x to it.y } } }
        idleFor { read() == expected }
        return read()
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
