/*
 * Tests the farm-level parts of the batch list screen, the farms dialog, the farm settings screen
 * and the account screen, using a freshly registered user who owns two farms. The @Before method
 * registers the user, creates both farms through the farm repository and selects North. Each test
 * then drives its activities under Robolectric and reads the intents they start, in order, from
 * the shadow application with next. Rows are found by laying each RecyclerView out by hand and
 * searching its view tree for a TextView with the wanted text, with the main looper run between
 * tries until a time or round limit.
 */
package com.renlavan.batchmanager.activities.batch

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.pixplicity.easyprefs.library.Prefs
import com.renlavan.batchmanager.PrivacyPolicy
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.SettingsActivity
import com.renlavan.batchmanager.activities.ExpensesActivity
import com.renlavan.batchmanager.activities.SalesActivity
import com.renlavan.batchmanager.activities.farm.FarmDetailsActivity
import com.renlavan.batchmanager.activities.user.AccountActivity
import com.renlavan.batchmanager.activities.user.LoginActivity
import com.renlavan.batchmanager.activities.vaccination.VaccinationScheduleActivity
import com.renlavan.batchmanager.data.BatchDataSource
import com.renlavan.batchmanager.data.FarmDataSource
import com.renlavan.batchmanager.data.UserDataSource
import com.renlavan.batchmanager.data.firestore.UserFireStore
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.data.models.Farm
import com.renlavan.batchmanager.data.models.User
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class FarmMenuTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var north: Farm
    private lateinit var south: Farm

    /**
     * Runs the main looper ten times with short sleeps in between, so work posted back from other
     * threads has time to arrive and be handled.
     */
    private fun idle() = repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }

    /**
     * Pops the next started intent; each call consumes one, so every check must come right after
     * the click that started it.
     */
    private fun next(): Intent = shadowOf(app).nextStartedActivity

    // A signed-in owner of two farms, stored as the farm repository stores them, working in the first.
    @Before
    fun signedInWithTwoFarms() {
        // Clears the farm repository's cache so the farms created below are loaded and listed
        // afresh.
        RepositoryUtils.getFarmRepo(app).clearCache()
        // The nanoTime suffix gives each run an unused address; register's result is ignored, and
        // the idle that follows lets it complete.
        UserFireStore().register(User(null, "Joe", "joe${System.nanoTime()}@farm.test", "secret1", "none"), object : UserDataSource.UserCallBack {
            override fun onSuccess(user: User?) {}
            override fun onError(message: String) {}
        })
        idle()
        north = create(Farm(PreferenceUtils.getUserId(), "North"))
        south = create(Farm(PreferenceUtils.getUserId(), "South"))
        // North becomes the working farm, so screens open on its batches first.
        PreferenceUtils.setFarm(north)
        Prefs.putBoolean("rebrand", true)
    }

    /**
     * Creates the farm through the repository and returns the farm its callback delivered, idling
     * for up to 500 rounds; if that never happens, made stays null and the !! throws.
     */
    private fun create(farm: Farm): Farm {
        var made: Farm? = null
        RepositoryUtils.getFarmRepo(app).createFarm(farm, object : FarmDataSource.FarmCallback {
            override fun onLoad(farm: Farm) { made = farm }
            override fun onFail(message: String) {}
        })
        repeat(500) { if (made == null) idle() }
        return made!!
    }

    // Finds the row that shows the text, waiting for the list to load, and taps it (or its view).
    private fun RecyclerView.row(text: String): android.view.View {
        // Gives up after 20 seconds with an AssertionError that names the text.
        val end = System.currentTimeMillis() + 20000
        while (true) {
            // The list has no parent to lay it out, so it is measured and laid out at 1000 by 2000
            // before its children are searched.
            measure(0, 0); layout(0, 0, 1000, 2000)
            (0 until childCount).map { getChildAt(it) }.firstOrNull { shows(it, text) }?.let { return it }
            if (System.currentTimeMillis() > end) throw AssertionError("no row $text")
            idle()
        }
    }

    private fun RecyclerView.tap(text: String) = row(text).performClick()

    /**
     * Depth-first search: true if the view, or anything inside it, is a TextView whose whole text
     * equals the given text.
     */
    private fun shows(view: android.view.View, text: String): Boolean = when (view) {
        is TextView -> view.text.toString() == text
        is ViewGroup -> (0 until view.childCount).any { shows(view.getChildAt(it), text) }
        else -> false
    }

    /**
     * Opens the farm tab and checks that each feature, each drawer or toolbar item and the about
     * screen start the expected activity or intent.
     */
    @Test
    fun farmFeaturesAndMenuOpenTheirScreens() {
        // Stores the contact number for the WhatsApp item; the wa.me link expected below is this
        // number without its plus sign.
        FirebaseFirestore.getInstance().collection("contacts").document("contact").set(mapOf("number" to "+256700000001"))
        idle()
        val screen = Robolectric.buildActivity(BatchListActivity::class.java).setup()
        val home = screen.get()
        idle()

        (home.findViewById<ViewGroup>(R.id.bottom_nav)).getChildAt(2).performClick()
        val features = home.findViewById<RecyclerView>(R.id.features_list)
        listOf("Expenses" to ExpensesActivity::class.java, "Sales" to SalesActivity::class.java,
            "Vaccination" to VaccinationScheduleActivity::class.java).forEach { (name, screen) ->
            features.tap(name)
            assertEquals(screen.name, next().component!!.className)
        }

        shadowOf(home).clickMenuItem(R.id.nav_share)
        // Share starts a chooser that wraps an ACTION_SEND intent.
        val chooser = next()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_SEND, (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.action)
        shadowOf(home).clickMenuItem(R.id.nav_whatsapp)
        val contact = next()
        assertEquals(Intent.ACTION_VIEW to "https://wa.me/256700000001", contact.action to contact.dataString)
        shadowOf(home).clickMenuItem(R.id.action_account)
        assertEquals(AccountActivity::class.java.name, next().component!!.className)
        shadowOf(home).clickMenuItem(R.id.action_farm_settings)
        assertEquals(SettingsActivity::class.java.name, next().component!!.className)
        shadowOf(home).clickMenuItem(R.id.nav_about)
        // The about screen is built from the intent the menu item started, so its text fields can
        // be read.
        val about = Robolectric.buildActivity(PrivacyPolicy::class.java, next()).setup().get()
        assertEquals("Version 1.0", about.findViewById<TextView>(R.id.version).text.toString())
        assertTrue(about.findViewById<TextView>(R.id.copyRight).text.contains(Calendar.getInstance()[Calendar.YEAR].toString()))
        about.findViewById<TextView>(R.id.privacyPolicy).performClick()
        assertEquals(Intent.ACTION_VIEW, next().action)

        // Recreated on the Farm tab (e.g. rotated), the new batch button opens the batch form.
        screen.recreate().get().findViewById<android.view.View>(R.id.new_batch_button).performClick()
        assertEquals(BatchFormActivity::class.java.name, next().component!!.className)
    }

    /**
     * Opens the farms dialog from the menu, finds it by its "farms" tag and taps the named farm in
     * its list.
     */
    private fun pickFarm(home: BatchListActivity, name: String) {
        shadowOf(home).clickMenuItem(R.id.action_farms)
        idle()
        (home.supportFragmentManager.findFragmentByTag("farms") as DialogFragment).requireView()
            .findViewById<RecyclerView>(R.id.farm_list).tap(name)
        idle()
    }

    // Waits for the batch list to show the farm's batch alone (the first local read lists every farm's).
    private fun batchesShown(home: BatchListActivity, name: String, other: String) {
        val list = home.findViewById<RecyclerView>(R.id.batch_list)
        // Each check lays the list out again so new rows appear, and it needs the other farm's
        // batch to be absent, not only this one present.
        val shown = { list.measure(0, 0); list.layout(0, 0, 1000, 2000); shows(list, name) && !shows(list, other) }
        // Allows up to 300 looper rounds, then the assertion fails if the list is still wrong.
        repeat(300) { if (!shown()) idle() }
        assertTrue(shown())
    }

    // A farm picked on the batches tab reloads the list; one picked on the farm tab is listed back on the batches tab.
    @Test
    fun farmsDialogSwitchesFarmOnEachTabAndItsSettingsRenameAndDeleteIt() {
        // Shared with no user: a batch shared with the user is listed on every farm.
        listOf("Coop North" to north, "Coop South" to south).forEach { (name, farm) ->
            RepositoryUtils.getBatchRepo(app).saveBatch(Batch("2024-01-01", name, "Hatchery", 100, 2.0, "Broilers", "1", PreferenceUtils.getUserId(), farm.id).apply { users = ArrayList() },
                object : BatchDataSource.CreateBatchCallback { override fun onBatchCreated(batchId: String) {} })
        }
        RepositoryUtils.getBatchRepo(app).clearMemoryCache(false) // as the app starts, with no farm's batches in memory
        // The list opens on North, chosen in @Before, so only Coop North may be shown.
        val home = Robolectric.buildActivity(BatchListActivity::class.java).setup().get()
        batchesShown(home, "Coop North", "Coop South")
        pickFarm(home, "South")
        batchesShown(home, "Coop South", "Coop North")

        home.findViewById<ViewGroup>(R.id.bottom_nav).getChildAt(2).performClick()
        pickFarm(home, "North")
        // A pick made on the farm tab still changes the stored farm and closes the dialog.
        assertEquals(north.id, PreferenceUtils.getFarmId())
        assertEquals(null, home.supportFragmentManager.findFragmentByTag("farms"))
        // The second child of the bottom navigation goes back to the batches tab, which must now
        // list North's batch.
        home.findViewById<ViewGroup>(R.id.bottom_nav).getChildAt(1).performClick()
        batchesShown(home, "Coop North", "Coop South")
        // South is picked again, so the currency saved for it below can be read back through
        // PreferenceUtils.
        pickFarm(home, "South")

        shadowOf(home).clickMenuItem(R.id.action_farms)
        idle()
        val again = (home.supportFragmentManager.findFragmentByTag("farms") as DialogFragment).requireView()
            .findViewById<RecyclerView>(R.id.farm_list)
        // The row's settings button starts FarmDetailsActivity, which is built here from that
        // intent.
        again.row("South").findViewById<android.view.View>(R.id.farm_settings).performClick()
        val details = Robolectric.buildActivity(FarmDetailsActivity::class.java, next()).setup().get()
        idle()
        details.findViewById<android.view.View>(R.id.farm_edit_button).performClick()
        idle()
        details.findViewById<EditText>(R.id.farm_input_name).setText("South Farm")
        details.findViewById<EditText>(R.id.farm_input_currency).setText("KES")
        details.findViewById<android.view.View>(R.id.farm_save_button).performClick()
        idle()
        assertEquals("South Farm", details.findViewById<TextView>(R.id.farm_name).text.toString())
        assertEquals("KES", PreferenceUtils.getCurrency())

        // Deleted, the farm is gone from the document store too, so the farms dialog lists it no more.
        details.findViewById<android.view.View>(R.id.farm_delete_button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        (home.supportFragmentManager.findFragmentByTag("farms") as DialogFragment).dismiss()
        shadowOf(home).clickMenuItem(R.id.action_farms)
        idle()
        val left = (home.supportFragmentManager.findFragmentByTag("farms") as DialogFragment).requireView().findViewById<RecyclerView>(R.id.farm_list)
        // Waiting for North shows that the list has loaded before South Farm's absence is checked.
        left.row("North")
        idle()
        left.row("North") // laid out again after the document store's answer
        assertFalse(shows(left, "South Farm"))
    }

    /**
     * Shows the registered user on the account screen, refuses an email that another account
     * holds, saves a new name and email, and then deletes the account.
     */
    @Test
    fun accountShowsTheUserKeepsWhatTheySaveAndIsDeleted() {
        val account = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        idle()
        val name = account.findViewById<EditText>(R.id.account_name)
        val email = account.findViewById<EditText>(R.id.account_email)
        assertEquals("Joe", name.text.toString())
        assertTrue(email.text.startsWith("joe"))
        // An address that another account holds is refused, and the save says so.
        val taken = "taken${System.nanoTime()}@farm.test"
        // Creating a Firebase account signs that new account in, so the test user is signed in
        // again before saving.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(taken, "secret1")
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email.text.toString(), "secret1")
        email.setText(taken)
        account.findViewById<android.view.View>(R.id.account_save_button).performClick()
        idle()
        // The refusal appears in a snackbar whose text begins with "Failed".
        assertTrue(account.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.startsWith("Failed"))
        name.setText("Joe Okello")
        email.setText("okello@farm.test")
        account.findViewById<android.view.View>(R.id.account_save_button).performClick()
        idle()

        // A new account screen must read back the saved name and email.
        val again = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        idle()
        assertEquals("Joe Okello" to "okello@farm.test",
            again.findViewById<EditText>(R.id.account_name).text.toString() to again.findViewById<EditText>(R.id.account_email).text.toString())

        again.findViewById<android.view.View>(R.id.account_delete_button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Deleting the account leads to the login screen, leaves no Firebase user signed in and
        // empties the stored user id.
        assertEquals(LoginActivity::class.java.name, next().component!!.className)
        assertEquals(null to "", FirebaseAuth.getInstance().currentUser to PreferenceUtils.getUserId())
        // Signing in with the deleted account's address and password must not succeed.
        assertFalse(FirebaseAuth.getInstance().signInWithEmailAndPassword("okello@farm.test", "secret1").isSuccessful)
    }
}
