/*
 * Shows feeding records of the older Feeding type as a plain vertical list, with a FeedsViewModel
 * scoped to the activity and built by a factory from the feeds and batch repositories.
 * onViewCreated sets up the adapter first, then observes the user role and the old feeds list, so
 * both observers can assume the adapter exists. Add and edit actions from rows go back through the
 * listener into the view model's date and id setters.
 */
package com.renlavan.batchmanager.fragments.feeds

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.snackbar.Snackbar
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.models.Feeding
import com.renlavan.batchmanager.data.models.Feeds
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import com.renlavan.batchmanager.fragments.BaseFragment
import com.renlavan.batchmanager.ui.adapters.FeedingOldRecyclerViewAdapter
import com.renlavan.batchmanager.viewmodels.FeedsViewModel
import com.renlavan.batchmanager.viewmodels.ViewModelFactory

import kotlinx.android.synthetic.main.fragment_feeding_list.*

class FeedingListFragmentOld : BaseFragment() {

    private lateinit var viewModel: FeedsViewModel
    private lateinit var feedsAdapter: FeedingOldRecyclerViewAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The factory is handed repositories obtained from the fragment's context, so this must
        // run while the fragment is attached.
        viewModel = ViewModelProvider(activity!!, ViewModelFactory.FeedsViewModelFactory(
                RepositoryUtils.getFeedsRepo(context!!),
                RepositoryUtils.getBatchRepo(context!!)
        )
        ).get(FeedsViewModel::class.java)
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

        viewModel.userRole.observe(viewLifecycleOwner, Observer {
            applyPermissions(it)
        })
        // Only non-empty lists are pushed, so an empty emission leaves the current rows on screen.
        viewModel.oldFeeds.observe(viewLifecycleOwner, Observer { data ->
            if (data.isNotEmpty()) feedsAdapter.updateData(data)
        })
    }

    private val listener = object: OnFeedsItemInteraction {
        // The id is set before the date, matching the order in the newer fragment.
        override fun onEdit(feeds: Feeding) {
            viewModel.setFeedsId(feeds.id)
            viewModel.setDate(feeds.date)
        }

        override fun onDelete(feeds: Feeding) {

        }

        override fun onAdd(date: String) {
            viewModel.setDate(date)
        }
    }

    private fun initRecyclerView() {
        val feedsList: MutableList<Feeding> = mutableListOf()

        feedsAdapter = FeedingOldRecyclerViewAdapter(feedsList, listener, feeds_list)

        // A plain linear layout, with no section headers, unlike the sticky-header timeline.
        feeds_list.layoutManager = LinearLayoutManager(context)
        feeds_list.adapter = feedsAdapter
    }

    fun showForm(batchId: String) {
        viewModel.setBatchId(batchId)
    }

    // Takes a Feeds record, not Feeding, and calls viewModel.delete only when Delete is tapped
    // before the Snackbar disappears.
    fun showConfirmDelete(feeds: Feeds) {
        val snack = Snackbar.make(feeds_list, "Do you want to remove this record?", Snackbar.LENGTH_LONG)
        snack.setAction("Delete") {
            viewModel.delete(feeds)
            snack.dismiss()
        }
        snack.show()
    }

    // Works only once initRecyclerView has set feedsAdapter, which holds because the role observer
    // is registered afterwards.
    fun applyPermissions(role: String) {
        feedsAdapter.applyPermissions(role)
    }

    interface OnFeedsItemInteraction {
        fun onAdd(date: String)
        fun onEdit(feeds: Feeding)
        fun onDelete(feeds: Feeding)
    }

    companion object {
        fun newInstance() = FeedingListFragmentOld()
    }
}
