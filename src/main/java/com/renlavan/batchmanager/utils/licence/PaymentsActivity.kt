/*
 * Lets a signed-in user either activate a licence key against a remote endpoint or carry on with
 * limited use, and offers logout from the options menu. onCreate wires the key field and three
 * buttons. activate sends the trimmed key with the stored user token, and a JSON reply whose
 * "error" flag is false is passed to handleVoucher, which saves the returned licence string and
 * opens the batch list. Replies and network failures are reported in snackbars, and one progress
 * dialog covers both the licence request and logout.
 */
package com.renlavan.batchmanager.utils.licence

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.activities.BaseActivity
import com.renlavan.batchmanager.activities.batch.BatchListActivity
import com.renlavan.batchmanager.activities.user.LoginActivity
import com.renlavan.batchmanager.data.UserDataSource
import com.renlavan.batchmanager.data.models.User
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.data.utils.ApiUtils
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import com.pixplicity.easyprefs.library.Prefs

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PaymentsActivity : BaseActivity() {

    /**
     * Assigned in onCreate, so activate must only run after onCreate has finished.
     */
    private lateinit var api: PaymentsEndPoints
    /**
     * Shared by the licence request and logout; each callback path dismisses it.
     */
    internal lateinit var progressDialog: ProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_payment)

        this.setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        api = ApiUtils.getEndPoints(PaymentsEndPoints::class.java) as PaymentsEndPoints
        progressDialog = ProgressDialog(this)

        (findViewById<View>(R.id.voucher_input) as EditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            // Clears the "valid Key" error that activate sets, as soon as the user edits the
            // field.
            override fun afterTextChanged(s: Editable) {
                (findViewById<View>(R.id.voucher_label) as TextInputLayout).error = null
            }
        })

        findViewById<View>(R.id.why_pay).setOnClickListener { whyPay() }
        findViewById<View>(R.id.use_free).setOnClickListener { userForFree() }
        findViewById<View>(R.id.button_submit_voucher).setOnClickListener { activate() }

    }

    private fun whyPay() {
        WhyPayActivity.start(this)
    }

    private fun userForFree() {
        // A stored "active" licence is never downgraded. Any other value, including the empty
        // default, becomes "limited".
        if (Prefs.getString("licence", "") != "active")
            Prefs.edit().putString("licence", "limited").apply()

        BatchListActivity.start(this)
        // Finishing removes this screen from the back stack, so Back from the batch list does not
        // return here.
        finish()
    }


    private fun activate() {
        // The trim drops every character at or below a space, so input made only of spaces becomes
        // empty and gets the error message.
        val key = (findViewById<View>(R.id.voucher_input) as EditText).text.toString().trim({ it <= ' ' })
        if (key.isEmpty()) {
            (findViewById<View>(R.id.voucher_label) as TextInputLayout).error = "Please enter a valid Key."
        } else {
            progressDialog.setMessage("Activating licence...")
            progressDialog.show()

            api.activateLicence(PreferenceUtils.getUserToken(), key).enqueue(object : Callback<String> {
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    progressDialog.dismiss()
                    Log.d(TAG, "onResponse: " + response.body())
                    // The text starts empty and is filled in by whichever branch shows the
                    // snackbar. It stays indefinitely until "GOT IT" is tapped.
                    val snackbar = Snackbar.make(findViewById<EditText>(R.id.voucher_input), "", Snackbar.LENGTH_INDEFINITE)
                    snackbar.setAction("GOT IT") {
                        snackbar.dismiss()
                    }
                    try {
                        // Retrofit gives a null body for non-2xx replies. A null or non-JSON body,
                        // or a missing "error", "data" or "licence" key, throws here or further
                        // on, and the catch shows the generic failure message.
                        val jObj = JSONObject(response.body())
                        if (!jObj.getBoolean("error")) {
                            handleVoucher(jObj.getJSONObject("data"))
                        } else {
                            snackbar.setText(jObj.getString("message")).show()
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                        snackbar.setText("Failed to activate licence please try again later.").show()
                    }

                }

                override fun onFailure(call: Call<String>, t: Throwable) {
                    progressDialog.dismiss()
                    Snackbar.make(findViewById<EditText>(R.id.voucher_input), "We are having trouble reaching the server.", Snackbar.LENGTH_LONG).show()
                }
            })

        }
    }

    private fun handleVoucher(data: JSONObject) {
        // Stores the server's licence string as given, replacing any "limited" or "active" value
        // already saved.
        Prefs.putString("licence", data.getString("licence"))
        BatchListActivity.start(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_licence, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        } else if (item.itemId == R.id.action_logout) {
            logout()
        }

        // The superclass is still called after home or logout has been handled.
        return super.onOptionsItemSelected(item)
    }


    private fun logout() {
        val userRepo = RepositoryUtils.getUserRepo(this)
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Logout")
        builder.setMessage("Are you sure you want to logout? All your data will be removed from this device!")
        builder.setPositiveButton("Continue") { _, _ ->
            progressDialog.setMessage("Logging out...")
            progressDialog.show()
            userRepo.logOut(object : UserDataSource.UserCallBack {
                override fun onSuccess(user: User) {
                    progressDialog.dismiss()
                    // Wipes every preference, including the licence state and the user token, only
                    // after the repository logout succeeds.
                    Prefs.edit().clear().apply()
                    RepositoryUtils.getBatchRepo(this@PaymentsActivity).clearMemoryCache(false)
                    LoginActivity.start(this@PaymentsActivity)
                    this@PaymentsActivity.finish()
                }

                // On failure the dialog simply closes, and the user stays signed in on this
                // screen.
                override fun onError(message: String) {
                    progressDialog.dismiss()
                }
            })
        }

        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
        builder.create().show()
    }

    companion object {

        private val TAG = PaymentsActivity::class.java.simpleName

        @JvmStatic
        fun start(context: Context) {
            // Entry point for other screens. A plain Intent with no extras is used, since this
            // screen needs no input.
            context.startActivity(Intent(context, PaymentsActivity::class.java))
        }
    }
}
