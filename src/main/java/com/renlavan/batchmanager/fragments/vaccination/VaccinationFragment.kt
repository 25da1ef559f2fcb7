/*
 * Shows the vaccination list for one batch in a sectioned RecyclerView and acts as the View side
 * of a presenter contract. onCreate reads the batch id, batch name and date of birth from the
 * hosting activity's intent. onViewCreated then builds the adapter and a schedule dialog that gets
 * its own schedule presenter. The presenter pushes data and state into the adapter, the message
 * panel, the progress bar and an undo snackbar. Check, delete, edit and undo actions go back to
 * the presenter, while FAB and form requests go to the host activity through
 * ListInteractionListener.
 */
package com.renlavan.batchmanager.fragments.vaccination

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.models.Vaccination
import com.renlavan.batchmanager.data.models.VaccinationCheck
import com.renlavan.batchmanager.data.repository.VaccinationScheduleRepository
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import com.renlavan.batchmanager.fragments.BaseFragment
import com.renlavan.batchmanager.presenters.VaccinationSchedulePresenter
import com.renlavan.batchmanager.ui.VaccinationContract
import com.renlavan.batchmanager.ui.adapters.VaccinationSectionedAdapter

import org.zakariya.stickyheaders.StickyHeaderLayoutManager

class VaccinationFragment : BaseFragment(), VaccinationContract.View,
    VaccinationContract.View.VaccinationItemInteraction {

    /**
     * Assigned only through setPresenter, and every use dereferences it with !!, so it must be set
     * before onResume or any list interaction.
     */
    private var mPresenter: VaccinationContract.Presenter? = null

    private var mBatchName: String? = null

    /**
     * Filled in onCreate with !!, so a missing "batch_id" extra throws there; initScheduleList
     * reads it later, in onViewCreated.
     */
    private lateinit var mBatchId: String

    /**
     * Non-null only between onAttach and onDetach, so any callback that uses it after detach
     * throws on the !!.
     */
    private var mListener: VaccinationContract.View.ListInteractionListener? = null

    /**
     * Created in onViewCreated; showVaccinations(Map), showNoVaccinations and showChecks
     * dereference it with !!, so the presenter must not call them before the view exists.
     */
    private var adapter: VaccinationSectionedAdapter? = null

    /**
     * May be null when the intent has no "date_of_birth" extra; it is handed to the adapter
     * unchanged.
     */
    private var dateOfBirth: String? = null

    /**
     * Assigned in initScheduleList; the click listeners read it only when tapped, by which time it
     * is set.
     */
    private lateinit var scheduleDialog: ScheduleDialog

    /**
     * Tracks isAdded, so it reports false once the fragment is detached from its activity.
     */
    override val isActive: Boolean
        get() = isAdded


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dateOfBirth = activity!!.intent.getStringExtra(
            "date_of_birth")
        mBatchName = activity!!.intent.getStringExtra(
            "batch_name")
        mBatchId =
            activity!!.intent.getStringExtra("batch_id")!!

    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the presenter restarts each time the fragment returns to the
        // foreground.
        mPresenter!!.start()
    }



    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_vaccination_list,
            container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs first because the adapter needs the inflated vaccination_list view, and it must
        // exist before the presenter pushes any data.
        initRecyclerView()


        initScheduleList()


        val scheduleDescriptionText = requireView().findViewById<TextView>(
            R.id.schedule_description_text)
        // The description text and the change button both open the same dialog under the same tag.
        scheduleDescriptionText.setOnClickListener {
            scheduleDialog.show(childFragmentManager,
                "schedule_dialog")
        }

        val changeScheduleButton = requireView().findViewById<ImageButton>(
            R.id.change_schedule_button)
        changeScheduleButton.setOnClickListener {
            scheduleDialog.show(childFragmentManager,
                "schedule_dialog")
        }



    }

    private fun initScheduleList() {
        // A new dialog and schedule presenter are built every time the view is created.
        scheduleDialog = ScheduleDialog.newInstance()
        val scheduleRepo: VaccinationScheduleRepository =
            RepositoryUtils.getScheduleRepo(
                context)

        // The presenter is bound to the dialog through its constructor.
        VaccinationSchedulePresenter(mBatchId, scheduleRepo, scheduleDialog)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails at attach time with a RuntimeException if the host activity does not implement the
        // listener.
        mListener = if (context is VaccinationContract.View.ListInteractionListener) {

            context
        } else {
            throw RuntimeException("$context must implement " +
                    "ListInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }


    /**
     * Replaces the adapter's sectioned data with the given map.
     */
    override fun showVaccinations(vaccinations: Map<Int, List<Vaccination>>) {
        adapter!!.updateData(vaccinations)
    }

    override fun showLoadingVaccinationsIndicator(show: Boolean) {
        // findViewById returns null when the layout has no progress view, so the indicator call is
        // then ignored.
        if (requireView().findViewById<View>(R.id.progress) == null) return
        val progress = requireView().findViewById<ProgressBar>(
            R.id.progress)
        progress.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * This overload does not touch the adapter; it only hides the message panel and sends an empty
     * string to hideFab.
     */
    override fun showVaccinations(vaccinations: List<Vaccination>) {
        val messageView = requireView().findViewById<LinearLayout>(
            R.id.message_view)
        messageView.visibility = View.GONE

        mListener!!.hideFab("")
    }

    override fun showVaccinationDetailsUi(batchId: String) {
    }

    override fun showSuccessfullySavedMessage() {}

    override fun showForm(vaccinationId: String) {
        mListener!!.showForm(vaccinationId)
    }


    override fun showLoadingVaccinationError(error: String) {
        val messageView = requireView().findViewById<LinearLayout>(
            R.id.message_view)
        messageView.visibility = View.VISIBLE

        val messageTitle = requireView().findViewById<TextView>(
            R.id.message_title)
        // Only the title and description are set here; the image keeps whatever was last shown,
        // such as the no_vaccination drawable after showNoVaccinations.
        messageTitle.setText(R.string.vaccination_error_text)

        val messageDescription = requireView().findViewById<TextView>(
            R.id.message_description)
        messageDescription.text = error
    }

    override fun showNoVaccinations() {
        // Clears the list first so no old rows remain behind the empty-state message.
        adapter!!.updateData(emptyMap())
        val messageView = requireView().findViewById<LinearLayout>(
            R.id.message_view)
        messageView.visibility = View.VISIBLE

        val messageTitle = requireView().findViewById<TextView>(
            R.id.message_title)
        messageTitle.setText(R.string.no_vaccination_found)
        val messageImage = requireView().findViewById<ImageView>(
            R.id.message_image)
        messageImage.setImageResource(R.drawable.no_vaccination)
        val description = requireView().findViewById<TextView>(
            R.id.message_description)
        description.setText(R.string.tap_to_add_vaccination)
    }

    override fun showDeleteUndoItem(deletedVaccination: Vaccination) {

    }

    override fun showUndoDelete(deletedVaccination: Vaccination, duration: Int) {
        // Anchored to the list view, and it shows for whatever duration the presenter passes in.
        val snackbar =
            Snackbar.make(requireView().findViewById<RecyclerView>(R.id.vaccination_list),
                "You have deleted " + deletedVaccination.vaccine + ".",
                duration)
        snackbar.setAction("Undo"
        ) {
            // Undo hands only the deleted item's id back to the presenter, then closes the
            // snackbar.
            mPresenter!!.undoDelete(deletedVaccination.id)
            snackbar.dismiss()
        }
        snackbar.show()
    }

    override fun showTotalVaccinations(total: String) {
        // The total text goes to the host activity through hideFab.
        mListener!!.hideFab(total)
    }

    override fun showScheduleDetails(description: String) {

        val scheduleDescription = requireView().findViewById<TextView>(
            R.id.schedule_description_text)
        scheduleDescription.text = description
    }

    override fun showChecks(checks: List<VaccinationCheck>) {
        // Passes the checks on to the adapter through addChecks.
        adapter!!.addChecks(checks)
    }


    override fun setPresenter(presenter: VaccinationContract.Presenter) {
        mPresenter = presenter
    }

    override fun onDelete(vaccination: Vaccination) {
        mPresenter!!.deleteVaccination(vaccination)
    }

    override fun onEdit(vaccination: Vaccination) {
        mPresenter!!.editVaccination(vaccination)
    }

    private fun initRecyclerView() {
        // A checkbox toggle is routed to addToComplete or removeFromComplete, with a possibly null
        // vaccination passed through unchanged.
        val checkListener = object : VaccinationContract.View.CheckListener {
            override fun onChecked(checked: Boolean, vaccination: Vaccination?) {
                if (checked) mPresenter!!.addToComplete(vaccination)
                else mPresenter!!.removeFromComplete(vaccination)
            }
        }


        // Starts with an empty LinkedHashMap, which keeps insertion order, and an empty list; real
        // data arrives later through updateData and addChecks.
        adapter = VaccinationSectionedAdapter(LinkedHashMap(), dateOfBirth,
            ArrayList(), checkListener,
            requireView().findViewById(R.id.vaccination_list))

        // A sticky-header layout manager, so section headers stay pinned while the list scrolls.
        val layoutManager = StickyHeaderLayoutManager()

        val vaccinationList = requireView().findViewById<RecyclerView>(
            R.id.vaccination_list)
        vaccinationList.layoutManager = layoutManager
        vaccinationList.adapter = adapter
    }

    companion object {

        /**
         * Takes no arguments, since the fragment reads its settings from the host activity's
         * intent.
         */
        fun newInstance(): VaccinationFragment = VaccinationFragment()
    }
}
