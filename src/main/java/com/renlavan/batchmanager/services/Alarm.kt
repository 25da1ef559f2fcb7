package com.renlavan.batchmanager.services

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.renlavan.batchmanager.utils.ReminderBroadcastReceiver

/**
 * The daily vaccination reminder: ReminderBroadcastReceiver makes its pass on the first device
 * unlock of each day. Since API 26 an app gets the unlock broadcast only through a receiver
 * registered at run time, so this registers one for the life of the app's process.
 */
object Alarm {

    private var receiver: ReminderBroadcastReceiver? = null

    fun setAlarm(context: Context) {
        if (receiver != null) return
        val reminder = ReminderBroadcastReceiver()
        val filter = IntentFilter(Intent.ACTION_USER_PRESENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.applicationContext.registerReceiver(reminder, filter, Context.RECEIVER_EXPORTED)
        } else {
            context.applicationContext.registerReceiver(reminder, filter)
        }
        receiver = reminder
    }
}
