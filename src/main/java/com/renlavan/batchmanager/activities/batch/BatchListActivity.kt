/*
 * Serves as the app's home screen. On create it sends the user to login or farm setup when needed;
 * otherwise it builds the toolbar and a three-tab bottom navigation, and swaps a fragment into
 * home_frame for the chosen tab (0 activity log, 1 batches, 2 farm). The position field is the
 * shared state: the tab listener writes it, saved instance state restores it, and add() and farm
 * selection read it to decide how to act. Only the batches tab builds a BatchListPresenter, which
 * batch clicks, add() and farm changes call into. A Firestore snapshot listener keeps
 * contactNumber current for the WhatsApp menu item until onDestroy removes it.
 */
package com.renlavan.batchmanager.activities.batch

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.renlavan.batchmanager.Features
import com.renlavan.batchmanager.PrivacyPolicy
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.SettingsActivity
import com.renlavan.batchmanager.SetupActivity
import com.renlavan.batchmanager.activities.BaseActivity
import com.renlavan.batchmanager.activities.ExpensesActivity
import com.renlavan.batchmanager.activities.SalesActivity
import com.renlavan.batchmanager.activities.StoresActivity
import com.renlavan.batchmanager.activities.farm.ExportActivity
import com.renlavan.batchmanager.activities.farm.FarmDetailsActivity
import com.renlavan.batchmanager.activities.user.AccountActivity
import com.renlavan.batchmanager.activities.user.LoginActivity
import com.renlavan.batchmanager.activities.vaccination.VaccinationScheduleActivity
import com.renlavan.batchmanager.data.UserDataSource
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.data.models.Farm
import com.renlavan.batchmanager.data.models.User
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import com.renlavan.batchmanager.fragments.RebrandFragment
import com.renlavan.batchmanager.fragments.batch.ActivityLogFragment
import com.renlavan.batchmanager.fragments.batch.BatchListFragment
import com.renlavan.batchmanager.fragments.farm.FarmFragment
import com.renlavan.batchmanager.fragments.farm.FarmListFragment
import com.renlavan.batchmanager.presenters.BatchListPresenter
import com.renlavan.batchmanager.services.Alarm
import com.pixplicity.easyprefs.library.Prefs
import kotlinx.android.synthetic.main.activity_batch_list.*

