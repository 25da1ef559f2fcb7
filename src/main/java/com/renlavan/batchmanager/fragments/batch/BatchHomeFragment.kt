/*
 * Shows the features grid for one batch, fed by a BatchViewModel scoped to the host activity, so
 * the activity and any fragment using the same provider read the same batch and figures. onCreate
 * obtains the view model, and onViewCreated subscribes to its LiveData. The first non-null batch
 * builds the BatchFeaturesAdapter and attaches it to the RecyclerView. The count, eggs percentage,
 * water, feeds and weight observers then push their values into that same adapter. The host
 * activity must implement OnFeaturesFragmentInteractionListener; it is captured in onAttach and
 * handed to the adapter.
 */
package com.renlavan.batchmanager.fragments.batch

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renlavan.batchmanager.Features
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import com.renlavan.batchmanager.fragments.BaseFragment
import com.renlavan.batchmanager.ui.adapters.BatchFeaturesAdapter
import com.renlavan.batchmanager.ui.components.GridDividerDecoration
import com.renlavan.batchmanager.viewmodels.BatchViewModel
import com.renlavan.batchmanager.viewmodels.ViewModelFactory

/**
 * The host activity receives feature taps through the nested listener interface and must implement
 * it, or onAttach throws.
 */
class BatchHomeFragment : BaseFragment() {

    /**
     * Adapter for the features grid, created once the batch is loaded
     */
    private lateinit var featuresAdapter: BatchFeaturesAdapter

    /**
     * View model shared with the host activity
     */
    private lateinit var viewModel: BatchViewModel

    /**
     * Nullable fragment listener
     */
    private var mListener: OnFeaturesFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The factory wraps the statistics data source built from the current context.
        val factory = context?.let {
            ViewModelFactory.BatchViewModelFactory(
                RepositoryUtils.getStatisticsDataSource(
                    it
                )
            )
        }
        // Passing requireActivity() as the owner scopes the view model to the activity, so it
        // outlives this fragment and is shared with whatever else asks the activity for it.
        viewModel = ViewModelProvider(requireActivity(), factory!!).get(BatchViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_features, container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Null batches are ignored. The first batch builds the adapter and attaches it to the
        // list; a later one (e.g. after an edit) only updates it, keeping its figures.
        viewModel.batch.observe(viewLifecycleOwner, Observer {
            // The check looks at whether the current RecyclerView has an adapter, not whether the
            // field is set. When the view is recreated while the fragment instance survives, the
            // new list has no adapter, so the else branch builds and attaches a fresh one.
            if (it != null && requireView().findViewById<RecyclerView>(R.id.features_list).adapter != null) {
                featuresAdapter.setBatch(it)
            } else if (it != null) {
                // Quantity and type are fixed when the adapter is built. Later batches reach the
                // adapter only through setBatch.
                featuresAdapter = BatchFeaturesAdapter(Features.ITEMS, mListener, it.quantity, it.type)
                featuresAdapter.setBatch(it)

                // Set up the RecyclerView.
                with(requireView().findViewById<RecyclerView>(R.id.features_list)) {
                    // Two columns.
                    layoutManager = GridLayoutManager(context, 2)
                    adapter = featuresAdapter

                    // Use of custom ItemDecoration
                    addItemDecoration(GridDividerDecoration(context))
                    // Adapter updates are declared not to change the RecyclerView's own size, so
                    // it can skip relayout on item changes.
                    setHasFixedSize(true)
                    isNestedScrollingEnabled = true
                }
            }
        })

        viewModel.count.observe(viewLifecycleOwner, Observer {
            // A null count is shown as 0 remaining, and the float observers below likewise fall
            // back to 0f.
            featuresAdapter.setRemaining(it ?: 0)
        })

        viewModel.eggsPercentage.observe(viewLifecycleOwner, Observer {
            featuresAdapter.setEggsPercentage(it ?: 0f)
        })

        viewModel.waterConsumption.observe(viewLifecycleOwner, Observer {
            featuresAdapter.setWater(it ?: 0f)
        })

        viewModel.feedsConsumption.observe(viewLifecycleOwner, Observer {
            featuresAdapter.setFeeds(it ?: 0f)
        })

        viewModel.avgWeight.observe(viewLifecycleOwner, Observer {
            featuresAdapter.setWeight(it ?: 0f)
        })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // onAttach runs before onCreate, so the listener is set before the adapter is ever built
        // with it.
        if (context is OnFeaturesFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() +
                    " must implement OnFeaturesFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared on detach. An adapter already built keeps the reference it was given.
        mListener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface OnFeaturesFragmentInteractionListener {
        fun onFeaturesFragmentInteraction(item: Features.FeatureItem)
    }

    companion object {
        fun newInstance(): BatchHomeFragment {
            return BatchHomeFragment()
        }
    }
}
