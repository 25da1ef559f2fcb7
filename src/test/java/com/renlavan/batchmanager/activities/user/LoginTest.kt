/*
 * Checks that the login screen refuses bad input and stays put. An account is first registered
 * through `UserFireStore` and then logged out, so one known user exists and no session is left. An
 * empty form must show field errors without any request. Then a wrong password for the known user,
 * and a good password for an unknown email, must each end in a snackbar message, with the form
 * still shown and no new screen started. `snackbarText` searches the window's view tree for the
 * Material snackbar text view, since the test holds no reference to the snackbar.
 */
package com.renlavan.batchmanager.activities.user

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.backend.Backend
import com.renlavan.batchmanager.data.UserDataSource
import com.renlavan.batchmanager.data.firestore.UserFireStore
import com.renlavan.batchmanager.data.models.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Depth-first search. It returns the first snackbar text found, or null when no snackbar is
     * showing.
     */
    private fun snackbarText(view: View): String? = when {
        view.id == com.google.android.material.R.id.snackbar_text -> (view as TextView).text.toString()
        view is ViewGroup -> (0 until view.childCount).mapNotNull { snackbarText(view.getChildAt(it)) }.firstOrNull()
        else -> null
    }

    @Test
    fun emptyFieldsWrongPasswordAndUnknownUserAreRefused() {
        val backend = startBackend()
        try {
            val users = UserFireStore()
            val ignore = object : UserDataSource.UserCallBack {
                override fun onSuccess(user: User?) {}
                override fun onError(message: String) {}
            }
            users.register(User(null, "Kim", "kim@login.test", "secret1", "none"), ignore)
            // Lets registration finish before logging out, so logout acts on the new session.
            shadowOf(Looper.getMainLooper()).idle()
            users.logOut(ignore)

            // `setup()` runs create, start, resume and visible, so the button can be clicked at
            // once.
            val empty = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            empty.findViewById<View>(R.id.email_sign_in_button).performClick()
            assertEquals("Please use a valid email", empty.findViewById<TextInputLayout>(R.id.email_label).error)
            // Both errors appear for an empty form, so the checks do not stop at the first field.
            assertEquals("Please enter your password", empty.findViewById<TextInputLayout>(R.id.password_label).error)

            // A known user with a wrong password is refused by the sign-in service, an unknown one by the backend.
            listOf("kim@login.test" to "wrong12", "nobody@login.test" to "secret1").forEach { (email, password) ->
                val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
                login.findViewById<EditText>(R.id.email).setText(email)
                login.findViewById<EditText>(R.id.password).setText(password)
                login.findViewById<View>(R.id.email_sign_in_button).performClick()
                // Each case gets 20 seconds. The loop sleeps so the network reply can arrive
                // between looper drains.
                val end = System.currentTimeMillis() + 20000
                while (snackbarText(login.window.decorView) == null && System.currentTimeMillis() < end) {
                    Thread.sleep(20)
                    shadowOf(Looper.getMainLooper()).idle()
                }
                assertNotNull(snackbarText(login.window.decorView))
                // The form must still be shown after the refusal.
                assertEquals(View.VISIBLE, login.findViewById<View>(R.id.login_form).visibility)
                // A refused sign-in starts no other screen.
                assertNull(shadowOf(app).peekNextStartedActivity())
            }
        } finally {
            backend.stop()
        }
    }

    private fun startBackend() = Backend.start(URI(app.getString(R.string.api_url)).port)
}
