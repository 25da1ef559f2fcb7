/*
 * Posts reminders for vaccinations that fall within a day of now and have no matching check.
 * onReceive acts at most once per calendar day, and only for the user-present action when a farm
 * id is set. It stores the context and the vaccination repository in fields, then requests the
 * farm's batches with this receiver as the callback. From there the work runs through callbacks:
 * walkThrough lists each scheduled batch's vaccinations, checkIfNotChecked loads that batch's
 * checks, and showNotification builds the message and the intent for the vaccination screen.
 */
package com.renlavan.batchmanager.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.renlavan.batchmanager.activities.vaccination.VaccinationActivity
import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.BatchDataSource
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.data.models.Vaccination
import com.renlavan.batchmanager.data.models.VaccinationCheck
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.data.repository.VaccinationRepository
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import com.renlavan.batchmanager.ui.notification.NotificationUtils
import com.pixplicity.easyprefs.library.Prefs

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class ReminderBroadcastReceiver : BroadcastReceiver(), BatchDataSource.LoadBatchesCallback {

    /**
     * Assigned in onReceive before the batch load starts; every later callback reads it, so it
     * must be set first.
     */
    private lateinit var vaccinationRepo: VaccinationRepository
    /**
     * Null until onReceive stores the context; showNotification asserts it is non-null.
     */
    private var mContext: Context? = null

    override fun onReceive(context: Context, intent: Intent) {
        // The date as yyyyMMdd, so each calendar day has its own value.
        val today = DateUtils.today().replace("-", "").toLong()
        val lastNotificationSentDay = Prefs.getLong("notification_lock", 0)

        // Runs at most once per day: the lock stores the date of the last pass.
        if (lastNotificationSentDay != today) {
            // Other actions, and a missing farm id, leave the lock untouched, so a later
            // user-present broadcast on the same day still runs a pass.
            if (intent.action != null) {
                if (intent.action == Intent.ACTION_USER_PRESENT) {
                    if (PreferenceUtils.getFarmId().isNotEmpty()) {
                        val batchRepo = RepositoryUtils.getBatchRepo(context)
                        vaccinationRepo = RepositoryUtils.getVaccinationRepo(context)
                        mContext = context

                        //Get all batches, list vaccinations per batch
                        //and notify about each unchecked vaccination due within a day
                        batchRepo.getAllBatches(PreferenceUtils.getFarmId(), this)

                        // The lock is written as soon as the load is requested, before any
                        // notification is shown, so another unlock on the same day starts no
                        // second pass whatever the load returns.
                        Prefs.edit().putLong(
                            "notification_lock",
                            today
                        )
                            .apply()
                    }
                }
            }
        }
    }

    override fun onBatchesLoaded(batches: List<Batch>) {
        walkThrough(batches)
    }

    /**
     * A null list, or a batch without a vaccination schedule, produces no request; every other
     * batch gets its own asynchronous vaccination lookup.
     */
    private fun walkThrough(batches: List<Batch>?) {
        if (batches == null) {
            return
        }
        for (batch in batches) {
            batch.vaccinationSchedule?.let {
                vaccinationRepo.listVaccinations(it, object : BaseDataSource.DataLoadCallback<Vaccination> {
                    override fun onDataLoaded(data: MutableList<Vaccination>) {
                        for (vaccination in data) {
                            val age = vaccination.age
                            val dob = batch.date
                            assert(dob != null)

                            val rowDate = DateUtils.rowDateFromAgeWeeks(
                                batch.date!!,
                                age
                            )
                            // Expects rowDate in yyyy-MM-dd; a string that does not parse throws
                            // inside the try, and only that vaccination is skipped.
                            val df = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)

                            try {
                                val dateForAge = df.parse(rowDate)

                                val today = Calendar.getInstance().time
                                val oneDay: Long = 24 * 60 * 60 * 1000
                                // Positive while the vaccination date is still ahead. The parsed
                                // date is midnight of that day in the default time zone: at 18:00
                                // the evening before, the difference is 6 hours and the
                                // vaccination is due; at 06:00 the same day it is minus 6 hours
                                // and still due; midnight two days ahead, seen from 18:00, is 30
                                // hours away and not due.
                                val timeDifferent: Long = dateForAge.time - today.time
                                // Due if the vaccination date lies within one day either side of now
                                val isDue = timeDifferent > -oneDay && timeDifferent <= oneDay

                                if (isDue)  {
                                    checkIfNotChecked(batch.id, vaccination, batch)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }

                    // With no vaccinations, or an error for this schedule, the batch gets no
                    // reminder.
                    override fun onEmptyData() {
            /* NOP */
                    }

                    override fun onError(message: String) {
            /* NOP */
                    }
                })
            }
        }
    }

    /**
     * Loads the batch's whole check list once per due vaccination, then notifies only if no check
     * carries this vaccination's id.
     */
    private fun checkIfNotChecked(batchId: String, vaccination: Vaccination, batch: Batch) {
        vaccinationRepo.getCheckList(batchId, object : BaseDataSource.DataLoadCallback<VaccinationCheck> {
            override fun onDataLoaded(data: MutableList<VaccinationCheck>) {
                var vacSameId = false
                for (check in data) {
                    if (check.vaccinationId == vaccination.id) {
                        vacSameId = true
                    }
                }

                if (!vacSameId) {
                    showNotification(vaccination, batch)
                }
            }

            // No checks at all, so none has this vaccination's id either.
            override fun onEmptyData() {
                showNotification(vaccination, batch)
            }

            override fun onError(message: String) {
            /* NOP */
            }
        })
    }

    private fun showNotification(vaccination: Vaccination, batch: Batch) {
        val intent = Intent(mContext, VaccinationActivity::class.java)
        intent.putExtra("schedule_id", vaccination.scheduleId)
        intent.putExtra("date_of_birth", batch.date)
        intent.putExtra("batch_id", batch.id)
        intent.putExtra("batch_name", batch.name)
        val notificationUtils = NotificationUtils(mContext!!)

        val message = "${batch.name} ${vaccination.infection} Vaccination is on ${DateUtils.dateFromAge(batch.date!!, vaccination.age)}"
        // The third argument is the current time in milliseconds as text, so each call passes a
        // different value.
        notificationUtils.showNotificationMessage(
            "Batch Manager",
            message,
            "" + Calendar.getInstance().timeInMillis,
            intent
        )
    }

    /**
     * With no batches nothing is shown, and the day's lock is already stored.
     */
    override fun onDataNotAvailable() {
        /* NOP */
    }
}
