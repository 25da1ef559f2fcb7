/*
 * A full-screen dialog that lists vaccination schedules and lets the user pick, add, edit or
 * remove one, acting as the View for a VaccinationScheduleContract presenter. setPresenter
 * supplies the presenter, onResume starts it, and the presenter pushes lists back through
 * showSchedules into the adapter built in onCreate. Row actions reach the anonymous listener
 * passed to that adapter, which calls the presenter and forwards to the host activity captured in
 * onAttach. The presenter must be set before any user action, because every use dereferences it
 * with !!.
 */
package com.renlavan.batchmanager.fragments.vaccination

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.models.VaccinationSchedule
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.ui.VaccinationScheduleContract
import com.renlavan.batchmanager.ui.adapters.ScheduleRecyclerViewAdapter
import com.renlavan.batchmanager.ui.components.ScheduleInputDialog
import com.renlavan.batchmanager.utils.KeyBoard

class ScheduleDialog : DialogFragment(), VaccinationScheduleContract.View{
    override fun isActive(): Boolean {
        return isAdded
    }

    internal var mListener : ScheduleListFragment.OnListFragmentInteractionListener? = null
    private var scheduleAdapter : ScheduleRecyclerViewAdapter? = null
    internal var mPresenter: VaccinationScheduleContract.Presenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle)
        // The hosting activity's "schedule_id" extra goes to the adapter with an empty list that
        // showSchedules fills later.
        val selectedSchedule = activity!!.intent.getStringExtra("schedule_id")
        scheduleAdapter = ScheduleRecyclerViewAdapter(ArrayList(), selectedSchedule, object : ScheduleListFragment.OnListFragmentInteractionListener{
            // Picking a row tells the host twice (interaction, then use), asks the presenter to
            // use it and closes the dialog.
            override fun onListFragmentInteraction(item: VaccinationSchedule) {
                mListener!!.onListFragmentInteraction(item)
                mListener!!.onUseSchedule(item)
                mPresenter!!.useSchedule(item)
                dismiss()
            }

            // Unlike a plain row pick, this uses the schedule without closing the dialog, and
            // calls the presenter before the host.
            override fun onUseSchedule(schedule: VaccinationSchedule) {
                mPresenter!!.useSchedule(schedule)
                mListener!!.onUseSchedule(schedule)
            }

            // Removal goes through removeSchedule by id and also tells the host, whereas the edit
            // dialog's delete calls deleteSchedule with the whole object and leaves the host out.
            override fun onRemoveSchedule(scheduleId: String) {
                mPresenter!!.removeSchedule(scheduleId)
                mListener!!.onRemoveSchedule(scheduleId)
            }

            // Opens the input dialog prefilled with the current title and description; submit
            // sends a new VaccinationSchedule that keeps every other field of the original except
            // the eighth argument, set to 0, and the farm id, taken from PreferenceUtils.
            override fun updateSchedule(schedule: VaccinationSchedule) {
                val dialog = ScheduleInputDialog()
                dialog.edit(schedule.title, schedule.description)
                dialog.setListener(object : ScheduleInputDialog.OnSubmitSchedule {
                    override fun submit(title: String, description: String) {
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
            }

            // Progress requests from the adapter are ignored here; loading state reaches the host
            // only through showLoadingSchedules.
            override fun showProgress(show: Boolean) {
            }

        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_schedule_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val scheduleInput = view.findViewById<EditText>(R.id.schedule_input)
        scheduleInput.clearFocus()
        scheduleInput.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView?, actionId: Int, keyEvent: KeyEvent?): Boolean {
                // Only the Done action is handled, and false is returned either way, so the event
                // is never reported as consumed.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Characters up to and including space are trimmed, so "  Layers " becomes
                    // "Layers" and blank input saves nothing.
                    val title = textView!!.text.toString().trim { it <= ' ' }
                    if (title.length > 0) {
                        // Quick entry saves a title with an empty description, then clears the
                        // field and hides the keyboard.
                        mPresenter!!.saveSchedule(title, "")
                        scheduleInput.text = null
                        KeyBoard.hideSoftKeyboard(activity!!)
                    }
                    return false
                }
                return false
            }
        })
        // The adapter already exists from onCreate, so the list can be wired up as soon as the
        // view is created.
        val vaccinationList = requireView().findViewById<RecyclerView>(R.id.vaccination_list)!!
        vaccinationList.layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.vaccination_list)!!.adapter = scheduleAdapter
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_action_close)
        requireView().findViewById<Toolbar>(R.id.toolbar).title = "Select Schedule"
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { dismiss() }
        // show only commits a fragment transaction, so the listener is in place before the user
        // can submit; delete does nothing here because a new schedule has nothing to delete.
        requireView().findViewById<FloatingActionButton>(R.id.add_schedule_fab).setOnClickListener {

            val dialog = ScheduleInputDialog()
            dialog.show(activity!!.supportFragmentManager, "Schedule Input")

            dialog.setListener(object : ScheduleInputDialog.OnSubmitSchedule {
                override fun submit(title: String, description: String) {
                    mPresenter!!.saveSchedule(title, description)
                    dialog.dismiss()
                }

                override fun delete() {

                }
            })
        }

    }

    /**
     * The host activity must implement the listener interface, otherwise attaching throws.
     */
    override fun onAttach(ctx: Context) {
        super.onAttach(ctx)
        if (ctx is ScheduleListFragment.OnListFragmentInteractionListener) {
            mListener = ctx
        } else {
            throw RuntimeException(ctx.toString() + " must implement OnListFragmentInteractionListener")
        }
    }

    /**
     * mListener is null from detach until the next attach.
     */
    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * start runs on every resume, so the list is reloaded each time the dialog comes back, but
     * only once a presenter has been set.
     */
    override fun onResume() {
        super.onResume()
        if (mPresenter != null) mPresenter!!.start()
    }
    override fun showSchedules(vaccinationSchedules: List<VaccinationSchedule>) {
        scheduleAdapter!!.updateSchedules(vaccinationSchedules)
    }

    /**
     * Both messages are anchored on the list view, so they are only valid while the view exists.
     */
    override fun showNoSchedules() {
        Snackbar.make(requireView().findViewById<RecyclerView>(R.id.vaccination_list)!!, "No Schedules", Snackbar.LENGTH_LONG).show()
    }

    override fun showScheduleError(errorMsg: String) {
        Snackbar.make(requireView().findViewById<RecyclerView>(R.id.vaccination_list)!!, errorMsg, Snackbar.LENGTH_LONG).show()
    }

    override fun setPresenter(presenter: VaccinationScheduleContract.Presenter) {
        this.mPresenter = presenter
    }

    /**
     * Loading state is shown by the host activity, not inside this dialog.
     */
    override fun showLoadingSchedules(active: Boolean) {
        mListener!!.showProgress(active)
    }

    /**
     * Does the same as the add button, but is started by the presenter.
     */
    override fun showAddSchedule() {
        val dialog = ScheduleInputDialog()
        dialog.show(activity!!.supportFragmentManager, "Schedule Inout")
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
        mPresenter!!.refresh()
    }

    /**
     * The dialog window exists by onStart, so it is stretched here to fill the screen, in addition
     * to the full-screen style set in onCreate.
     */
    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            val width = ViewGroup.LayoutParams.MATCH_PARENT
            val height = ViewGroup.LayoutParams.MATCH_PARENT
            dialog.window!!.setLayout(width, height)
        }
    }

    companion object {

        /**
         * Arguments stay empty; the presenter and listener are supplied later through setPresenter
         * and onAttach.
         */
        fun newInstance(): ScheduleDialog {
            val fragment = ScheduleDialog()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

}
