package com.renlavan.batchmanager.activities.farm

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Export screen (minimal: only what BatchListActivity needs to start it).
 */
class ExportActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Export"
    }

    companion object {
        fun starts(context: Context, id: String) {
            val intent = Intent(context, ExportActivity::class.java)
            intent.putExtra("id", id)
            context.startActivity(intent)
        }
    }
}
