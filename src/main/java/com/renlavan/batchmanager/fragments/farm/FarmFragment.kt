/*
 * Shows the farm features in a RecyclerView: a vertical list for one column, or a grid for more.
 * The column count comes from newInstance. The host activity must implement
 * OnListFragmentInteractionListener, or onAttach throws. The reference is kept from onAttach until
 * onDetach and handed to the adapter when the view is built.
 */
package com.renlavan.batchmanager.fragments.farm

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renlavan.batchmanager.Features
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.fragments.BaseFragment
import com.renlavan.batchmanager.ui.adapters.FarmFeaturesAdapter

/**
 * The farm tab: the farm features, each tap handed to the host's OnListFragmentInteractionListener.
 */
class FarmFragment : BaseFragment() {

    /**
     * Defaults to 1, a single-column list.
     */
    private var columnCount = 1

    private var mListener: OnListFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bundle.getInt gives 0 for a missing key, and 0 also falls to the linear layout below.
        columnCount = arguments?.getInt(ARG_COLUMN_COUNT) ?: 1
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_features, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<RecyclerView>(R.id.features_list)
        // For example, 3 gives a three-column grid, while 1, 0 or a negative count give a vertical
        // list.
        list.layoutManager = if (columnCount <= 1) LinearLayoutManager(context) else GridLayoutManager(context, columnCount)
        // onAttach has already run by now, so mListener is set. onDetach later nulls only this
        // fragment's field, not the reference the adapter was given.
        list.adapter = FarmFeaturesAdapter(Features.FARM_ITEMS, mListener)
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

    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: Features.FeatureItem?)
    }

    companion object {
        private const val ARG_COLUMN_COUNT = "column-count"

        fun newInstance(columnCount: Int) =
            FarmFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_COLUMN_COUNT, columnCount)
                }
            }
    }
}
