/*
 * Shows the settings list and turns each tapped item into a screen, an outside intent or the
 * logout flow. onCreate fills the list with SettingsAdapter, which reports taps back through
 * onListFragmentInteraction. It also starts a Firestore snapshot listener that keeps contactNumber
 * current while the activity lives. The Contact Us item reads contactNumber when it is tapped, so
 * it uses whatever the listener last delivered. Logout runs behind a confirmation dialog and
 * clears local state only after the repository reports success.
 */
package com.renlavan.batchmanager

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.pixplicity.easyprefs.library.Prefs
import com.renlavan.batchmanager.activities.farm.FarmDetailsActivity
import com.renlavan.batchmanager.activities.user.AccountActivity
import com.renlavan.batchmanager.activities.user.LoginActivity
import com.renlavan.batchmanager.data.UserDataSource
import com.renlavan.batchmanager.data.models.User
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import com.renlavan.batchmanager.fragments.farm.FarmFragment
import com.renlavan.batchmanager.ui.adapters.SettingsAdapter

/**
 * Farm settings: the items of Features.SETTINGS_ITEMS, each opening the screen or action it names.
 */
class SettingsActivity : AppCompatActivity(), FarmFragment.OnListFragmentInteractionListener {

    // Replaced by the "number" of the "contacts/contact" document when it exists, as on the home screen.
    private var contactNumber = "000000000000"
    // Removed in onDestroy, as on the home screen.
    private var contactListener: ListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reuses the features list layout; only its features_list RecyclerView is looked up here.
        setContentView(R.layout.fragment_features)
        title = "Settings"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val list = findViewById<RecyclerView>(R.id.features_list)
        list.layoutManager = LinearLayoutManager(this)
        // Passing this as the listener routes every row tap to onListFragmentInteraction.
        list.adapter = SettingsAdapter(Features.SETTINGS_ITEMS, this)

        // A listener rather than a single read, so a number changed on the server while the screen
        // is open is picked up before the next Contact Us tap.
        contactListener = FirebaseFirestore.getInstance().collection("contacts")
            .document("contact")
            .addSnapshotListener(EventListener<DocumentSnapshot> { snapshot, _ ->
                if (snapshot?.exists() == true) {
                    // Only a snapshot of an existing document replaces the number; a missing
                    // document, or an error that delivers a null snapshot, leaves the previous
                    // value in place.
                    contactNumber = snapshot.data?.get("number") as String
                }
            })
    }

    override fun onDestroy() {
        // Detaching here means no further snapshots reach this instance once it is gone.
        contactListener?.remove()
        super.onDestroy()
    }

    override fun onListFragmentInteraction(item: Features.FeatureItem?) {
        // Dispatches on the item's display name; a name that matches none of the branches does
        // nothing, since this when has no else.
        when (item!!.name) {
            "Account" -> AccountActivity.start(this)
            "Farm" -> FarmDetailsActivity.start(this, PreferenceUtils.getFarmId())
            "Contact Us" -> {
                val i = Intent(Intent.ACTION_VIEW)
                // Drops every '+', so for example '+12345' becomes '12345' before it is appended
                // to the chat link and opened with ACTION_VIEW.
                i.data = Uri.parse("https://wa.me/" + contactNumber.replace("+", ""))
                startActivity(i)
            }
            "share" -> {
                val share = Intent(Intent.ACTION_SEND)
                share.type = "text/plain"
                // packageName makes the store link in the message point at the package this build
                // runs as.
                share.putExtra(Intent.EXTRA_TEXT, "Hey, I use the Poultry Batch Manager App for Android phones to keep my poultry records and I find it very helpful, please try it out. https://play.google.com/store/apps/details?id=$packageName")
                // The chooser lets the user pick the sharing app each time instead of a remembered
                // default.
                startActivity(Intent.createChooser(share, "Share"))
            }
            "About" -> PrivacyPolicy.start(this)
            "Log out" -> logout()
        }
    }

    private fun logout() {
        // Nothing is cleared until the repository's onSuccess: then Prefs go first, then the batch
        // memory cache and the farm cache, and only after that does LoginActivity start and this
        // screen finish.
        AlertDialog.Builder(this)
            .setTitle("Logout")
            .setMessage("Are you sure you want to logout? All your data will be removed from this device!")
            .setPositiveButton("Continue") { _, _ ->
                RepositoryUtils.getUserRepo(this).logOut(object : UserDataSource.UserCallBack {
                    override fun onSuccess(user: User?) {
                        Prefs.clear()
                        RepositoryUtils.getBatchRepo(this@SettingsActivity).clearMemoryCache(false)
                        RepositoryUtils.getFarmRepo(this@SettingsActivity).clearCache()

                        // LoginActivity is started before finish, so a screen is already on its
                        // way up while this one closes.
                        LoginActivity.start(this@SettingsActivity)
                        finish()
                    }

                    override fun onError(message: String) {
                    }
                })
            }
            .setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
            .create().show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up arrow only finishes, returning to whichever screen opened this one.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {

        /**
         * The activity reads no extras, so this plain intent is all it needs.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, SettingsActivity::class.java))
        }
    }
}
