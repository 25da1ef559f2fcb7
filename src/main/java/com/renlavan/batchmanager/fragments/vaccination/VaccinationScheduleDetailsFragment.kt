/*
 * Shows one vaccination schedule's vaccinations in a list and acts as the view side of a presenter
 * contract. The host activity supplies the schedule id through its intent and must implement the
 * list interaction listener, which receives form and FAB requests. A presenter is injected through
 * setPresenter and started on every resume. It then calls the show methods to switch between the
 * list, the progress bar and the message view. Delete and edit callbacks on this fragment are
 * passed to the presenter.
 */
package com.renlavan.batchmanager.fragments.vaccination

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.models.Vaccination
import com.renlavan.batchmanager.data.models.VaccinationCheck
import com.renlavan.batchmanager.fragments.BaseFragment
import com.renlavan.batchmanager.ui.VaccinationContract
import com.renlavan.batchmanager.ui.adapters.VaccinationRecyclerViewAdapter

class VaccinationScheduleDetailsFragment : BaseFragment(), VaccinationContract.View, VaccinationContract.View.VaccinationItemInteraction {

    /**
     * Set in onAttach and cleared in onDetach, so the methods that use it with !! require an
     * attached fragment.
     */
    private var mListener: VaccinationContract.View.ListInteractionListener? = null

    private var mAdapter: VaccinationRecyclerViewAdapter? = null

    internal var mPresenter: VaccinationContract.Presenter? = null

    private var mScheduleId: String? = null

    /**
     * The presenter sees this view as active only while the fragment is added to its activity.
     */
    override val isActive: Boolean
        get() = isAdded

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needs an attached activity, and the extra is null if the intent has no "schedule_id".
        mScheduleId = activity!!.intent.getStringExtra("schedule_id")
        // Starts empty. onAttach runs before onCreate, so mListener is already set when it is
        // passed here.
        mAdapter = VaccinationRecyclerViewAdapter(ArrayList(0), mListener)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back to the screen reloads. setPresenter must have run
        // first or the !! throws.
        mPresenter!!.start()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_schedule_vaccination_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<View>(R.id.schedule_description_text).setOnClickListener {

        }

        // Needs the inflated view, so it cannot move into onCreate.
        initRecyclerView()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails at attach time if the host lacks the listener, instead of at its first callback.
        if (context is VaccinationContract.View.ListInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement ListInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun showLoadingVaccinationsIndicator(isLoading: Boolean) {
        // requireView throws when there is no view. This check only covers a layout without a
        // progress bar.
        if (requireView().findViewById<ProgressBar>(R.id.progress) == null) {
            return
        }
        requireView().findViewById<ProgressBar>(R.id.progress).visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    override fun showChecks(checks: List<VaccinationCheck>) {

    }

    override fun showVaccinations(vaccinations: List<Vaccination>) {
        // Replaces the rows, then hides any earlier error or empty-state message so the list can
        // be seen.
        mAdapter!!.updateData(vaccinations)
        requireView().findViewById<View>(R.id.message_view).visibility = View.GONE
        mListener!!.hideFab("")
    }

    override fun showSuccessfullySavedMessage() {}

    override fun showForm(vaccinationId: String) {
        mListener!!.showForm(vaccinationId)
    }

    override fun showLoadingVaccinationError(message: String) {
        requireView().findViewById<View>(R.id.message_view).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.message_title).setText(R.string.vaccination_error_text)
        requireView().findViewById<TextView>(R.id.message_description).text = message
    }

    override fun showNoVaccinations() {
        requireView().findViewById<View>(R.id.message_view).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.message_title).setText(R.string.no_vaccination_found)
        requireView().findViewById<ImageView>(R.id.message_image).setImageResource(R.drawable.no_vaccination)
        requireView().findViewById<TextView>(R.id.message_description).setText(R.string.tap_to_add_vaccination_item)
    }

    override fun showUndoDelete(vaccination: Vaccination, mills: Int) {
        // The duration goes straight to Snackbar, which accepts a LENGTH constant or a time in
        // milliseconds.
        val snackbar = Snackbar.make(requireView().findViewById(R.id.vaccination_list),
                "You have deleted ${vaccination.vaccine}.",
                mills)
        snackbar.setAction("Undo") {
            // Passes only the id, so a vaccination with a null id throws here.
            mPresenter!!.undoDelete(vaccination.id!!)
            snackbar.dismiss()
        }
        snackbar.show()
    }

    override fun showDeleteUndoItem(vaccination: Vaccination) {
    }

    override fun showVaccinations(vaccinations: Map<Int, List<Vaccination>>) {
    }

    override fun showTotalVaccinations(totalVaccinations: String) {
        // Sends the total text through the same hideFab call that showVaccinations makes with an
        // empty string.
        mListener!!.hideFab(totalVaccinations)
    }

    override fun showVaccinationDetailsUi(batchId: String) {

    }

    override fun showScheduleDetails(description: String) {
        requireView().findViewById<TextView>(R.id.schedule_description_text).text = description
    }

    /**
     * Only stores the reference. The presenter is started later, in onResume.
     */
    override fun setPresenter(presenter: VaccinationContract.Presenter) {
        mPresenter = presenter

    }

    /**
     * Listeners for clicks
     */

    override fun onDelete(vaccination: Vaccination) {
        mPresenter!!.deleteVaccination(vaccination)
    }

    override fun onEdit(vaccination: Vaccination) {
        mPresenter!!.editVaccination(vaccination)
    }

    private fun initRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.vaccination_list).adapter = mAdapter
        requireView().findViewById<RecyclerView>(R.id.vaccination_list).layoutManager = LinearLayoutManager(context)
    }

    companion object {

        fun newInstance(): VaccinationScheduleDetailsFragment {
            return VaccinationScheduleDetailsFragment()
        }
    }
}