class BatchListActivity : BaseActivity(), BatchListFragment.OnBatchListInteractionListener,
    FarmListFragment.OnListFragmentInteractionListener, FarmFragment.OnListFragmentInteractionListener {

    // Null until showBatchList runs, and replaced by a new instance every time the batches tab is
    // shown, so the !! calls on it assume the batches tab has been shown at least once in this
    // instance.
    private var batchListPresenter: BatchListPresenter? = null
    private var optionMenu: Menu? = null
    // Index of the selected bottom tab, matching the order of items added in initBottomNavigation;
    // it starts on the batches tab and is restored from the "position" key after recreation.
    private var position = 1

    // Fallback value used by contactUs until the Firestore listener delivers a document with a
    // number field.
    private var contactNumber = "000000000000"
    // Removed in onDestroy, so a recreated or finished screen leaves no listener behind.
    private var contactListener: ListenerRegistration? = null

    override fun showAd() {
    }

    companion object {
        /**
         * FLAG_ACTIVITY_CLEAR_TOP brings an existing instance in the task to the front and
         * finishes the activities above it, rather than stacking a second home screen.
         */
        fun start(context: Context) {
            val intent = Intent(context, BatchListActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            context.startActivity(intent)
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_batch_list)

        // Runs before the login and setup checks, so the alarm is set on every create, even one
        // that redirects.
        Alarm.setAlarm(this)

        // Login is checked before the farm, and each branch returns, so a redirected create sets
        // up no views, tabs or contact listener; contactListener then stays null, which the ?. in
        // onDestroy tolerates.
        if (PreferenceUtils.isNotLoggedIn()) {
            LoginActivity.start(this)
            finish()
            return
        } else if (PreferenceUtils.getFarmId() == "") {
            SetupActivity.start(this)
            finish()
            return
        }

        // Shown on each create until the rebrand preference reads true.
        if (!PreferenceUtils.isRebrand()) {
            RebrandFragment.newInstance().show(supportFragmentManager, "rebrand")
        }

        // Cleared before the toolbar becomes the action bar so that only the custom toolbar_title
        // view shows a title, which each show* method sets to the tab's name.
        toolbar!!.title = ""

        setSupportActionBar(toolbar)

        val titleFont = Typeface.createFromAsset(assets, "fonts/Nunito-Black.ttf")
        toolbar_title.typeface = titleFont

        new_batch_button.setOnClickListener { add() }

        initBottomNavigation()

        // The restored tab overrides the batches tab that initBottomNavigation selected, so
        // rotation keeps the user on the same tab.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("position")
        }

        bottom_nav.currentItem = position
        showCurrentPosition(position)

        getContactNumber()
    }

    // Any position other than 0, 1 or 2 leaves the frame and title unchanged.
    private fun showCurrentPosition(position: Int) {
        when (position) {
            0 -> showLogs()
            1 -> showBatchList()
            2 -> showFarm()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("position", position)
        super.onSaveInstanceState(outState)
    }

    // batchListPresenter drives only the batches tab's list, so another tab (also one restored
    // after recreation, where no presenter was built) opens the form itself.
    internal fun add() {
        if (position == 1) batchListPresenter!!.addNewBatch() else BatchFormActivity.start(this, null)
    }

    override fun onResume() {
        super.onResume()
        // Checked again on every resume, so returning to this screen after the login state has
        // been cleared elsewhere redirects to login.
        if (PreferenceUtils.isNotLoggedIn()) {
            LoginActivity.start(this)
            finish()
            return
        }
    }

    override fun onDestroy() {
        contactListener?.remove()
        super.onDestroy()
    }

    override fun onBatchListFragmentInteraction(batch: Batch) {
        this.batchListPresenter!!.openBatchDetails(batch)

    }

    override fun showProgress(isLoading: Boolean) {
        // GONE, not INVISIBLE, so the bar takes no layout space while idle.
        sync_progress!!.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    // A new fragment and presenter are built on each call, with the fragment passed as the
    // presenter's view; replace removes the previous tab's fragment, and commitNow finishes the
    // swap before the method returns.
    private fun showBatchList() {
        val batchListFragment = BatchListFragment.newInstance()
        val farmId = PreferenceUtils.getFarmId()
        val batchRepo = RepositoryUtils.getBatchRepo(this)
        batchListPresenter = BatchListPresenter(farmId, false, batchRepo, batchListFragment)
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.home_frame, batchListFragment)
            .commitNow()

        toolbar_title.text = getString(R.string.batches)
    }

    private fun showLogs() {
        // The farm id is read once when the fragment is built, so a farm switch needs a new
        // fragment, which onFarmListFragmentInteraction provides through showCurrentPosition.
        val logFragment = ActivityLogFragment.newInstance(PreferenceUtils.getFarmId())
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.home_frame, logFragment)
            .commitNow()

        toolbar_title.text = getString(R.string.activities)
    }

    private fun showFarm() {
        val farmFragment = FarmFragment.newInstance(1)
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.home_frame, farmFragment)
            .commitNow()

        toolbar_title.text = getString(R.string.farm)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_batch, menu)
        optionMenu = menu
        return true
    }

    // Every branch falls through to the superclass result, so the handled items return the same
    // value as unhandled ones.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            R.id.action_add_batch -> add()
            R.id.action_archived -> ArchivedBatchesActivity.start(this, PreferenceUtils.getFarmId())

            R.id.action_farms -> {
                FarmListFragment.newInstance().show(supportFragmentManager, "farms")
            }
            R.id.action_account -> {
                AccountActivity.start(this)
            }
            R.id.action_farm_settings -> {
                SettingsActivity.start(this)
            }
            R.id.action_logout -> {
                logout()
            }
            R.id.nav_share -> share()
            R.id.nav_whatsapp -> contactUs()
            R.id.nav_about ->
                PrivacyPolicy.start(this)
        }
        return super.onOptionsItemSelected(item)
    }

    // Asks for confirmation first. On success it clears all Prefs, the batch memory cache and the
    // farm cache before going to login and finishing, so nothing of the old account stays in
    // memory or preferences. On error it only hides the progress bar, leaving the user logged in
    // with data in place.
    private fun logout() {
        val userRepo = RepositoryUtils.getUserRepo(this)
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Logout")
        builder.setMessage("Are you sure you want to logout? All your data will be removed from this device!")


        builder.setPositiveButton("Continue") { _, _ ->
            showProgress(true)
            userRepo.logOut(object : UserDataSource.UserCallBack{
                override fun onSuccess(user: User?) {
                    showProgress(false)
                    Prefs.clear()
                    RepositoryUtils.getBatchRepo(this@BatchListActivity).clearMemoryCache(false)
                    RepositoryUtils.getFarmRepo(this@BatchListActivity).clearCache()

                    LoginActivity.start(this@BatchListActivity)
                    finish()
                }

                override fun onError(message: String) {
                    showProgress(false)
                }
            })
            
        }
        builder.setNegativeButton(
            "Cancel"
        ) { dialog, _ ->
            dialog.dismiss()
        }

        builder.create().show()
    }

    private fun share(){
        // Uri.parse followed by toString yields the text unchanged; packageName makes the store
        // link point to whichever app build is installed.
        val shareText = Uri.parse("Hey, I use the Poultry Batch Manager App for Android phones to keep my poultry records and I find it very helpful, please try it out. https://play.google.com/store/apps/details?id=$packageName").toString()

        val share = Intent()
        share.action = Intent.ACTION_SEND
        share.type = "text/plain"
        share.putExtra(Intent.EXTRA_TEXT, shareText)

        // The chooser lets the user pick any app that accepts plain-text ACTION_SEND.
        startActivity(Intent.createChooser(share, "Share"))
    }

    private fun contactUs(){
        val url = "https://wa.me/" + contactNumber.replace("+", "")
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        startActivity(i)
    }

    override fun onFarmListFragmentInteraction(item: Farm) {
        // Stored first so that getFarmId returns the new farm when a tab is shown again below.
        PreferenceUtils.setFarm(item)
        // The presenter's list is attached only while the batches tab shows; another tab is shown
        // again for the new farm, and the batches tab reads it when shown. The "farms" tag must
        // match the tag used when the dialog is shown in onOptionsItemSelected.
        if (position == 1) batchListPresenter!!.setFarm(item.id) else showCurrentPosition(position)
        (supportFragmentManager.findFragmentByTag("farms") as FarmListFragment).dismiss()
    }

    // Dispatches on the feature's display name, so a name that does not match one of these strings
    // exactly does nothing.
    override fun onListFragmentInteraction(item: Features.FeatureItem?) {
        when(item!!.name){
            "Preferences" -> {
                FarmDetailsActivity.start(this, PreferenceUtils.getFarmId())
            }
            "Sales" -> {
                SalesActivity.start(this, "0", "Farm")
            }
            "Expenses" -> {
                ExpensesActivity.start(this, "0", "Farm")
            }
            "Stores" -> {
                StoresActivity.starts(this, "0", "Stores")
            }
            "Vaccination" -> {
                VaccinationScheduleActivity.start(this, "", "")
            }
            "Export" -> {
                ExportActivity.starts(this, PreferenceUtils.getFarmId())
            }
        }
    }

    // Opens the details of the tapped farm, which may differ from the current farm in
    // PreferenceUtils.
    override fun onSettings(item: Farm) {
        FarmDetailsActivity.start(this, item.id)
    }

    private fun initBottomNavigation() {
        // Create items
        val item1 = AHBottomNavigationItem("Activities", R.drawable.ic_activity)
        // Items are added in order, so their indices 0, 1 and 2 line up with the cases in
        // showCurrentPosition.
        val item2 = AHBottomNavigationItem("Batches", R.drawable.ic_action_batches)
        val item3 = AHBottomNavigationItem("Farm", R.drawable.ic_home)

        // Add items
        bottom_nav!!.addItem(item1)
        bottom_nav!!.addItem(item2)
        bottom_nav!!.addItem(item3)

        // Set current item programmatically
        bottom_nav.currentItem = 1

        bottom_nav.setTitleTextSizeInSp(14f, 14f)

        // Set background color
        bottom_nav!!.setDefaultBackgroundColor(ContextCompat.getColor(this, R.color.colorOrangeLight))

        // Change colors
        bottom_nav!!.accentColor = ContextCompat.getColor(this, R.color.colorOrange)

        // Set listeners
        bottom_nav!!.setOnTabSelectedListener(object :
            AHBottomNavigation.OnTabSelectedListener {
            // wasSelected is ignored, so tapping the current tab rebuilds its fragment and, on the
            // batches tab, its presenter. invalidateOptionsMenu makes the system call
            // onCreateOptionsMenu again, and returning true accepts the selection.
            override fun onTabSelected(position: Int, wasSelected: Boolean): Boolean {
                this@BatchListActivity.position = position
                showCurrentPosition(position)
                invalidateOptionsMenu()

                return true
            }
        })
    }

    private fun getContactNumber() {
        val firebaseFirestore = FirebaseFirestore.getInstance()
        // Each update in which the document exists overwrites contactNumber with its "number"
        // field; a missing document or an error leaves the previous value.
        contactListener = firebaseFirestore.collection("contacts")
            .document("contact")
            .addSnapshotListener(EventListener<DocumentSnapshot> { snapshot, e ->

                if (snapshot?.exists() == true) {
                    contactNumber = snapshot.data?.get("number") as String
                }
            })
    }

}
