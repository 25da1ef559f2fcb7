/*
 * Shows a screen titled with a farm's name, taken from its launch intent, with an up button that
 * closes it. The companion's starts method is the entry point: it packs the farm id and name under
 * the same keys that onCreate reads back.
 */
package com.renlavan.batchmanager.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.renlavan.batchmanager.R

class StoresActivity : AppCompatActivity() {
    private lateinit var farmId: String
    private lateinit var farmName: String
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stores)
        setSupportActionBar(findViewById(R.id.toolbar))
        // Both extras must be present, since !! throws when either key is missing; starts always
        // puts both.
        farmId = intent.getStringExtra("farm_id")!!
        farmName = intent.getStringExtra("farm_name")!!
        supportActionBar?.let {
            it.title = farmName
            it.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item!!.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    companion object{
        /**
         * Callers should launch the screen through this method so that the extra keys match
         * onCreate.
         */
        fun starts(context: Context, farmId: String, farmName: String){
            val intent = Intent(context, StoresActivity::class.java)
            intent.putExtra("farm_id", farmId)
            intent.putExtra("farm_name", farmName)
            context.startActivity(intent)
        }
    }
}
