/*
 * Builds its whole screen in code: a padded TextView inside a ScrollView, with an up arrow that
 * closes the screen. start is the way other screens open it.
 */
package com.renlavan.batchmanager.utils.licence

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.ScrollView
import android.widget.TextView
import com.renlavan.batchmanager.activities.BaseActivity

/**
 * Tells the user what a licence gives, from the licence screen.
 */
class WhyPayActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Why pay"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // 16 dp in pixels, e.g. 32 px at density 2.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val message = TextView(this)
        message.setPadding(padding, padding, padding, padding)
        message.text = "Adding egg, expense and sales records needs a licence. " +
                "Enter the licence key you received on the licence screen to activate it. " +
                "Without a licence you can keep using the app for free, without adding these records."
        // The ScrollView lets the text scroll when it is taller than the screen.
        setContentView(ScrollView(this).apply { addView(message) })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow returns to the caller by finishing, not through a parent activity.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, WhyPayActivity::class.java))
        }
    }
}
