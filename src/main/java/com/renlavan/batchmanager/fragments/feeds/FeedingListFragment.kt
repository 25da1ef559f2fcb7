/*
 * Shows a batch's feeding records as a sectioned timeline with sticky headers, driven by a
 * FeedsViewModel shared through the host activity. onCreate reads the batch's date of birth, close
 * date and type from the activity's intent, and onViewCreated needs them to build the timeline
 * adapter, so that order must hold. LiveData from the view model flows one way: sorted feeds, the
 * user role and navigation events go to the timeline adapter, and the flat feed list goes to a
 * second adapter. Row actions come back through the listener, which writes the chosen date and
 * record id into the view model or asks the user to confirm a delete.
 */
package com.renlavan.batchmanager.fragments.feeds

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.snackbar.Snackbar
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.models.Feeds
import com.renlavan.batchmanager.fragments.BaseFragment
import com.renlavan.batchmanager.ui.adapters.FeedingRecyclerViewAdapter
import com.renlavan.batchmanager.ui.adapters.FeedingTimelineAdapter
import com.renlavan.batchmanager.utils.DateUtils
import com.renlavan.batchmanager.viewmodels.FeedsViewModel

import kotlinx.android.synthetic.main.fragment_feeding_list.*

import org.zakariya.stickyheaders.StickyHeaderLayoutManager

class FeedingListFragment : BaseFragment() {

    private lateinit var viewModel: FeedsViewModel
    private lateinit var feedsAdapter: FeedingRecyclerViewAdapter
    private lateinit var timelineAdapter: FeedingTimelineAdapter
    private var mDateOfBirth: String = ""
    private var mCloseDate: String? = null
    private lateinit var batchType: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // Scoping to the activity rather than the fragment means this instance, and the state set
        // through it, is shared with anything else that asks the same activity for a
        // FeedsViewModel.
        viewModel = ViewModelProvider(activity!!).get(FeedsViewModel::class.java)

        // A missing date of birth falls back to today so the timeline always has a starting date;
        // a missing batch type becomes an empty string, while a missing close date stays null.
        mDateOfBirth = activity!!.intent.getStringExtra("date_of_birth") ?: DateUtils.today()
        mCloseDate = activity!!.intent.getStringExtra("close_date")
        batchType = activity!!.intent.getStringExtra("batch_type") ?: ""
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_feeding_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initRecyclerView()

        // The map keys are Int section indexes; the whole map replaces the timeline's data on each
        // emission.
        viewModel.sortedFeeds.observe(viewLifecycleOwner, Observer { data ->
            showSectionedFeeds(data)

        })

        viewModel.userRole.observe(viewLifecycleOwner, Observer {
            applyPermissions(it)
        })

        // Empty lists are ignored, so the adapter keeps its previous rows rather than being
        // cleared.
        viewModel.feeds.observe(viewLifecycleOwner, Observer { data ->
            if (data.isNotEmpty()) feedsAdapter.updateData(data)
        })

        // The emitted value is not read; any emission just triggers a scroll.
        viewModel.goTo.observe(viewLifecycleOwner, Observer {
                timelineAdapter.goToWeek()
        })
    }

    /**
     * Built as a property initializer, so it already exists when initRecyclerView hands it to both
     * adapters.
     */
    private val listener = object: OnFeedsItemInteraction {
        override fun onAdd(date: String) {
            viewModel.setDate(date)
        }

        // The record id is set before the date, so observers of the date see the matching id
        // already in place.
        override fun onEdit(feeds: Feeds) {
            viewModel.setFeedsId(feeds.id)
            viewModel.setDate(feeds.date)
        }

        override fun onDelete(feeds: Feeds) {
            showConfirmDelete(feeds)
        }
    }

    private fun initRecyclerView() {
        val feedsList: MutableList<Feeds> = mutableListOf()

        // This adapter gets the RecyclerView but is not installed on it; only the timeline adapter
        // is.
        feedsAdapter = FeedingRecyclerViewAdapter(feedsList, listener, feeds_list)
        timelineAdapter = FeedingTimelineAdapter(mDateOfBirth, listener, feeds_list, childFragmentManager, mCloseDate, batchType)

        feeds_list.layoutManager = StickyHeaderLayoutManager()
        feeds_list.adapter = timelineAdapter

        // Scrolls to the current week as soon as the list is set up, before any data arrives.
        timelineAdapter.goToWeek()
    }

    fun goToWeek() {
        timelineAdapter.goToWeek()
    }

    private fun showSectionedFeeds(data: Map<Int, List<Feeds>>) {
        timelineAdapter.updateData(data)
    }

    fun showForm(batchId: String) {
        viewModel.setBatchId(batchId)
    }


    fun showConfirmDelete(feeds: Feeds) {
        // Deletion runs only if Delete is tapped before the Snackbar times out; otherwise the
        // record is left alone.
        val snack = Snackbar.make(feeds_list, "Do you want to remove this record?", Snackbar.LENGTH_LONG)
        snack.setAction("Delete") {
            viewModel.delete(feeds)
            snack.dismiss()
        }
        snack.show()
    }

    /**
     * Relies on timelineAdapter being initialized, which holds because the role is observed only
     * after initRecyclerView.
     */
    fun applyPermissions(role: String) {
        timelineAdapter.applyPermissions(role)
    }

    interface OnFeedsItemInteraction {
        fun onAdd(date: String)
        fun onEdit(feeds: Feeds)
        fun onDelete(feeds: Feeds)
    }

    companion object {
        fun newInstance() = FeedingListFragment()
    }
}
