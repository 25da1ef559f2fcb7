/*
 * Tests the Firestore data sources directly, with no screens. Each test makes its calls and then
 * drains the main looper with `idle` so that their callbacks run. The tests check that reads and
 * observers see only their own batch, farm or schedule, and that missing documents answer through
 * the not-available or error path. They also check sign-up, sign-in and refused sign-in, that
 * setting a currency keeps the other farm fields, and that deleting a schedule deletes its
 * vaccinations. `loads` records every delivery as a list, with an empty answer stored as an empty
 * list and errors dropped, so tests can check either the last delivery or all of them.
 */
package com.renlavan.batchmanager.data.firestore

import android.os.Looper.getMainLooper
import com.google.firebase.auth.FirebaseAuth
import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.BatchDataSource
import com.renlavan.batchmanager.data.ExpenseCategoriesDataSource
import com.renlavan.batchmanager.data.FarmDataSource
import com.renlavan.batchmanager.data.UserDataSource
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.data.models.BatchUser
import com.renlavan.batchmanager.data.models.Death
import com.renlavan.batchmanager.data.models.ExpenseCategory
import com.renlavan.batchmanager.data.models.Farm
import com.renlavan.batchmanager.data.models.User
import com.renlavan.batchmanager.data.models.Vaccination
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FireStoreTest {

    private fun idle() = shadowOf(getMainLooper()).idle()

    /**
     * Each delivery becomes one entry in `into`, so a test can tell one empty answer from no
     * answer.
     */
    private fun <T> loads(into: MutableList<List<T>>) = object : BaseDataSource.DataLoadCallback<T> {
        override fun onDataLoaded(data: List<T>) { into.add(data) }
        override fun onEmptyData() { into.add(emptyList()) }
        override fun onError(message: String) {}
    }

    @Test
    fun savedDeathIsReadBackAndHeard() {
        val store = DeathsFireStore()
        val heard = ArrayList<List<Death>>()
        // The observer is registered before the saves, so it hears them as they land.
        store.observeData(loads(heard), "batch-a")
        store.saveData(Death("batch-a", "2024-03-01", 4, "heat"))
        // This death belongs to another batch. The read and the observer of batch-a must both
        // leave it out.
        store.saveData(Death("batch-b", "2024-03-01", 9, "other batch"))
        val loaded = ArrayList<List<Death>>()
        store.getAll("batch-a", loads(loaded))
        idle()

        assertEquals(listOf(4), loaded.single().map { it.count })
        // Only the observer's last delivery is checked, since it can deliver more than once.
        assertEquals(listOf(4), heard.last().map { it.count })
    }

    @Test
    fun signUpThenSignInAndWrongPasswordIsRefused() {
        val users = UserFireStore()
        val results = ArrayList<String>()
        val callBack = object : UserDataSource.UserCallBack {
            override fun onSuccess(user: User?) { results.add("ok ${user?.email}") }
            override fun onError(message: String) { results.add("refused") }
        }
        users.register(User(null, "Ann", "ann@farm.test", "secret1", "0700"), callBack)
        idle()
        // Logout reports through the same callback. The second "ok" in the expected list comes
        // from it.
        users.logOut(callBack)
        users.login("ann@farm.test", "wrong1", callBack)
        idle()
        users.login("ann@farm.test", "secret1", callBack)
        idle()
        // An account with no profile document is refused, not left waiting.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("bare@farm.test", "secret1")
        users.login("bare@farm.test", "secret1", callBack)
        idle()

        // In order: sign-up, logout, wrong password, right password, then the account with no
        // profile.
        assertEquals(listOf("ok ann@farm.test", "ok ann@farm.test", "refused", "ok ann@farm.test", "refused"), results)
    }

    @Test
    fun missingDocumentsAreNotAvailableAndABatchUserUpdateAnswers() {
        val heard = ArrayList<String>()
        fun <T> item(name: String) = object : BaseDataSource.DataItemCallback<T> {
            override fun onDataItemLoaded(data: T) { heard.add("$name loaded") }
            // Not available and error are recorded alike, so the test does not depend on which
            // path a missing document takes.
            override fun onDataItemNotAvailable() { heard.add(name) }
            override fun onError(message: String) { heard.add(name) }
        }
        // Updating a batch user answers with the loaded item. Every other call here asks for a
        // document that does not exist.
        BatchFireStore().updateBatchUser(BatchUser(batchId = "b1", userId = "u1", role = "Worker"), item("user"))
        BatchFireStore().getBatch("gone", object : BatchDataSource.GetBatchCallback {
            override fun onBatchLoaded(batch: Batch) { heard.add("batch loaded") }
            override fun onDataNotAvailable() { heard.add("batch") }
        })
        FeedingFireStore().getOne("gone", "b1", item("feeding"))
        SalesFireStore().getOne("gone", "b1", item("sale"))
        VaccinationFireStore().getVaccination("plan", "gone", item("vaccination"))
        ExpensesFireStore().getOne("gone", "b1", item("expense"))
        FarmFireStore().getFarm("gone", object : FarmDataSource.FarmCallback {
            override fun onLoad(farm: Farm) { heard.add("farm loaded") }
            override fun onFail(message: String) { heard.add("farm") }
        })
        idle()

        // The order follows the calls, since each answer is recorded as it arrives.
        assertEquals(listOf("user loaded", "batch", "feeding", "sale", "vaccination", "expense", "farm"), heard)
    }

    @Test
    fun settingTheCurrencyKeepsTheFarm() {
        val farms = FarmFireStore()
        val farm = Farm("u1", "North")
        val loaded = ArrayList<Farm>()
        val callback = object : FarmDataSource.FarmCallback {
            override fun onLoad(farm: Farm) { loaded.add(farm) }
            override fun onFail(message: String) {}
        }
        farms.createFarm(farm, callback)
        idle()
        // Setting the currency is checked by the last farm delivered, which must still carry the
        // name and the user id.
        farms.setCurrency(farm.id, "KES", callback)
        idle()

        assertEquals(listOf("North", "u1", "KES"), loaded.last().let { listOf(it.name, it.userId, it.currency) })
    }

    @Test
    fun expenseCategoriesOfTheFarmAreObserved() {
        val store = ExpensesFireStore()
        val heard = ArrayList<List<String>>()
        store.observeData(object : ExpenseCategoriesDataSource.CategoriesLoadCallback {
            override fun onCategoriesLoaded(categories: List<ExpenseCategory>) { heard.add(categories.map { it.name }) }
            override fun onCategoriesNotAvailable() {}
        }, "farm-a")
        store.saveCategory(ExpenseCategory("Litter", 0, "farm-a"))
        // This category belongs to farm-b. The farm-a observer must leave it out.
        store.saveCategory(ExpenseCategory("Drugs", 0, "farm-b"))
        idle()

        assertEquals(listOf("Litter"), heard.last())
    }

    @Test
    fun deletingAScheduleDeletesItsVaccinations() {
        val store = VaccinationFireStore()
        store.createVaccination(Vaccination(scheduleId = "plan-a", age = 7, infection = "Newcastle"))
        // Deleting plan-a, for farm-a, must also delete the vaccination saved under it.
        store.deleteSchedule("plan-a", "farm-a")
        idle()
        val left = ArrayList<List<Vaccination>>()
        store.listVaccinations("plan-a", loads(left))
        idle()

        // One delivery, an empty list, so nothing from plan-a is left.
        assertEquals(listOf(emptyList<Vaccination>()), left)
    }
}
