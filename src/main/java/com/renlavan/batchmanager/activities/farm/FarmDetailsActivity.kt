/*
 * Shows one farm's fields and lets the user edit them in place or delete the farm, driving two
 * presenters from one activity. The farm id comes from the intent. FarmDetailsPresenter loads the
 * read-only fields through this activity's FarmDetailsContract.View methods, while
 * FarmFormPresenter fills and saves the edit form through the separate formView object. Each
 * presenter is reachable only after it is handed back through a setPresenter method, so mPresenter
 * must be set before its start and mFormPresenter before the form starts. After a save, the form
 * closes and the details are loaded again.
 */
package com.renlavan.batchmanager.activities.farm

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.snackbar.Snackbar
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.models.Farm
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import com.renlavan.batchmanager.presenters.FarmDetailsPresenter
import com.renlavan.batchmanager.presenters.FarmFormPresenter
import com.renlavan.batchmanager.ui.FarmDetailsContract
import com.renlavan.batchmanager.ui.FarmFormContract

/**
 * One farm's details (FarmDetailsPresenter); Edit opens the form on the same screen
 * (FarmFormPresenter), Delete removes the farm.
 */
class FarmDetailsActivity : AppCompatActivity(), FarmDetailsContract.View {

    /**
     * lateinit and assigned only in setPresenter, so any read before that call throws.
     */
    private lateinit var mPresenter: FarmDetailsContract.Presenter

    /**
     * Null until formView.setPresenter runs; both the save button and showForm read it with !!.
     */
    private var mFormPresenter: FarmFormContract.Presenter? = null

    /**
     * Reads false once the activity is finishing, for example after exits.
     */
    override val isActive: Boolean
        get() = !isFinishing

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_farm_details)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // start stores the id under this key; the !! makes an intent without it fail at once.
        val farmId = intent.getStringExtra(EXTRA_FARM_ID)!!
        // The instance isn't kept here; mPresenter is filled only through setPresenter, which must
        // have run by the mPresenter.start call below.
        FarmDetailsPresenter(farmId, RepositoryUtils.getFarmRepo(this), this)

        findViewById<Button>(R.id.farm_edit_button).setOnClickListener { mPresenter.editFarm() }
        findViewById<Button>(R.id.farm_delete_button).setOnClickListener { confirmDelete() }
        findViewById<Button>(R.id.farm_save_button).setOnClickListener {
            // Sends the five trimmed inputs in the order name, location, contact, units, currency.
            mFormPresenter!!.saveFarm(input(R.id.farm_input_name), input(R.id.farm_input_location),
                input(R.id.farm_input_contact), input(R.id.farm_input_units), input(R.id.farm_input_currency))
        }
        // Cancel only swaps the panels back; nothing is saved.
        findViewById<Button>(R.id.farm_cancel_button).setOnClickListener { showFormPanel(false) }

        // Loading begins only after every click listener is in place.
        mPresenter.start()
    }

    /**
     * Trims surrounding whitespace, so '  Hen House ' is passed on as 'Hen House'.
     */
    private fun input(id: Int) = findViewById<EditText>(id).text.toString().trim()

    private fun confirmDelete() {
        // The farm is deleted only from the dialog's Delete button; Cancel just closes it.
        AlertDialog.Builder(this)
            .setTitle("Delete farm")
            .setMessage("Delete this farm?")
            .setPositiveButton("Delete") { _, _ -> mPresenter.deleteFarm() }
            .setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
            .create().show()
    }

    private fun showFormPanel(show: Boolean) {
        // The two panels are always set to opposite visibility, so exactly one of the form and the
        // details shows.
        findViewById<View>(R.id.farm_form).visibility = if (show) View.VISIBLE else View.GONE
        findViewById<View>(R.id.farm_details).visibility = if (show) View.GONE else View.VISIBLE
    }

    override fun setPresenter(presenter: FarmDetailsContract.Presenter) {
        mPresenter = presenter
    }

    override fun showProgress(show: Boolean) {
        findViewById<ProgressBar>(R.id.farm_progress).visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Only the title comes from the whole Farm; the visible fields arrive through the separate
     * show calls.
     */
    override fun showFarm(farm: Farm) {
        title = farm.name
    }

    override fun showName(name: String) {
        findViewById<TextView>(R.id.farm_name).text = name
    }

    override fun showLocation(location: String) {
        findViewById<TextView>(R.id.farm_location).text = location
    }

    override fun showContacts(contact: String) {
        findViewById<TextView>(R.id.farm_contact).text = contact
    }

    override fun showUnits(units: String) {
        findViewById<TextView>(R.id.farm_units).text = units
    }

    override fun showCurrency(currency: String) {
        findViewById<TextView>(R.id.farm_currency).text = currency
    }

    /**
     * Success messages use the same long Snackbar as errors.
     */
    override fun showSuccessMessage(message: String) {
        showError(message)
    }

    override fun showError(message: String) {
        Snackbar.make(findViewById(R.id.farm_details), message, Snackbar.LENGTH_LONG).show()
    }

    /**
     * Builds a new form presenter on every edit. mFormPresenter is read with !! two lines down, so
     * formView.setPresenter must have run by then.
     */
    override fun showForm(farmId: String) {
        FarmFormPresenter(farmId, RepositoryUtils.getFarmRepo(this), formView)
        showFormPanel(true)
        mFormPresenter!!.start()
    }

    /**
     * Ends the whole screen, unlike formView.exit, which only leaves the form.
     */
    override fun exits() {
        finish()
    }

    /**
     * The edit form's side of FarmFormContract; a save returns to the details, loaded again.
     */
    private val formView = object : FarmFormContract.View {
        override val isActive: Boolean
            get() = !isFinishing

        override fun setPresenter(presenter: FarmFormContract.Presenter) {
            // The only place mFormPresenter is assigned.
            mFormPresenter = presenter
        }

        override fun showProgress(show: Boolean) = this@FarmDetailsActivity.showProgress(show)

        override fun showName(name: String) = findViewById<EditText>(R.id.farm_input_name).setText(name)

        override fun showLocation(location: String) = findViewById<EditText>(R.id.farm_input_location).setText(location)

        override fun showContacts(contact: String) = findViewById<EditText>(R.id.farm_input_contact).setText(contact)

        override fun showUnits(units: String) = findViewById<EditText>(R.id.farm_input_units).setText(units)

        override fun showCurrency(currency: String) = findViewById<EditText>(R.id.farm_input_currency).setText(currency)

        override fun showError(message: String) = this@FarmDetailsActivity.showError(message)

        // Going back to the details after a save takes the same path as exit; the farm id passed
        // in is not used.
        override fun showDetails(farmId: String) = exit()

        // Hides the form and calls loadFarmData(true), so the details panel is filled again with
        // the stored farm.
        override fun exit() {
            showFormPanel(false)
            mPresenter.loadFarmData(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up only finishes this screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val EXTRA_FARM_ID = "farm_id"

        /**
         * The id goes under EXTRA_FARM_ID, which onCreate reads back with !!.
         */
        fun start(context: Context, farmId: String) {
            val intent = Intent(context, FarmDetailsActivity::class.java)
            intent.putExtra(EXTRA_FARM_ID, farmId)
            context.startActivity(intent)
        }
    }
}
