/*
 * Shows a vertical list of stores and hands a tapped store to the host activity, which must
 * implement OnListFragmentInteractionListener or attaching fails. The listener is captured in
 * onAttach and cleared in onDetach. onViewCreated runs between those two, so the adapter it builds
 * receives the live host along with the fragment's own store list.
 */
package com.renlavan.batchmanager.fragments.stores

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.models.Store

/**
 * A list of stores; a tap on one goes to the host's OnListFragmentInteractionListener.
 */
class StoresFragment : Fragment() {

    /**
     * Non-null only between onAttach and onDetach. The adapter keeps the value it was given in
     * onViewCreated, so clearing this field does not reach the adapter.
     */
    private var mListener: OnListFragmentInteractionListener? = null

    /**
     * The adapter is handed this same list object rather than a copy made here.
     */
    private val stores = ArrayList<Store>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_stores_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<RecyclerView>(R.id.stores_list)
        list.layoutManager = LinearLayoutManager(context)
        // By the time onViewCreated runs, onAttach has already stored the host here, so the
        // adapter never gets a null listener from a normal lifecycle.
        list.adapter = StoresRecyclerViewAdapter(stores, mListener)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnListFragmentInteractionListener) {
            mListener = context
        } else {
            // Attaching to a host without the listener fails at once, rather than failing later at
            // the first tap.
            throw RuntimeException("$context must implement OnListFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping the reference here keeps a detached fragment from holding on to its old
        // activity.
        mListener = null
    }

    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: Store)
    }

    companion object {
        /**
         * Takes no arguments, so the fragment has no state to restore from a Bundle.
         */
        fun newInstance() = StoresFragment()
    }
}
