package com.renlavan.batchmanager.activities.user

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.firestore.FirebaseFirestore
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.SetupActivity
import com.renlavan.batchmanager.activities.batch.BatchListActivity
import com.renlavan.batchmanager.backend.Backend
import com.renlavan.batchmanager.fragments.batch.ActivityLogFragment
import com.renlavan.batchmanager.fragments.batch.BatchListFragment
import com.renlavan.batchmanager.fragments.farm.FarmFragment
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
class FirstRunTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun idle() = repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }

    private fun launch(intent: Intent): Activity {
        // As on Android, an activity that finishes in onCreate is not started or resumed.
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).create()
        if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
        idle()
        return controller.get()
    }

    // Opens every activity the app started since the last call, as Android would, and returns them.
    private fun follow(): List<Activity> = generateSequence { shadowOf(app).nextStartedActivity }.toList().map { launch(it) }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.error(id: Int) = findViewById<TextInputLayout>(id).error?.toString()

    @Test
    fun registerSetUpSignOutAndSignInAgain() {
        val backend = startBackend()
        try {
            launch(Intent(app, BatchListActivity::class.java))
            val login = follow().single() as LoginActivity
            login.findViewById<TextView>(R.id.register_button).performClick()
            val register = follow().single() as RegisterActivity

            register.type(R.id.email, "ann.farm.test")
            register.type(R.id.password, "abc")
            register.findViewById<TextView>(R.id.email_sign_in_button).performClick()
            assertEquals("Please add a valid name", register.error(R.id.name_label))
            assertEquals("Please use a valid email", register.error(R.id.email_label))
            assertEquals("Password must be at least 6 characters", register.error(R.id.password_label))
            assertNull(shadowOf(app).peekNextStartedActivity())

            register.type(R.id.name, "Ann")
            register.type(R.id.email, "ann@first.run")
            register.type(R.id.password, "secret1")
            register.findViewById<TextView>(R.id.email_sign_in_button).performClick()
            idle()
            assertTrue(follow().single() is BatchListActivity)
            val setup = follow().single() as SetupActivity
            val end = System.currentTimeMillis() + 20000
            while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < end) idle()
            val home = follow().singleOrNull() as BatchListActivity? ?: throw AssertionError(setup.findViewById<TextView>(R.id.status_message).text)
            assertEquals(listOf("My Farm"), farmNames())

            assertTrue(home.supportFragmentManager.fragments.single { it.id == R.id.home_frame } is BatchListFragment)
            val title = home.findViewById<TextView>(R.id.message_title)
            while (title.text.isEmpty() && System.currentTimeMillis() < end + 10000) idle()
            assertEquals(app.getString(R.string.no_batch), title.text.toString())
            val tabs = home.findViewById<android.view.ViewGroup>(R.id.bottom_nav)
            tabs.getChildAt(0).performClick()
            assertTrue(home.supportFragmentManager.fragments.single { it.id == R.id.home_frame } is ActivityLogFragment)
            tabs.getChildAt(2).performClick()
            assertTrue(home.supportFragmentManager.fragments.single { it.id == R.id.home_frame } is FarmFragment)

            shadowOf(home).clickMenuItem(R.id.action_logout)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            val again = follow().single() as LoginActivity
            again.type(R.id.email, "ann@first.run")
            again.type(R.id.password, "secret1")
            again.findViewById<TextView>(R.id.email_sign_in_button).performClick()
            idle()
            follow()
            follow()
            while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < end + 20000) idle()
            assertTrue(follow().single() is BatchListActivity)
            assertEquals(listOf("My Farm"), farmNames())
        } finally {
            backend.stop()
        }
    }

    private fun startBackend() = Backend.start(URI(app.getString(R.string.api_url)).port)

    private fun farmNames(): List<Any?> {
        val task = FirebaseFirestore.getInstance().collection("farms").get()
        idle()
        return task.result!!.documents.map { it.data?.get("name") }
    }
}
