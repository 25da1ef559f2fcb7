package com.renlavan.batchmanager.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.pixplicity.easyprefs.library.Prefs
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.BatchDataSource
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.data.models.Expense
import com.renlavan.batchmanager.data.models.Farm
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.renlavan.batchmanager.activities"], qualifiers = "w400dp-h2000dp")
class MoneyTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val batch = Batch(LocalDate.now().minusDays(3).toString(), "House One", "Hatchery", 100, 2.5, "Layers", "0", "u1", "f1")

    // The user and farm as login and setup store them, and a batch the user owns.
    @Before
    fun signInWithABatch() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("farmer@example.com", "secret1")
        Prefs.putString(PreferenceUtils.USER_ID, "u1")
        PreferenceUtils.setFarm(Farm("f1", "u1", "Farm", "", "", "g", "UGX"))
        RepositoryUtils.getBatchRepo(context).saveBatch(batch, object : BatchDataSource.CreateBatchCallback {
            override fun onBatchCreated(batchId: String) {}
        })
    }

    @Test
    fun expensesAreEditedWithTheAddHiddenWhileTheLicenceIsExpired() {
        val today = LocalDate.now().toString()
        RepositoryUtils.getExpensesLiveRepo(context).create(Expense("e1", batch.id, "f1", today, "Feeds", "Mash", 300f, 0, "normal", 0))
        RepositoryUtils.getExpensesLiveRepo(context).create(Expense("e2", batch.id, "f1", today, "Drugs", "Vitamins", 50f, 0, "normal", 0))
        val expenses = open { ExpensesActivity.start(it, "0", "Farm") }
        assertEquals(View.GONE, expenses.findViewById<View>(R.id.expenses_add_fab).visibility)
        waitFor { shows(expenses, "Vitamins") }
        tap(expenses) { it.text == "Mash" }
        tap(expenses, R.id.expense_button_edit)
        expenses.findViewById<TextView>(R.id.expense_input_amount).text = ""
        click(expenses, R.id.expense_save)
        assertEquals("Invalid amount", expenses.findViewById<TextInputLayout>(R.id.expense_label_amount).error)
        expenses.findViewById<TextView>(R.id.expense_input_amount).text = "1,000"
        click(expenses, R.id.expense_save)
        waitFor { shows(expenses, "1,000") }
        assertTrue(shows(expenses, "1,000"))
    }

    private fun tap(screen: Activity, id: Int) {
        views(screen.window.decorView).first { it.id == id && it.isShown }.performClick()
        idle()
    }

    // Taps the row (the nearest clickable view) that shows a text passing the check.
    private fun tap(screen: Activity, check: (TextView) -> Boolean) {
        val text = views(screen.window.decorView).first { it is TextView && it.isShown && check(it) }
        generateSequence(text) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        idle()
    }

    // Opens the screen the farm's feature starts, from the intent the app itself sends.
    private fun open(start: (Context) -> Unit): Activity {
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        start(from)
        val next = shadowOf(from).nextStartedActivity
        val screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().visible().get()
        idle()
        return screen
    }

    private fun click(screen: Activity, id: Int) {
        screen.findViewById<View>(id).performClick()
        idle()
    }

    private fun shows(screen: Activity, part: String) =
        views(screen.window.decorView).any { it is TextView && it.isShown && it.text.contains(part) }

    private fun text(screen: Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun idle() = repeat(5) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    // Room and the repositories answer from their own threads, through the main looper.
    private fun waitFor(done: () -> Boolean) {
        var tries = 0
        while (!done() && tries++ < 600) idle()
    }
}
