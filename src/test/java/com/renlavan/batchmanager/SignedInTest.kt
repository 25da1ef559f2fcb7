/*
 * Gives Robolectric screen tests a signed-in owner with a farm, plus helpers to drive the UI.
 * Before each test it clears app singletons and preferences, starts the backend on the port of
 * api_url, registers two accounts through the user repository and stores the farm; after each test
 * it stops the backend and clears again. Database work runs on one extra thread through onDisk,
 * while idle, waitFor, follow and confirm pump the main looper so callbacks posted from other
 * threads get to run.
 */
package com.renlavan.batchmanager

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.pixplicity.easyprefs.library.Prefs
import com.renlavan.batchmanager.backend.Backend
import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.UserDataSource
import com.renlavan.batchmanager.data.local.AppDatabase
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.data.models.Farm
import com.renlavan.batchmanager.data.models.User
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.URI
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Shared setup of the screen tests: the backend stand-in on the api_url port, an owner registered
 * (and signed in) as RegisterActivity does, and a farm stored as SetupActivity stores it.
 */
abstract class SignedInTest {

    protected val app = RuntimeEnvironment.getApplication()
    protected val db: AppDatabase get() = AppDatabase.getInstance(app)
    private val disk = Executors.newSingleThreadExecutor()
    private lateinit var backend: Backend
    /**
     * Random, so each test registers a fresh address.
     */
    protected val mate = "mate-${UUID.randomUUID()}@farm.test"

    @Before
    fun signIn() {
        // Cleared before starting, so this test gets new database and repository instances.
        forgetSingletons()
        backend = Backend.start(URI(app.getString(R.string.api_url)).port)
        // A second account, then the owner (the last one registered stays signed in).
        register("Mate", mate)
        register("Owner", "owner-${UUID.randomUUID()}@farm.test")
        PreferenceUtils.setFarm(Farm(PreferenceUtils.getUserId(), "My Farm"))
        PreferenceUtils.isRebrand = true
    }

    @After
    fun stop() {
        backend.stop()
        forgetSingletons()
    }

    /**
     * Blocks until the work ends on the single disk thread; a failure comes back wrapped by
     * Future.get.
     */
    protected fun <T> onDisk(work: () -> T): T = disk.submit<T> { work() }.get()

    /**
     * Returns the same batch after the insert, so a test can build, store and use it in one
     * expression.
     */
    protected fun saved(batch: Batch): Batch = batch.also { onDisk { db.batchDao().insertBatch(it) } }

    protected fun newBatch(name: String, date: String = "2024-01-01", type: String = "Broilers") =
        Batch(date, name, "Hatchery", 100, 2.0, type, "1", PreferenceUtils.getUserId(), PreferenceUtils.getFarmId())

    protected fun batches(): List<Batch> = onDisk { db.batchDao().getAllBatches().filter { it.farmId == PreferenceUtils.getFarmId() } }

    protected inline fun <reified T : Activity> follow(from: Activity): T {
        // Runs queued main-thread work first, so a startActivity posted from a callback has
        // happened.
        idle()
        val next = shadowOf(from).nextStartedActivity
        assertEquals(T::class.java.name, next.component!!.className)
        // Creates, starts, resumes and shows the next activity with the intent that was started,
        // then idles for its first loads.
        return Robolectric.buildActivity(T::class.java, next).setup().visible().get().also { idle() }
    }

    protected fun confirm() {
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** The laid-out row of a list that shows the given text. */
    protected fun rowOf(list: RecyclerView, text: String): View {
        // Exactly 1000 by 4000 px, so the list lays out its rows without a real window.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 4000)
        // A row matches when one of its visible TextViews has exactly this text; no match throws
        // NoSuchElementException.
        return (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it).contains(text) }
    }

    /** Idles until the check holds: Room and the stand-ins answer from their own threads. */
    protected fun waitFor(done: () -> Boolean) {
        var tries = 0
        // At most 150 rounds of idle, about 60 s of sleep, then it returns even if the check still
        // fails.
        while (!done() && tries++ < 150) idle()
    }

    protected fun idle() {
        // 20 rounds of 20 ms, so work on other threads has about 400 ms to post its result.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    protected fun texts(view: View): List<String> = when {
        // Hidden views give no text, so rowOf only matches what the user can see.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun register(name: String, email: String) {
        var done = false
        RepositoryUtils.getUserRepo(app).register(User(null, name, email, "secret1", "none"), object : UserDataSource.UserCallBack {
            override fun onSuccess(user: User?) { done = true }
            // A failed registration fails the test at once.
            override fun onError(message: String) = throw AssertionError(message)
        })
        idle()
        // The callback must arrive within this one idle call.
        assertTrue(done)
    }

    // The database, repositories and local sources are singletons holding their first DAO and cache.
    private fun forgetSingletons() {
        FirebaseAuth.getInstance().signOut()
        Prefs.clear()
        // For each listed class, every static field of that class's own type is set to null, so
        // the next getInstance builds a new one.
        listOf("local.AppDatabase", "local.BatchLocalDataSource", "repository.BatchRepository", "local.ExpenseLocalDataSource",
            "repository.ExpensesLiveRepository", "local.StatisticsLocalDataSource", "local.UserLocalDataSource",
            "repository.UserRepository", "local.VaccinationLocalDataSource", "repository.VaccinationRepository",
            "repository.VaccinationScheduleRepository", "local.SalesLocalSource", "repository.SalesLiveRepository")
            .map { Class.forName("com.renlavan.batchmanager.data.$it") }
            .forEach { c -> c.declaredFields.filter { java.lang.reflect.Modifier.isStatic(it.modifiers) && it.type == c }
                .forEach { it.isAccessible = true; it.set(null, null) } }
    }
}

/** Every answer a repository gives a load: the cache's or the device's first, then the server's. */
class Heard<T> : BaseDataSource.DataLoadCallback<T>, BaseDataSource.DataItemCallback<T> {
    /**
     * In arrival order; an empty load is stored as an empty list, a missing item as "not
     * available", and an error as its message.
     */
    val answers = ArrayList<Any?>()
    override fun onDataLoaded(data: List<T>) { answers.add(data) }
    override fun onEmptyData() { answers.add(emptyList<T>()) }
    override fun onDataItemLoaded(data: T) { answers.add(data) }
    override fun onDataItemNotAvailable() { answers.add("not available") }
    override fun onError(message: String) { answers.add(message) }
}
