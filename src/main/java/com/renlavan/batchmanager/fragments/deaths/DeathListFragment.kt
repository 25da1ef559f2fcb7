/*
 * Shows Death records in a RecyclerView, with a week-sectioned timeline adapter attached first and
 * a flat adapter that can replace it on the same view. The presenter is injected through
 * setPresenter and drives the screen by calling the show* methods, which update an adapter and
 * report progress, empty state and totals to the host activity. Row actions come back through
 * onAdd, onEdit and onDelete and go either to the presenter or to the host's
 * ListInteractionListener. The host's intent extras supply the birth and close dates used by the
 * timeline.
 */
package com.renlavan.batchmanager.fragments.deaths

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.snackbar.Snackbar
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.models.Death
import com.renlavan.batchmanager.fragments.BaseFragment
import com.renlavan.batchmanager.ui.DeathListContract
import com.renlavan.batchmanager.ui.DeathListContract.Presenter
import com.renlavan.batchmanager.ui.DeathListContract.View.ListInteractionListener
import com.renlavan.batchmanager.ui.adapters.DeathRecyclerViewAdapter
import com.renlavan.batchmanager.ui.adapters.DeathTimelineAdapter
import kotlinx.android.synthetic.main.fragment_death_list.*
import org.zakariya.stickyheaders.StickyHeaderLayoutManager

class DeathListFragment : BaseFragment(), DeathListContract.View, DeathListContract.View.OnDeathItemInteraction {
    private var adapter: DeathRecyclerViewAdapter? = null
    private var timelineAdapter: DeathTimelineAdapter? = null
    private var mListener: ListInteractionListener? = null
    private var mPresenter: Presenter? = null
    /**
     * Set in onCreate, which the fragment lifecycle runs before onViewCreated builds the timeline
     * adapter that reads it.
     */
    private lateinit var mDateOfBirth: String
    private var mCloseDate: String? = null
    /**
     * True only while the fragment is attached to an activity.
     */
    override val isActive: Boolean
        get() = isAdded

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mDateOfBirth=activity!!.intent.getStringExtra("date_of_birth")
        mCloseDate=activity!!.intent.getStringExtra("close_date")
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Failing here on attach means every later mListener!! call has a listener, as long as the
        // fragment is still attached.
        if (context is ListInteractionListener) mListener = context else throw RuntimeException("${context.toString()} must implement DeathListInteractionListener")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): android.view.View? = inflater.inflate(R.layout.fragment_death_list, container, false)

    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRecyclerView()
    }

    private fun initRecyclerView() {
        // The flat adapter starts empty and stays off screen until toggleAdapter installs it;
        // showDeaths fills it.
        val list: List<Death> = mutableListOf()
        adapter = DeathRecyclerViewAdapter(list, this, death_list)
        timelineAdapter = DeathTimelineAdapter(mDateOfBirth, this, death_list, activity!!.supportFragmentManager,mCloseDate)
        with(death_list){
            layoutManager = StickyHeaderLayoutManager()
            adapter = timelineAdapter
        }
        // Called after the timeline adapter is on the RecyclerView, so any scroll it performs acts
        // on the attached list.
        timelineAdapter!!.goToWeek()
    }

    override fun onResume() {
        super.onResume()
        // setPresenter must have been called before the first resume, or this throws; start runs
        // on every resume, not only the first.
        mPresenter!!.start()
    }

    override fun showProgress(active: Boolean) {
        mListener!!.showProgress(active)
    }

    /**
     * Each data method also hides the empty view and spinner, so the presenter does not need
     * separate calls after delivering data.
     */
    override fun showDeaths(deaths: List<Death>) {
        adapter!!.updateData(deaths)
        mListener!!.showEmpty(false)
        mListener!!.showProgress(false)
    }

    override fun showSectionedDeaths(deaths: Map<Int, List<Death>>) {
        timelineAdapter!!.updateData(deaths)
        mListener!!.showEmpty(false)
        mListener!!.showProgress(false)
    }
    override fun showLoadingDeathError(message: String) {
        mListener!!.showProgress(false)
        Snackbar.make(death_list, message, Snackbar.LENGTH_LONG).show()
    }

    override fun showNoDeath() {
        mListener!!.showEmpty(true)
        mListener!!.showProgress(false)
    }

    override fun showWeek(week: Int) {
        timelineAdapter!!.goToWeek(week)
    }

    /**
     * mills is used directly as the Snackbar duration. The record is removed only if the user taps
     * Delete before the bar closes; dismissing it leaves the data untouched.
     */
    override fun showConfirmDelete(death: Death, mills: Int) {
        val snack = Snackbar.make(death_list, "Do you want to remove this record?", mills)
        snack.setAction("Delete", object : View.OnClickListener {
            override fun onClick(v: View?) {
                mPresenter!!.delete(death)
                snack.dismiss()
            }
        })
        snack.show()
    }

    override fun showMortalityRate(count: String) {
        mListener!!.showTotal(count)
    }

    override fun showEdit(id: String, date:String) {
        mListener!!.showForm(id,date)
    }

    /**
     * The role goes to both adapters and the host, so whichever adapter is shown later already has
     * it.
     */
    override fun applyPermissions(role: String) {
        adapter!!.applyPermissions(role)
        timelineAdapter!!.applyPermissions(role)
        mListener!!.applyPermissions(role)
    }

    /**
     * Only switches to the flat adapter; the timeline adapter stays in its field but this fragment
     * has no method that reattaches it.
     */
    override fun toggleAdapter() {
        death_list.adapter=adapter
    }

    override fun setPresenter(presenter: DeathListContract.Presenter) {
        mPresenter = presenter
    }


    public override fun onAdd(date: String) {
        mListener!!.add(date)
    }

    override fun onEdit(death: Death) {
        mPresenter!!.edit(death)
    }

    /**
     * Row deletes go through the presenter's deleteDeath, while the Snackbar action above calls
     * delete.
     */
    override fun onDelete(death: Death) {
        mPresenter!!.deleteDeath(death)
    }

    override fun showDeleteUndoItem(death: Death) {}

    override fun showSuccessfullySavedMessage() {}

    companion object {
        fun newInstance(): DeathListFragment = DeathListFragment()

    }
}
