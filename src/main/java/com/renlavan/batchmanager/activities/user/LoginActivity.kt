/*
 * Validates the email and password fields, then asks the user repository to sign in, with this
 * activity itself as the UserCallBack. A successful login opens BatchListActivity and closes this
 * screen; an error brings the form back and shows the message. The reset button sends the entered
 * email to resetPassword, and both its outcomes just show the returned message. showProgress swaps
 * the form card for the spinner around each repository call.
 */
package com.renlavan.batchmanager.activities.user

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.activities.batch.BatchListActivity
import com.renlavan.batchmanager.data.UserDataSource
import com.renlavan.batchmanager.data.models.User
import com.renlavan.batchmanager.data.repository.UserRepository
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import com.renlavan.batchmanager.utils.KeyBoard

/**
 * Sign-in screen: email and password go to the repository; it also leads to registration and to
 * the password reset.
 */
class LoginActivity : AppCompatActivity(), UserDataSource.UserCallBack {

    /**
     * Assigned at the end of onCreate; clicks are delivered only after onCreate returns, so the !!
     * reads find it set.
     */
    private var userRepository: UserRepository? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        findViewById<Button>(R.id.email_sign_in_button).setOnClickListener { attemptLogin() }
        findViewById<Button>(R.id.register_button).setOnClickListener { RegisterActivity.start(this) }
        findViewById<Button>(R.id.reset_password_button).setOnClickListener { resetPassword() }

        userRepository = RepositoryUtils.getUserRepo(this)
    }

    private fun attemptLogin() {
        KeyBoard.hideSoftKeyboard(this)

        // trim with it <= ' ' strips control characters as well as spaces at both ends.
        val email = findViewById<EditText>(R.id.email).text.toString().trim { it <= ' ' }
        val password = findViewById<EditText>(R.id.password).text.toString().trim { it <= ' ' }

        // Both labels are set before the early return, so both errors can show at once, and null
        // clears an error left from an earlier attempt.
        findViewById<TextInputLayout>(R.id.email_label).error =
            if (TextUtils.isEmpty(email)) "Please use a valid email" else null
        findViewById<TextInputLayout>(R.id.password_label).error =
            if (TextUtils.isEmpty(password)) "Please enter your password" else null
        // Empty after trimming counts as missing, so a value of only spaces is rejected.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) return

        showProgress(true)
        // The result comes back to this activity's own onSuccess and onError.
        userRepository!!.login(email, password, this)
    }

    private fun resetPassword() {
        val email = findViewById<EditText>(R.id.email).text.toString().trim { it <= ' ' }
        // Only the email is needed; the password field is ignored here.
        if (TextUtils.isEmpty(email)) {
            findViewById<TextInputLayout>(R.id.email_label).error = "Enter your email to reset the password"
            return
        }
        // Clears an error left from an earlier attempt before sending.
        findViewById<TextInputLayout>(R.id.email_label).error = null

        showProgress(true)
        userRepository!!.resetPassword(email, object : UserDataSource.PasswordCallBack {
            override fun onSuccess(message: String) {
                showProgress(false)
                showMessage(message)
            }

            override fun onError(message: String) {
                showProgress(false)
                showMessage(message)
            }
        })
    }

    private fun showProgress(show: Boolean) {
        // The form card and the spinner are always set to opposite visibility.
        findViewById<CardView>(R.id.login_form).visibility = if (show) View.GONE else View.VISIBLE
        findViewById<ProgressBar>(R.id.login_progress).visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * The user passed in is not used here.
     */
    override fun onSuccess(user: User?) {
        showProgress(false)
        BatchListActivity.start(this)
        finish()
    }

    /**
     * Only login failures arrive here; reset failures go through the PasswordCallBack above.
     */
    override fun onError(message: String) {
        showProgress(false)
        showMessage(message)
    }

    private fun showMessage(message: String) {
        Snackbar.make(findViewById<EditText>(R.id.email), message, Snackbar.LENGTH_LONG).show()
    }

    companion object {

        fun start(context: Context) {
            context.startActivity(Intent(context, LoginActivity::class.java))
        }
    }
}
