package com.renlavan.batchmanager

import android.content.Context

import androidx.multidex.MultiDexApplication

import com.pixplicity.easyprefs.library.Prefs
import com.renlavan.batchmanager.data.utils.ApiUtils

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

        // The backend's base URL is a resource, so ApiUtils needs a context too.
        ApiUtils.init(this)
    }
}
