/*
 * Runs Sync.syncAll against a Backend started on the port taken from the api_url string resource.
 * A batch is inserted only into the local Room database and is expected to receive a positive
 * serverId; once the backend stops, the same call is expected to fail. Room work goes through a
 * single-thread executor whose futures are awaited, and the sync result is waited for by polling
 * while draining the main looper.
 */
package com.renlavan.batchmanager.data.sync

import android.os.Looper
import com.pixplicity.easyprefs.library.Prefs
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.backend.Backend
import com.renlavan.batchmanager.data.local.AppDatabase
import com.renlavan.batchmanager.data.local.BatchLocalDataSource
import com.renlavan.batchmanager.data.local.ExpenseLocalDataSource
import com.renlavan.batchmanager.data.local.SalesLocalSource
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URI
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class SyncTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Every Room call goes through this one thread, and each submit is followed by get() so the
     * test blocks until the call has finished.
     */
    private val disk = Executors.newSingleThreadExecutor()

    // The local sources keep the DAO of their first caller for the whole test run, so this test
    // neither takes nor leaves behind the ones another test made.
    @Before
    @After
    fun forgetLocalSources() {
        // INSTANCE is a static field, so set(null, null) clears it through reflection, which is
        // needed because the field is not accessible otherwise.
        listOf(BatchLocalDataSource::class.java, ExpenseLocalDataSource::class.java, SalesLocalSource::class.java)
            .forEach { it.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null) }
    }

    @Test
    fun syncAllGivesALocalBatchItsServerIdAndFailsWithoutBackend() {
        // The server listens on the port of the configured API URL, so Sync reaches it at the
        // address it normally uses.
        val backend = Backend.start(URI(context.getString(R.string.api_url)).port)
        Prefs.putString(PreferenceUtils.USER_ID, "owner")
        val dao = AppDatabase.getInstance(context).batchDao()
        val batch = Batch("2024-01-01", "House One", "Hatchery", 500, 2.5, "Layers", "0", "user", "farm")
        disk.submit { dao.insertBatch(batch) }.get()

        assertEquals("success", syncAll())
        // The serverId is read back on the disk thread after syncing; a value above 0 shows the
        // batch row was updated with the server's id.
        assertTrue(disk.submit<Long> { dao.getBatchById(batch.id).serverId }.get() > 0)

        backend.stop()
        // With the server stopped, the identical call must reach onFail.
        assertEquals("fail", syncAll())
    }

    private fun syncAll(): String {
        var result: String? = null
        // The listener is set on the shared Sync instance before syncAll, and each callback writes
        // its own marker into result.
        Sync.getInstance().setListener(object : SyncListener {
            override fun onSuccess() {
                result = "success"
            }

            override fun onFail() {
                result = "fail"
            }
        }).syncAll(context)
        // Waits up to 20 seconds, idling the main looper every 20 ms so callbacks posted there can
        // run; a timeout gives "no answer", which fails the caller's assertion with a visible
        // value.
        val end = System.currentTimeMillis() + 20000
        while (result == null && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return result ?: "no answer"
    }
}
