package com.renlavan.batchmanager

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import java.util.Calendar

class PrivacyPolicy : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle("About")
        setSupportActionBar(findViewById(R.id.toolbar))
        //Back Button
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        //Privacy Policy Web Redirect
        val privacyPolicy = findViewById<TextView>(R.id.privacyPolicy)
        privacyPolicy.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(
                        Intent.ACTION_VIEW, Uri.parse(
                        "https://privacy.example/privacy_policy.html"
                )
                )
                startActivity(intent)
            }
        })
        // If the lookup of the app's own package fails, the error is only printed and the version
        // view keeps its layout text.
        try {
            val pInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            val version = pInfo.versionName
            val appVersion = findViewById<TextView>(R.id.version)
            appVersion.text = String.format("Version %s", version)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        // The year comes from the device clock in its default time zone, so the line changes with
        // each new calendar year.
        val year = Calendar.getInstance()[Calendar.YEAR]
        val copyRight = findViewById<TextView>(R.id.copyRight)
        copyRight.text = String.format("Copyright @ %d Poultry Batch Manager", year)
    }

    /**
     * Finishes on any selected menu item, not only the home arrow.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        //Finish the activity
        finish()
        return super.onOptionsItemSelected(item)
    }

    companion object {

        fun start(context: Context) {
            context.startActivity(Intent(context, PrivacyPolicy::class.java))
        }
    }
}
