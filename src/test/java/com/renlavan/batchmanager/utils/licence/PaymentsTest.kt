/*
 * Walks one registered user through the licence screens under Robolectric, against a local Backend
 * on the api_url port that is stopped in finally. From the batch list's features tab, Expenses
 * shows an upgrade dialog that opens PaymentsActivity. There the voucher error, a refused key, the
 * why-pay and free-use buttons and the menu logout are checked in turn. Started screens come off
 * the application's shadow queue one intent per next or opened call, so the checks must follow the
 * order in which the screens start.
 */
package com.renlavan.batchmanager.utils.licence

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.pixplicity.easyprefs.library.Prefs
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.activities.ExpensesActivity
import com.renlavan.batchmanager.activities.batch.BatchListActivity
import com.renlavan.batchmanager.activities.user.LoginActivity
import com.renlavan.batchmanager.backend.Backend
import com.renlavan.batchmanager.data.UserDataSource
import com.renlavan.batchmanager.data.firestore.UserFireStore
import com.renlavan.batchmanager.data.models.Farm
import com.renlavan.batchmanager.data.models.User
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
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

@RunWith(RobolectricTestRunner::class)
class PaymentsTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs the tasks due on the paused main looper, which is how results posted from background
     * work reach these screens.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Pops the oldest started intent and returns its class name; the !! fails when nothing was
     * started since the last pop.
     */
    private fun next() = shadowOf(app).nextStartedActivity.component!!.className

    /**
     * Does the same pop, but asserts it against a screen and returns the intent so that
     * buildActivity gets its extras.
     */
    private fun opened(screen: Class<*>) = shadowOf(app).nextStartedActivity.also { assertEquals(screen.name, it.component!!.className) }

    /**
     * Searches the view tree depth-first for Material's snackbar text view, giving the first match
     * in child order, or null when no snackbar shows.
     */
    private fun snackbarText(view: View): String? = when {
        view.id == com.google.android.material.R.id.snackbar_text -> (view as TextView).text.toString()
        view is ViewGroup -> (0 until view.childCount).mapNotNull { snackbarText(view.getChildAt(it)) }.firstOrNull()
        else -> null
    }

    @Test
    fun upgradeFromAHiddenFeatureThenKeyIsRefusedFreeUseWhyPayAndLogout() {
        val backend = startBackend()
        try {
            UserFireStore().register(User(null, "Pat", "pat@licence.test", "secret1", "none"), object : UserDataSource.UserCallBack {
                override fun onSuccess(user: User?) {}
                override fun onError(message: String) {}
            })
            // The looper is drained before getUserId is read, so whatever register posts to the
            // main thread has run.
            idle()
            PreferenceUtils.setFarm(Farm(PreferenceUtils.getUserId(), "Pat's Farm"))
            Prefs.putBoolean("rebrand", true)
            // A farm feature whose add button the expired licence hides offers the upgrade.
            val home = Robolectric.buildActivity(BatchListActivity::class.java).setup().get()
            home.findViewById<ViewGroup>(R.id.bottom_nav).getChildAt(2).performClick()
            // A RecyclerView has no child rows until it is measured and laid out; the 1000 by 2000
            // layout creates the rows searched below.
            val features = home.findViewById<RecyclerView>(R.id.features_list).apply { measure(0, 0); layout(0, 0, 1000, 2000) }
            (0 until features.childCount).map { features.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.feature_name).text == "Expenses" }.performClick()
            Robolectric.buildActivity(ExpensesActivity::class.java, opened(ExpensesActivity::class.java)).setup().get()
            val upgrade = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(upgrade.isShowing)
            assertEquals("Upgrade to use this feature", upgrade.findViewById<TextView>(android.R.id.message)!!.text.toString())
            upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            val pay = Robolectric.buildActivity(PaymentsActivity::class.java, opened(PaymentsActivity::class.java)).setup().get()
            val label = pay.findViewById<TextInputLayout>(R.id.voucher_label)

            pay.findViewById<View>(R.id.button_submit_voucher).performClick()
            assertEquals("Please enter a valid Key.", label.error)

            pay.findViewById<EditText>(R.id.voucher_input).setText("KEY-2024-0001")
            assertNull(label.error)
            pay.findViewById<View>(R.id.button_submit_voucher).performClick()
            // The key is checked off the main thread, so this polls for up to 20 seconds, sleeping
            // 20 ms and draining the looper each round, until a snackbar shows.
            val end = System.currentTimeMillis() + 20000
            while (snackbarText(pay.window.decorView) == null && System.currentTimeMillis() < end) {
                Thread.sleep(20)
                idle()
            }
            assertEquals("This licence key is not valid.", snackbarText(pay.window.decorView))
            assertTrue(LicenseUtils.isLicenceExpired())

            pay.findViewById<View>(R.id.why_pay).performClick()
            // WhyPayActivity starts before BatchListActivity and each next pops one, so these
            // checks must keep that order.
            assertEquals(WhyPayActivity::class.java.name, next())
            pay.findViewById<View>(R.id.use_free).performClick()
            assertEquals("limited", Prefs.getString("licence", ""))
            assertEquals(BatchListActivity::class.java.name, next())
            assertTrue(pay.isFinishing)

            val again = Robolectric.buildActivity(PaymentsActivity::class.java).setup().get()
            shadowOf(again).clickMenuItem(R.id.action_logout)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // peek leaves the intent queued: this waits up to 100 rounds of 20 ms for logout to
            // start a screen, then next reads it.
            repeat(100) { if (shadowOf(app).peekNextStartedActivity() == null) { Thread.sleep(20); idle() } }
            assertEquals(LoginActivity::class.java.name, next())
            assertEquals("", Prefs.getString("licence", ""))
        } finally {
            backend.stop()
        }
    }

    private fun startBackend() = Backend.start(URI(app.getString(R.string.api_url)).port)
}
