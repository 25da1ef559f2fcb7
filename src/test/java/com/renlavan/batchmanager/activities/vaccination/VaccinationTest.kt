/*
 * Tests vaccination plans on a signed-in device, using helpers inherited from `SignedInTest`. One
 * test walks the screens: it attaches a new schedule to a batch, adds two vaccinations, ticks and
 * unticks one, then removes the schedule from the batch. Another checks the form's field errors
 * and that an edit keeps the id and the interval. It also checks that unticking Repeat, even after
 * a recreate, saves the vaccination once, and that delete removes it. A third calls the
 * repositories directly and checks that data stays within its schedule and its farm. The last
 * checks that the reminder broadcast posts one notification for the vaccination that is due and
 * unchecked.
 */
package com.renlavan.batchmanager.activities.vaccination

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.renlavan.batchmanager.Heard
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.SignedInTest
import com.renlavan.batchmanager.activities.batch.BatchHomeActivity
import com.renlavan.batchmanager.data.models.Farm
import com.renlavan.batchmanager.data.models.Vaccination
import com.renlavan.batchmanager.data.models.VaccinationSchedule
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import com.renlavan.batchmanager.services.Alarm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class VaccinationTest : SignedInTest() {

    // Two weeks old today, so a vaccination at week 2 is due.
    private val twoWeeksAgo = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        .format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -14) }.time)

    @Test
    fun aScheduleUsedByTheBatchShowsItsVaccinationsThatCanBeCheckedAndUncheckedUntilItIsRemoved() {
        val batch = saved(newBatch("House V", twoWeeksAgo))
        // The batch is passed by its id under `batch_id`.
        val home = Robolectric.buildActivity(BatchHomeActivity::class.java, Intent().putExtra("batch_id", batch.id)).setup().visible().get()
        idle()
        // The Vaccination row starts the plan screen. Its intent is taken from the shadow of home
        // and built by hand on the next line.
        rowOf(home.findViewById(R.id.features_list), "Vaccination").performClick()
        idle()
        val planScreen = Robolectric.buildActivity(VaccinationActivity::class.java, shadowOf(home).nextStartedActivity).setup().visible()
        val plan = planScreen.get()
        idle()
        // With no schedule attached there is nothing to add to, so the add button is hidden.
        assertEquals(View.GONE, plan.findViewById<View>(R.id.vaccination_add_fab).visibility)

        shadowOf(plan).clickMenuItem(R.id.action_schedules)
        val schedules = follow<VaccinationScheduleActivity>(plan)
        schedules.findViewById<View>(R.id.fab).performClick()
        idle()
        // The schedule form is a dialog fragment found by its tag.
        val input = schedules.supportFragmentManager.findFragmentByTag("Schedule Input") as DialogFragment
        input.requireView().findViewById<EditText>(R.id.schedule_title_input).setText("Broiler plan")
        input.requireView().findViewById<EditText>(R.id.schedule_description_input).setText("Two shots")
        input.requireView().findViewById<View>(R.id.schedule_submit).performClick()
        idle()
        // Using the schedule attaches it to the batch and closes the schedules screen.
        rowOf(schedules.findViewById(R.id.schedule_list), "Broiler plan").findViewById<View>(R.id.schedule_use_button).performClick()
        idle()
        assertTrue(schedules.isFinishing)
        // The batch now stores the id of the schedule it uses.
        val scheduleId = batches().single().vaccinationSchedule
        assertEquals("Broiler plan", onDisk { db.vaccinationDao().getSchedule(scheduleId).title })
        // Robolectric does not pass results between activities built apart, so the schedules
        // screen's result code and intent are handed to the plan screen by hand.
        shadowOf(plan).receiveResult(Intent(plan, VaccinationScheduleActivity::class.java), shadowOf(schedules).resultCode, shadowOf(schedules).resultIntent)
        idle()

        // Ages 2 and 5. With the batch two weeks old, only the first is due.
        for ((disease, age) in listOf("Newcastle" to "2", "Gumboro" to "5")) {
            plan.findViewById<View>(R.id.vaccination_add_fab).performClick()
            val form = follow<VaccinationFormActivity>(plan)
            form.findViewById<EditText>(R.id.vaccination_input_diease).setText(disease)
            form.findViewById<EditText>(R.id.vaccination_input_age).setText(age)
            form.findViewById<EditText>(R.id.vaccination_input_method).setText("Drinking water")
            form.findViewById<View>(R.id.vaccination_save_btn).performClick()
            idle()
            assertTrue(form.isFinishing)
        }
        // A pause and resume makes the plan screen reload its list, with both new rows.
        planScreen.pause().resume()
        idle()
        val list = plan.findViewById<RecyclerView>(R.id.vaccination_list)
        assertTrue(texts(plan.window.decorView).containsAll(listOf("Newcastle", "Gumboro")))

        rowOf(list, "Newcastle").findViewById<CheckBox>(R.id.vaccination_check).performClick()
        idle()
        val newcastle = onDisk { db.vaccinationDao().listVaccinations(scheduleId) }.single { it.infection == "Newcastle" }
        // Ticking stores one check for this batch, keyed by the vaccination's id.
        assertEquals(listOf(newcastle.id), onDisk { db.vaccinationDao().listChecks(batch.id) }.map { it.vaccinationId })
        rowOf(list, "Newcastle").findViewById<CheckBox>(R.id.vaccination_check).performClick()
        idle()
        // Unticking deletes that check again.
        assertTrue(onDisk { db.vaccinationDao().listChecks(batch.id) }.isEmpty())

        shadowOf(plan).clickMenuItem(R.id.action_remove_vaccination)
        confirm()
        // Removing the schedule leaves the batch with an empty schedule id. The list and the add
        // button then go away.
        assertEquals("", batches().single().vaccinationSchedule)
        assertTrue(texts(plan.window.decorView).none { it in listOf("Newcastle", "Gumboro", "Broiler plan") })
        assertEquals(View.GONE, plan.findViewById<View>(R.id.vaccination_add_fab).visibility)
    }

    @Test
    fun theFormChecksItsFieldsAndAnEditKeepsTheIdAndTheInterval() {
        val schedule = VaccinationSchedule(title = "Layers plan").also { onDisk { db.vaccinationDao().insertSchedule(it) } }
        val form = Robolectric.buildActivity(VaccinationFormActivity::class.java,
            Intent(app, VaccinationFormActivity::class.java).putExtra("schedule_id", schedule.id).putExtra("vaccination_id", "")).setup().get()
        // Saving an empty form must show one error on each of the three required fields.
        form.findViewById<View>(R.id.vaccination_save_btn).performClick()
        idle()
        assertEquals(listOf("Please add a disease.", "Please add the age of vaccination", "Please add a vaccination method."),
            listOf(R.id.vaccination_label_disease, R.id.vaccination_label_age, R.id.vaccination_label_method)
                .map { form.findViewById<TextInputLayout>(it).error.toString() })

        // A recurring vaccination that repeats every 8, stored straight in the database to be
        // edited.
        val fowlPox = Vaccination(scheduleId = schedule.id, age = 6, thenEvery = "8", infection = "Fowl pox", method = "Wing web", recurrent = true)
        onDisk { db.vaccinationDao().insertVaccination(fowlPox) }
        val edit = Robolectric.buildActivity(VaccinationFormActivity::class.java,
            Intent(app, VaccinationFormActivity::class.java).putExtra("schedule_id", schedule.id).putExtra("vaccination_id", fowlPox.id)).setup().get()
        idle()
        // Only the age changes, from 6 to 7. The id, the interval of 8 and the repeat flag must
        // survive the save.
        edit.findViewById<EditText>(R.id.vaccination_input_age).setText("7")
        edit.findViewById<View>(R.id.vaccination_save_btn).performClick()
        idle()
        val saved = onDisk { db.vaccinationDao().listVaccinations(schedule.id) }.single()
        assertEquals(listOf(fowlPox.id, 7, "8", true, "Fowl pox"), listOf(saved.id, saved.age, saved.thenEvery, saved.recurrent, saved.infection))

        // Unticking Repeat saves it once, whatever the hidden interval holds, also on a turned screen.
        val once = Robolectric.buildActivity(VaccinationFormActivity::class.java, edit.intent).setup().recreate().get()
        idle()
        once.findViewById<CheckBox>(R.id.is_recurrent_input).performClick()
        once.findViewById<View>(R.id.vaccination_save_btn).performClick()
        idle()
        // A vaccination given once is stored with an empty interval and the repeat flag off, even
        // though the interval field still held 8.
        assertEquals(listOf("", false), onDisk { db.vaccinationDao().listVaccinations(schedule.id) }.single().let { listOf(it.thenEvery, it.recurrent) })

        val again = Robolectric.buildActivity(VaccinationFormActivity::class.java, edit.intent).setup().get()
        // The delete item of the form's menu removes the vaccination from its schedule.
        shadowOf(again).clickMenuItem(R.id.action_delete_batch)
        idle()
        assertTrue(onDisk { db.vaccinationDao().listVaccinations(schedule.id) }.isEmpty())
    }

    // Vaccinations heard for one schedule leave the other schedules' on the device, one that a listed
    // schedule lacks answers not available, and one farm's schedules are not listed for another.
    @Test
    fun vaccinationsAndSchedulesAreKeptPerScheduleAndPerFarm() {
        val vaccinations = RepositoryUtils.getVaccinationRepo(app)
        val gumboro = Vaccination(scheduleId = "plan-b", age = 5, infection = "Gumboro", method = "Water")
        vaccinations.createVaccination(Vaccination(scheduleId = "plan-a", age = 2, infection = "Newcastle", method = "Eye drop"))
        vaccinations.createVaccination(gumboro)
        // Waits for two answers from the load for plan-a. Refreshing plan-a must leave plan-b's
        // Gumboro on the device.
        heard<Vaccination> { vaccinations.listVaccinations("plan-a", it) }
        idle()
        assertEquals(listOf(gumboro.id), onDisk { db.vaccinationDao().listVaccinations("plan-b") }.map { it.id })
        // A single answer is waited for: the string "not available", since plan-a has no
        // vaccination with the id "gone".
        assertEquals(listOf("not available"), heard<Vaccination>(1) { vaccinations.getVaccination("plan-a", "gone", it) })

        val schedules = RepositoryUtils.getScheduleRepo(app)
        schedules.saveSchedule(VaccinationSchedule(title = "Broiler plan", farmId = PreferenceUtils.getFarmId()))
        // Loads the first farm's schedules before the farm is switched.
        heard<VaccinationSchedule> { schedules.getAllSchedules(PreferenceUtils.getFarmId(), it) }
        PreferenceUtils.setFarm(Farm(PreferenceUtils.getUserId(), "Second farm"))
        // After switching to a new farm, every answer is an empty list, so `distinct()` leaves
        // exactly one entry.
        assertEquals(listOf(emptyList<VaccinationSchedule>()), heard<VaccinationSchedule> { schedules.getAllSchedules(PreferenceUtils.getFarmId(), it) }.distinct())
    }

    // The answers that a load gives, once there are as many as it waits for.
    private fun <T> heard(count: Int = 2, load: (Heard<T>) -> Unit): List<Any?> {
        // `load` gets the listener before the wait starts, so no answer can arrive unheard.
        val heard = Heard<T>().also(load)
        // The list returned can hold more answers than `count` if more arrived in time.
        waitFor { heard.answers.size >= count }
        return heard.answers
    }

    @Test
    fun theReminderNotifiesOnceADayOfTheUncheckedVaccinationDueNow() {
        val schedule = VaccinationSchedule(title = "Broiler plan").also { onDisk { db.vaccinationDao().insertSchedule(it) } }
        // Newcastle and Marek are both due at week 2. Marek is marked done below, and Gumboro, at
        // week 5, is not due yet.
        val due = Vaccination(scheduleId = schedule.id, age = 2, infection = "Newcastle", method = "Eye drop")
        val done = Vaccination(scheduleId = schedule.id, age = 2, infection = "Marek", method = "Injection")
        val later = Vaccination(scheduleId = schedule.id, age = 5, infection = "Gumboro", method = "Water")
        val batch = saved(newBatch("House R", twoWeeksAgo).apply { vaccinationSchedule = schedule.id })
        onDisk {
            listOf(due, done, later).forEach { db.vaccinationDao().insertVaccination(it) }
        }
        RepositoryUtils.getVaccinationRepo(app).addToComplete(batch.id, done)
        // Clears the receiver kept on `Alarm` through reflection, so `setAlarm` starts from a null
        // field whatever earlier tests left there.
        Alarm::class.java.getDeclaredField("receiver").apply { isAccessible = true }.set(Alarm, null)
        Alarm.setAlarm(app)
        // Two unlock broadcasts arrive on the same day, yet only one notification may be posted.
        repeat(2) {
            app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
            idle()
        }

        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertEquals(1, notifications.size)
        // The text starts with the batch name and then the disease. Only Newcastle is named, since
        // Marek is checked and Gumboro is not due.
        assertTrue(shadowOf(notifications[0]).contentText.toString().startsWith("House R Newcastle"))
        val opens = shadowOf(notifications[0].contentIntent).savedIntent
        assertEquals(VaccinationActivity::class.java.name, opens.component!!.className)
        // Tapping the notification opens the plan screen for this batch, with its id, its name and
        // its schedule id.
        assertEquals(listOf(batch.id, "House R", schedule.id), listOf("batch_id", "batch_name", "schedule_id").map { opens.getStringExtra(it) })
    }
}
