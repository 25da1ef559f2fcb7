package com.renlavan.batchmanager

import android.content.Context

import androidx.multidex.MultiDexApplication

import com.pixplicity.easyprefs.library.Prefs

class App : MultiDexApplication() {
    override fun onCreate() {
        super.onCreate()

        // Prefs must be set up here, before any activity runs, so every later Prefs read or write
        // has a context.
        Prefs.Builder()
            .setContext(this)
            .setMode(Context.MODE_PRIVATE)
            .setPrefsName(packageName)
            .setUseDefaultSharedPreference(true)
            .build()
    }
}
