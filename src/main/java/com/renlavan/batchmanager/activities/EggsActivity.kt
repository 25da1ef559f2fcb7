/*
 * Runs the egg-production screen for one batch. It reads the batch id, name and count from the
 * launching intent, then builds an EggsListPresenter and an EggsFormPresenter around the two
 * fragments in the layout. It also implements the interaction listeners for both fragments. The
 * floating button starts or stops editing through the form presenter. onStartEditing and
 * onDoneEditing keep isEditing in step, and that flag decides what the button and Back do. An
 * expired licence hides the add button and shows a dialog.
 */
package com.renlavan.batchmanager.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.repository.EggsRepository
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import com.renlavan.batchmanager.fragments.eggs.EggsFormFragment
import com.renlavan.batchmanager.fragments.eggs.EggsListFragment
import com.renlavan.batchmanager.presenters.EggsFormPresenter
import com.renlavan.batchmanager.presenters.EggsListPresenter
import com.renlavan.batchmanager.ui.EggsFormContract
import com.renlavan.batchmanager.ui.EggsListContract
import com.renlavan.batchmanager.utils.KeyBoard
import com.renlavan.batchmanager.utils.licence.LicenseUtils

import kotlinx.android.synthetic.main.activity_eggs.*

class EggsActivity : BaseActivity(),
        EggsFormContract.View.FormInteractionListener,
        EggsListContract.View.ListInteractionListener
{

    private var mBatchId: String? = null
    private var mBatchName: String? = null
    private var mRepo: EggsRepository? = null
    // Only onStartEditing and onDoneEditing change this flag. edit() and onBackPressed read it to
    // choose between starting and stopping the form.
    private var isEditing = false
    private var mCount: Int = 0

    private var mFormPresenter: EggsFormPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_eggs)

        mBatchId = intent.getStringExtra(BATCH_ID_EXTRA)
        mBatchName = intent.getStringExtra(BATCH_NAME_EXTRA)
        // Defaults to 0 when the extra is absent. The value is only handed on to the form
        // presenter.
        mCount = intent.getIntExtra(BATCH_COUNT_EXTRA, 0)
        // Must be set before the two init calls below, because both return early on a null
        // repository. That would leave mFormPresenter null, and edit(), showForm and onBackPressed
        // would then throw on their !! dereferences.
        mRepo = RepositoryUtils.getEggsRepo(this)

        initEggsListFragment()
        initEggsForm(null)
        initToolBar()

        if (LicenseUtils.isLicenceExpired) {
            fab.visibility = View.GONE
            LicenseUtils.showLicenceDialog(this)
        }

        fab.setOnClickListener { edit() }

        //Open details page
        button_chart_details.setOnClickListener {
            // With no batch id this opens the stats page for batch "0". The "eggs" argument names
            // the record type.
            StatsDetailsActivity.start(this, mBatchId ?: "0", "eggs")
        }
    }

    private fun initToolBar() {
        recordType.text = getString(R.string.egg_production)
        toolbar.title = mBatchName
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    internal fun edit() {
        if (!isEditing) {
            // A null id asks for a new record, whereas showForm passes the id of an existing one.
            mFormPresenter!!.startEditing(null)
        } else {
            mFormPresenter!!.stopEditing()
        }
    }

    override fun onDoneEditing() {
        isEditing = false
        KeyBoard.hideSoftKeyboard(this)
        // After editing, the button only returns while the licence is valid, so an expired licence
        // keeps it hidden.
        if (!LicenseUtils.isLicenceExpired) fab.show()
    }

    override fun onStartEditing() {
        isEditing = true
        fab.hide()
    }


    override fun showForm(id: String) {
        mFormPresenter!!.startEditing(id)
    }

    override fun showTotal(total: String) {
        record_summary.text = "Total: $total Eggs"
    }

    // Fills the message view with the no-eggs title, image and prompt only when shown; hiding it
    // leaves those values in place.
    override fun showEmpty(visible: Boolean) {
        if (visible) {
            message_view.visibility = View.VISIBLE
            message_title.text = getText(R.string.no_eggs_text)
            message_image.setImageResource(R.drawable.no_egg)
            message_description.setText(R.string.create_eggs)
        } else {
            message_view.visibility = View.GONE
        }
    }

    override fun showProgress(isLoading: Boolean) {
        if (isLoading) {
            eggs_progress.visibility = View.VISIBLE
        } else {
            eggs_progress.visibility = View.GONE
        }
    }

    override fun applyPermissions(role: String) {
        // Only the "Admin" and "Worker" roles see the add button, and only while the licence holds.
        fab.visibility = if ((role == "Admin" || role == "Worker") && !LicenseUtils.isLicenceExpired) View.VISIBLE else View.GONE
    }

    override fun onBackPressed()
    {
        // While the form is open, Back closes the form instead of leaving the screen.
        if (isEditing)
        {
            mFormPresenter!!.stopEditing()
        }
        else
        {
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        val id = item.itemId
        // The toolbar's up arrow simply finishes this activity rather than navigating to a parent.
        return if (id == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }

    private fun initEggsListFragment()
    {
        // No presenter is created without a repository, so the list fragment stays unwired.
        if (mRepo == null) return
        val eggsListFragment = supportFragmentManager
                .findFragmentById(R.id.eggs_list_fragment) as EggsListFragment
        val batchRepo = RepositoryUtils.getBatchRepo(this)

        // The presenter is not kept in a field here. mBatchId!! throws if the intent carried no
        // batch id.
        EggsListPresenter(
                mBatchId!!,
                mRepo!!,
                batchRepo,
                eggsListFragment
        )
    }

    private fun initEggsForm(eggId: String?)
    {
        if (mRepo == null) return
        // Cast to a nullable type, so a missing form fragment reaches the presenter as null. The
        // list fragment's cast above throws instead.
        val eggsFormFragment = supportFragmentManager
                .findFragmentById(R.id.eggs_form_fragment) as EggsFormFragment?

        mFormPresenter = EggsFormPresenter(
                eggId,
                mBatchId!!,
                mCount,
                mRepo!!,
                eggsFormFragment)
    }

    companion object {
        private const val BATCH_ID_EXTRA = "batch_id"
        private const val BATCH_NAME_EXTRA = "batch_name"
        private const val BATCH_COUNT_EXTRA = "batch_count"

        /**
         * Writes the same three extras that onCreate reads back.
         */
        fun start(context: Context, batchId: String, batchName: String, count: Int) {
            val intent = Intent(context, EggsActivity::class.java)
            intent.putExtra(BATCH_ID_EXTRA, batchId)
            intent.putExtra(BATCH_NAME_EXTRA, batchName)
            intent.putExtra(BATCH_COUNT_EXTRA, count)
            context.startActivity(intent)
        }
    }

}
