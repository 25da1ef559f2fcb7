/*
 * Shows the farm's vaccination schedules as the view half of VaccinationScheduleContract. The host
 * injects the presenter with setPresenter, each onResume starts it, and the presenter pushes
 * results back through showSchedules, showNoSchedules and showScheduleError. Row actions from the
 * adapter pass through an inner listener. Most actions call the presenter first and then tell the
 * host; editing instead opens ScheduleInputDialog, whose submit or delete goes to the presenter.
 * The adapter is built in onCreate with an empty list and only attached in onViewCreated, so
 * results arriving in between still reach it.
 */
package com.renlavan.batchmanager.fragments.vaccination

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.models.VaccinationSchedule
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.ui.VaccinationScheduleContract
import com.renlavan.batchmanager.ui.adapters.ScheduleRecyclerViewAdapter
import com.renlavan.batchmanager.ui.components.ScheduleInputDialog

/**
 * The farm's vaccination schedules. The host activity must implement
 * [OnListFragmentInteractionListener]; the presenter is set by the host.
 */
class ScheduleListFragment : Fragment(), VaccinationScheduleContract.View {

    /**
     * Dereferenced with !! in every callback, so no row action or loading call may arrive while
     * the fragment is detached.
     */
    private var mListener: OnListFragmentInteractionListener? = null
    /**
     * Stays null until the host calls setPresenter. onResume tolerates that, but the row actions,
     * the dialogs and refresh throw if it is still null.
     */
    private var mPresenter: VaccinationScheduleContract.Presenter? = null
    /**
     * Created in onCreate, so any show call made before onCreate would throw.
     */
    private var scheduleAdapter: ScheduleRecyclerViewAdapter? = null

    override fun isActive(): Boolean {
        // True only while attached to an activity, which lets the presenter check before pushing
        // results.
        return isAdded
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The row of the schedule the host was started with shows as selected.
        val selectedSchedule = activity!!.intent.getStringExtra("schedule_id")
        // Starts empty; updateSchedules fills it later.
        scheduleAdapter = ScheduleRecyclerViewAdapter(ArrayList(), selectedSchedule, object : OnListFragmentInteractionListener {
            override fun onListFragmentInteraction(item: VaccinationSchedule) {
                mListener!!.onListFragmentInteraction(item)
            }

            override fun onUseSchedule(schedule: VaccinationSchedule) {
                // The presenter acts first and the host hears second; removal below follows the
                // same order.
                mPresenter!!.useSchedule(schedule)
                mListener!!.onUseSchedule(schedule)
            }

            override fun onRemoveSchedule(scheduleId: String) {
                mPresenter!!.removeSchedule(scheduleId)
                mListener!!.onRemoveSchedule(scheduleId)
            }

            override fun updateSchedule(schedule: VaccinationSchedule) {
                val dialog = ScheduleInputDialog()
                dialog.edit(schedule.title, schedule.description)
                dialog.setListener(object : ScheduleInputDialog.OnSubmitSchedule {
                    override fun submit(title: String, description: String) {
                        // Rebuilds the schedule with the new title and description while keeping
                        // its id, owner, publicity, server id and status. The farm id comes from
                        // PreferenceUtils rather than from the schedule being edited.
                        mPresenter!!.updateSchedule(VaccinationSchedule(
                                schedule.id, schedule.userId, title,
                                description, schedule.publicity, schedule.serverId,
                                schedule.status, 0, PreferenceUtils.getFarmId()))
                        dialog.dismiss()
                    }

                    override fun delete() {
                        mPresenter!!.deleteSchedule(schedule)
                        dialog.dismiss()
                    }
                })
                dialog.show(activity!!.supportFragmentManager, "")
                // The host is told as soon as the dialog appears, before the user submits or
                // deletes anything.
                mListener!!.updateSchedule(schedule)
            }

            override fun showProgress(isLoading: Boolean) {
                mListener!!.showProgress(isLoading)
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_schedule_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.schedule_list).adapter = scheduleAdapter
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnListFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement OnListFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, including a return from another screen. The safe call skips the
        // reload until a presenter is set.
        mPresenter?.start()
    }

    override fun showSchedules(vaccinationSchedules: List<VaccinationSchedule>) {
        // Replaces the adapter's rows with the given list.
        scheduleAdapter!!.updateSchedules(vaccinationSchedules)
    }

    override fun showNoSchedules() {
        // Clearing the rows first keeps old schedules from staying on screen next to the "No
        // Schedules" message.
        scheduleAdapter!!.updateSchedules(ArrayList())
        // requireView throws if the view has not been created or is already destroyed.
        Snackbar.make(requireView(), "No Schedules", Snackbar.LENGTH_LONG).show()
    }

    override fun showScheduleError(errorMsg: String) {
        Snackbar.make(requireView(), errorMsg, Snackbar.LENGTH_LONG).show()
    }

    override fun setPresenter(presenter: VaccinationScheduleContract.Presenter) {
        mPresenter = presenter
    }

    override fun showLoadingSchedules(active: Boolean) {
        // The loading indicator belongs to the host, so it is forwarded there.
        mListener!!.showProgress(active)
    }

    override fun showAddSchedule() {
        val dialog = ScheduleInputDialog()
        dialog.show(activity!!.supportFragmentManager, "Schedule Input")
        // This dialog only creates a schedule, so delete is left without an action.
        dialog.setListener(object : ScheduleInputDialog.OnSubmitSchedule {
            override fun submit(title: String, description: String) {
                mPresenter!!.saveSchedule(title, description)
                dialog.dismiss()
            }

            override fun delete() {
            }
        })
    }

    fun refresh() {
        // Throws if called before setPresenter.
        mPresenter!!.refresh()
    }

    /**
     * What a tap on a schedule row asks of the host.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: VaccinationSchedule)
        fun onUseSchedule(schedule: VaccinationSchedule)
        fun updateSchedule(schedule: VaccinationSchedule)
        fun onRemoveSchedule(scheduleId: String)
        fun showProgress(isLoading: Boolean)
    }
}
