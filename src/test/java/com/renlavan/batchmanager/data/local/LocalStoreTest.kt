/*
 * Checks the Room-backed local sources against an in-memory database. Records saved through the
 * batch, expense, sales, feeds, water and weight sources are read back through their callbacks,
 * and after a user logout the same reads are expected to come back empty. Both executors handed to
 * AppExecutors run work on the calling thread, so each callback fires before the call that took it
 * returns. That is why every helper can read a captured variable straight after its call. The
 * batch, expense, sales and user sources come from getInstance, while the feeds, water and weight
 * sources are built directly.
 */
package com.renlavan.batchmanager.data.local

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.BatchDataSource
import com.renlavan.batchmanager.data.SalesDataSource
import com.renlavan.batchmanager.data.UserDataSource
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.data.models.BatchRecords
import com.renlavan.batchmanager.data.models.Expense
import com.renlavan.batchmanager.data.models.Feeds
import com.renlavan.batchmanager.data.models.Sale
import com.renlavan.batchmanager.data.models.User
import com.renlavan.batchmanager.data.models.Water
import com.renlavan.batchmanager.data.models.Weight
import com.renlavan.batchmanager.utils.DateUtils
import com.renlavan.batchmanager.utils.executors.AppExecutors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.Executor

// A sandbox of its own: the local sources are singletons, and here they sit on a private database.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.renlavan.batchmanager.data.local"])
class LocalStoreTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * DAO calls run on the test thread because of the inline executors, so main-thread queries
     * must be allowed; the in-memory database disappears with the test instance.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
    /**
     * Runs each task at once on the caller's thread, turning every asynchronous source call into a
     * synchronous one for this test.
     */
    private val now = Executor { it.run() }
    private val executors = AppExecutors(now, now)

    private val batches = BatchLocalDataSource.getInstance(executors, db.batchDao())
    private val expenses = ExpenseLocalDataSource.getInstance(executors, db.expenseDao())
    private val sales = SalesLocalSource.getInstance(executors, db.salesDao())
    private val feeds = FeedsLocalDataSource(db.feedsDao(), executors)
    private val water = WaterLocalDataSource(db.waterDao(), executors)
    private val weight = WeightLocalDataSource(db.weightDao(), executors)

    @Test
    fun recordsAreReadBackAndLogoutEmptiesTheTables() {
        val today = DateUtils.today()
        val batch = Batch(today, "House One", "Hatchery", 100, 2.5, "Broilers", "1", "u1", "f1")
        val created = object : BatchDataSource.CreateBatchCallback {
            override fun onBatchCreated(batchId: String) {}
        }
        // The empty callback is enough because the saved Batch object already carries the id used
        // in every later lookup.
        batches.saveBatch(batch, created)
        // A closed batch is archived; its feeds and weights, deleted as a remote refresh does, are gone.
        val closed = Batch(today, "House Two", "Hatchery", 50, 2.5, "Layers", "1", "u1", "f1").apply { status = "closed" }
        batches.saveBatch(closed, created)
        // Filled by whichever callback fires; "none" marks the no-data path, so an empty archive
        // fails the assertion below with a readable value.
        val archived = ArrayList<String>()
        batches.getArchivedBatches("f1", object : BatchDataSource.LoadBatchesCallback {
            override fun onBatchesLoaded(batches: List<Batch>) { archived.addAll(batches.map { it.name }) }
            override fun onDataNotAvailable() { archived.add("none") }
        })
        assertEquals(listOf("House Two"), archived)
        feeds.insert(Feeds("fd2", closed.id, today, 5f, "Starter", 50, null, today, today)) {}
        weight.insert(Weight("wt2", closed.id, 1f, today, 50)) {}
        // These deletions must remove fd2 and wt2, or the single() calls on today's records
        // further down throw on two entries.
        feeds.deleteAllFeeds(closed.id)
        weight.deleteAllWeight(closed.id)
        expenses.saveData(Expense("e1", batch.id, "f1", today, "Feeds", "Starter", 50f, 0, "normal", 0))
        // totalAmount is expected to come out as rate times quantity: 10 × 3 = 30, which is
        // checked below for both the item and the sales total.
        sales.saveData(Sale(id = "s1", batchId = batch.id, farmId = "f1", date = today, item = "Birds", rate = 10f, quantity = 3))
        feeds.insert(Feeds("fd1", batch.id, today, 20f, "Starter", 100, null, today, today)) {}
        water.insert(Water("w1", batch.id, today, 30f, 100)) {}
        weight.insert(Weight("wt1", batch.id, 1.5f, today, 100)) {}

        assertEquals("House One", loadBatch(batch.id)?.name)
        assertNull(loadBatch("missing"))
        assertEquals(50f, loadItem<Expense> { expenses.getOne("e1", batch.id, it) }?.amount)
        assertEquals(30f, loadItem<Sale> { sales.getOne("s1", batch.id, it) }?.totalAmount)
        // Starts at -1 rather than 0, so a callback that never fires cannot pass as a zero total.
        var saleTotal = -1f
        sales.getTotalSales(batch.id, object : SalesDataSource.OnTotalSales {
            override fun onTotal(total: Float) { saleTotal = total }
        })
        assertEquals(30f, saleTotal)
        val records = todayRecords()
        // single() throws on zero or several entries, so this also checks that only one feed,
        // water and weight record dated today is left.
        assertEquals(listOf("fd1", "w1", "wt1"), listOf(records.feeds.single().id, records.water.single().id, records.weight.single().id))

        var loggedOut = false
        // Any onSuccess counts as a completed logout, whatever user it passes; onError leaves the
        // flag false and fails the next assertion.
        UserLocalDataSource.getInstance(db.userDao(), executors).logOut(object : UserDataSource.UserCallBack {
            override fun onSuccess(user: User?) { loggedOut = true }
            override fun onError(message: String) {}
        })
        assertEquals(true, loggedOut)
        assertNull(loadBatch(batch.id))
        assertNull(loadItem<Expense> { expenses.getOne("e1", batch.id, it) })
        assertNull(loadItem<Sale> { sales.getOne("s1", batch.id, it) })
        // Today's feeds list must be empty after logout, not just the batch, expense and sale
        // lookups.
        assertEquals(0, todayRecords().feeds.size)
    }

    /**
     * Returns null when the source answers onDataNotAvailable, and also if it never answers, since
     * found is read right after the call.
     */
    private fun loadBatch(id: String): Batch? {
        var found: Batch? = null
        batches.getBatch(id, object : BatchDataSource.GetBatchCallback {
            override fun onBatchLoaded(batch: Batch) { found = batch }
            override fun onDataNotAvailable() {}
        })
        return found
    }

    /**
     * Wraps any getOne-style read in a DataItemCallback; not-available and error both leave null,
     * so assertNull cannot tell them apart.
     */
    private fun <T> loadItem(read: (BaseDataSource.DataItemCallback<T>) -> Unit): T? {
        var found: T? = null
        read(object : BaseDataSource.DataItemCallback<T> {
            override fun onDataItemLoaded(data: T) { found = data }
            override fun onDataItemNotAvailable() {}
            override fun onError(message: String) {}
        })
        return found
    }

    /**
     * The !! throws if getTodayRecords has not called back by the time it returns, which would
     * surface as a NullPointerException rather than an assertion.
     */
    private fun todayRecords(): BatchRecords {
        var records: BatchRecords? = null
        batches.getTodayRecords { records = it }
        return records!!
    }
}
