/*
 * Registration screen: it reads name, email and password from the form, checks them locally, and
 * only when all checks pass hands a new User to the UserRepository obtained in onCreate. The
 * repository answers through this activity's UserCallBack methods. onSuccess opens the batch list
 * and closes this screen, while onError restores the form and shows the message. showProgress
 * swaps the form card and the progress bar around each request, so the form is hidden from the
 * moment a valid attempt starts until a callback arrives.
 */
package com.renlavan.batchmanager.activities.user

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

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
import com.renlavan.batchmanager.ui.components.CountryCodeInput
import com.renlavan.batchmanager.utils.KeyBoard
import com.pixplicity.easyprefs.library.Prefs

/**
 * Passed as the callback to UserRepository.register, so onSuccess and onError below are where
 * every registration request ends.
 */
class RegisterActivity : AppCompatActivity(), UserDataSource.UserCallBack {

    /**
     * Null until onCreate assigns it; register() dereferences it with !!, so no registration may
     * start before onCreate has run.
     */
    private var userRepository: UserRepository? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        findViewById<CountryCodeInput>(R.id.symbol).setFragmentManager(supportFragmentManager)

        // Set up the login form.
        findViewById<EditText>(R.id.password).setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                // Both the Done action and IME_NULL, which is sent for a hardware Enter key,
                // submit the form.
                attemptRegister()
            }
            // Returning false leaves the event unconsumed, so the editor still runs its default
            // handling after attemptRegister.
            false
        })
        findViewById<Button>(R.id.email_sign_in_button).setOnClickListener(View.OnClickListener { attemptRegister() })

        //Init user repo
        userRepository = RepositoryUtils.getUserRepo(this)
    }

    private fun attemptRegister() {

        KeyBoard.hideSoftKeyboard(this)

        // Reset errors.
        findViewById<TextInputLayout>(R.id.email_label).error = null
        findViewById<TextInputLayout>(R.id.password_label).error = null

        // Store values at the time of the registration attempt.
        val email = findViewById<EditText>(R.id.email).text.toString().trim { it <= ' ' }
        val password = findViewById<EditText>(R.id.password).text.toString().trim { it <= ' ' }
        val name = findViewById<EditText>(R.id.name).text.toString().trim { it <= ' ' }

        // cancel records whether any check failed. Each failing check overwrites focusView, so the
        // last failing field in the order name, email, password gets focus. For example, a blank
        // name and a 3-character password put focus on the password field.
        var cancel = false
        var focusView: View? = null

        if (TextUtils.isEmpty(name)) {
            findViewById<TextInputLayout>(R.id.name_label).error = "Please add a valid name"
            focusView = findViewById(R.id.name)
            cancel = true
        } else {
            findViewById<TextInputLayout>(R.id.name_label).error = null
        }

        if (TextUtils.isEmpty(email)) {
            findViewById<TextInputLayout>(R.id.email_label).error = "Please use a valid email"
            focusView = findViewById(R.id.email)
            cancel = true
        } else if (isEmailValid(email)) {
            findViewById<TextInputLayout>(R.id.email_label).error = null
        } else {
            findViewById<TextInputLayout>(R.id.email_label).error = "Please use a valid email"
            focusView = findViewById(R.id.email)
            cancel = true
        }

        if (TextUtils.isEmpty(password) && isPasswordValid(password)) {
            findViewById<TextInputLayout>(R.id.password_label).error = "Please set a valid password"
            focusView = findViewById(R.id.password)
            cancel = true
        } else if (password.length < 6) {
            findViewById<TextInputLayout>(R.id.password_label).error = "Password must be at least 6 characters"
            focusView = findViewById(R.id.password)
            cancel = true
        } else {
            findViewById<TextInputLayout>(R.id.password_label).error = null
        }

        // The phone number sent with the user is always the literal "none"; the country code input
        // set up in onCreate is not read.
        val phoneNumber = "none"

        // cancel is only set together with focusView, so focusView is non-null whenever this
        // branch runs.
        if (cancel) {
            // There was an error
            focusView!!.requestFocus()
        } else {
            // Show a progress spinner
            showProgress(true)

            register(name, email, phoneNumber, password)
        }
    }

    /**
     * Builds a User with a null first argument plus the given fields and passes it to the
     * repository with this activity as callback; the result arrives later in onSuccess or onError.
     */
    private fun register(name: String, email: String, phoneNumber: String, password: String) {
        showProgress(true)
        
        val user = User(null, name, email, password, phoneNumber)
        
        //save token
        Prefs.putString("token", "0")
        // The token entry is written before the request is made, so it holds "0" whether
        // registration succeeds or fails.
        userRepository!!.register(user, this)
    }

    private fun isEmailValid(email: String): Boolean {
        return email.contains("@")
    }

    private fun isPasswordValid(password: String): Boolean {

        return password.length >= 4
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    private fun showProgress(show: Boolean) {
        // Both fades use the platform's short animation duration.
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

        // Visibility is set at once and again in onAnimationEnd. With show true, the form card
        // goes GONE and fades to alpha 0, and the progress bar becomes VISIBLE and fades to alpha
        // 1. With show false, both are reversed.
        findViewById<CardView>(R.id.login_form).visibility = if (show) View.GONE else View.VISIBLE
        findViewById<CardView>(R.id.login_form).animate()
                .setDuration(shortAnimTime.toLong())
                .alpha((if (show) 0 else 1).toFloat())
                .setListener(object : AnimatorListenerAdapter() {
                    // Reapplies the final visibility when the fade ends, so the view finishes in
                    // the state that matches show.
                    override fun onAnimationEnd(animation: Animator) {
                        findViewById<CardView>(R.id.login_form).visibility = if (show) View.GONE else View.VISIBLE
                    }
                })

        findViewById<ProgressBar>(R.id.login_progress).visibility = if (show) View.VISIBLE else View.GONE
        findViewById<ProgressBar>(R.id.login_progress).animate()
                .setDuration(shortAnimTime.toLong())
                .alpha((if (show) 1 else 0).toFloat())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        findViewById<ProgressBar>(R.id.login_progress).visibility = if (show) View.VISIBLE else View.GONE
                    }
                })
    }


    /**
     * finish() removes this screen, so Back from the batch list does not return to registration.
     */
    override fun onSuccess(user: User) {
        showProgress(false)
        BatchListActivity.start(this)
        finish()
    }

    /**
     * The form is brought back first, so the user can correct the input and submit again.
     */
    override fun onError(message: String) {
        showProgress(false)
        showError(message)
    }

    private fun showError(message: String) {
        // The Snackbar is attached to the email field's view and stays for LENGTH_LONG.
        Snackbar.make(findViewById<EditText>(R.id.email), message, Snackbar.LENGTH_LONG).show()
    }

    fun hideSoftKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    companion object {

        /**
         * Starts registration with no extras; the screen reads nothing from the launching Intent.
         */
        fun start(context: Context){
            context.startActivity(Intent(context,RegisterActivity::class.java))
        }
    }
}
