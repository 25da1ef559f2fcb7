/*
 * Saves one batch and a set of its records through the RepositoryUtils repositories, then checks
 * that a BatchViewModel on the statistics data source reports their totals. The batch is polled
 * for through waitFor before the view model exists. Each figure is then observed with no lifecycle
 * owner and its latest value kept in seen, until all of them match or waitFor gives up. The
 * assertions then report any figure that differs.
 */
package com.renlavan.batchmanager.viewmodels

import android.content.Context
import android.os.Looper.getMainLooper
import androidx.lifecycle.LiveData
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.renlavan.batchmanager.data.BatchDataSource
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.data.models.BatchCount
import com.renlavan.batchmanager.data.models.Death
import com.renlavan.batchmanager.data.models.EggCount
import com.renlavan.batchmanager.data.models.Eggs
import com.renlavan.batchmanager.data.models.Expense
import com.renlavan.batchmanager.data.models.Feeds
import com.renlavan.batchmanager.data.models.Sale
import com.renlavan.batchmanager.data.models.Water
import com.renlavan.batchmanager.data.models.Weight
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.LocalDate

/**
 * The repositories are singletons: the instrumentedPackages entry gives this test a sandbox of its
 * own, so sources other tests set up on their own databases don't leak in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.renlavan.batchmanager.viewmodels"])
class BatchStatisticsTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun statisticsAreTheTotalsOfTheSavedRecords() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("farmer@example.com", "secret1")
        val today = LocalDate.now().toString()
        val yesterday = LocalDate.now().minusDays(1).toString()
        val batch = Batch(LocalDate.now().minusDays(10).toString(), "House One", "Hatchery", 100, 2.5, "Layers", "10", "u1", "f1")
        RepositoryUtils.getBatchRepo(context).saveBatch(batch, object : BatchDataSource.CreateBatchCallback {
            override fun onBatchCreated(batchId: String) {}
        })
        // Deaths of 2 and 3 give the 5 dead and the 95 left of the 100 birds in the expected
        // count.
        RepositoryUtils.getDeathRepo(context).saveData(Death(batch.id, yesterday, 2, "Heat"))
        RepositoryUtils.getDeathRepo(context).saveData(Death(batch.id, today, 3, "Cold"))
        RepositoryUtils.getEggsRepo(context).saveData(Eggs(batch.id, yesterday, 2, 10, 1, 95))
        RepositoryUtils.getEggsRepo(context).saveData(Eggs(batch.id, today, 1, 5, 2, 95))
        RepositoryUtils.getFeedsRepo(context).createFeeds(Feeds("f", batch.id, today, 12.5f, "Mash", 95, null, today, today))
        RepositoryUtils.getWaterRepository(context).createWater(Water("w", batch.id, today, 20f, 95))
        // A weight of 1.5 is expected back as 1500 in the average weight.
        RepositoryUtils.getWeightRepository(context).createWeight(Weight("wt", batch.id, 1.5f, today, 95))
        // An expense of 300 over the batch's 100 birds gives the expected cost per bird of 3.
        RepositoryUtils.getExpensesLiveRepo(context).create(Expense("e", batch.id, "f1", today, "Feeds", "Mash", 300f, 0, "normal", 0))
        // A rate of 10 by a quantity of 4 gives the 40 of total sales, and 4 birds sold.
        RepositoryUtils.getSalesLiveRepo(context).create(Sale(batchId = batch.id, farmId = "f1", date = today, item = "Birds", rate = 10f, quantity = 4))

        // Once the batch is stored, so the view model's first batch is not null.
        var stored: Batch? = null
        RepositoryUtils.getStatisticsDataSource(context).getBatch(batch.id).observeForever { stored = it }
        waitFor { stored != null }

        val viewModel = BatchViewModel(RepositoryUtils.getStatisticsDataSource(context))
        viewModel.setBatchId(batch.id)
        // The keys are the view model's LiveData instances, which LiveData's identity-based equals
        // tells apart.
        val expected = mapOf<LiveData<*>, Any>(
            viewModel.batchCount to BatchCount(95, 5, 5f),
            viewModel.eggCount to EggCount(105f, 3f),
            viewModel.sold to 4,
            viewModel.totalFeeds to 12.5f,
            viewModel.totalWater to 20f,
            viewModel.avgWeight to 1500f,
            viewModel.totalExpenditure to 300f,
            viewModel.totalSales to 40f,
            viewModel.costPerBird to 3f
        )
        val seen = HashMap<LiveData<*>, Any?>()
        expected.keys.forEach { live -> live.observeForever { seen[live] = it } }
        // Waits until every figure matches at once; if the wait runs out, the asserts after it
        // name the first figure that still differs.
        waitFor { expected.all { seen[it.key] == it.value } }
        expected.forEach { (live, value) -> assertEquals(value, seen[live]) }
    }

    // Room and the record sources answer from their own threads, through the main looper.
    private fun waitFor(done: () -> Boolean) {
        var tries = 0
        // Runs at most 600 rounds of 50 ms, about 30 seconds, then returns without failing and
        // leaves the verdict to the caller's asserts.
        while (!done() && tries++ < 600) {
            Thread.sleep(50)
            shadowOf(getMainLooper()).idle()
        }
    }
}
