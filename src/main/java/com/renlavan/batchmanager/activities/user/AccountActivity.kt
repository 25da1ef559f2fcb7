/*
 * Loads the signed-in user by the id held in PreferenceUtils, lets the name and email be edited
 * and saved, and deletes the account after confirmation. Each repository call shows the progress
 * bar first and hides it in both its success and its error callback, with errors shown in a
 * Snackbar. mUser holds the user from the first load. save copies that user's phone into the new
 * User, and delete won't open its dialog until that load has produced a user.
 */
package com.renlavan.batchmanager.activities.user

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.snackbar.Snackbar
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.UserDataSource
import com.renlavan.batchmanager.data.models.User
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.data.repository.UserRepository
import com.renlavan.batchmanager.data.utils.RepositoryUtils

/**
 * The signed-in user's account: name and email can be changed, and the account deleted.
 */
class AccountActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any button can be pressed.
     */
    private lateinit var userRepository: UserRepository

    /**
     * Null until getUserById succeeds with a user; it stays null if the load fails.
     */
    private var mUser: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)
        title = "Account"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        userRepository = RepositoryUtils.getUserRepo(this)

        findViewById<Button>(R.id.account_save_button).setOnClickListener { save() }
        findViewById<Button>(R.id.account_delete_button).setOnClickListener { confirmDelete() }

        showProgress(true)
        // Fills the fields from the loaded user; a null user leaves them empty, and the progress
        // bar is cleared either way.
        userRepository.getUserById(PreferenceUtils.getUserId(), object : UserDataSource.UserCallBack {
            override fun onSuccess(user: User?) {
                showProgress(false)
                mUser = user
                findViewById<EditText>(R.id.account_name).setText(user?.name)
                findViewById<EditText>(R.id.account_email).setText(user?.email)
            }

            override fun onError(message: String) {
                showProgress(false)
                showMessage(message)
            }
        })
    }

    private fun save() {
        // Builds a new User from the stored id and the trimmed fields rather than editing mUser;
        // only the phone is carried over from the loaded user.
        val user = User(
            PreferenceUtils.getUserId(),
            findViewById<EditText>(R.id.account_name).text.toString().trim(),
            findViewById<EditText>(R.id.account_email).text.toString().trim(),
            "",
            mUser?.phone ?: ""
        )
        showProgress(true)
        userRepository.updateUser(user, object : UserDataSource.UserCallBack {
            override fun onSuccess(user: User?) {
                showProgress(false)
                // "Saved" appears only after the repository reports success.
                showMessage("Saved")
            }

            override fun onError(message: String) {
                showProgress(false)
                showMessage(message)
            }
        })
    }

    private fun confirmDelete() {
        // Returns before any dialog while no user has loaded, so the delete can't run on an
        // account that was never read.
        val user = mUser ?: return
        AlertDialog.Builder(this)
            .setTitle("Delete account")
            .setMessage("Delete your account? You will be signed out.")
            .setPositiveButton("Delete") { _, _ ->
                showProgress(true)
                // Passes the loaded user, not the edited fields.
                userRepository.deleteAccount(user, object : UserDataSource.UserCallBack {
                    override fun onSuccess(user: User?) {
                        showProgress(false)
                        // Once the account is deleted, login opens and this screen finishes.
                        LoginActivity.start(this@AccountActivity)
                        finish()
                    }

                    override fun onError(message: String) {
                        showProgress(false)
                        showMessage(message)
                    }
                })
            }
            .setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
            .create().show()
    }

    private fun showProgress(show: Boolean) {
        findViewById<ProgressBar>(R.id.account_progress).visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun showMessage(message: String) {
        // The Snackbar is anchored to the name field.
        Snackbar.make(findViewById<EditText>(R.id.account_name), message, Snackbar.LENGTH_LONG).show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up only finishes this screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {

        fun start(context: Context) {
            context.startActivity(Intent(context, AccountActivity::class.java))
        }
    }
}
