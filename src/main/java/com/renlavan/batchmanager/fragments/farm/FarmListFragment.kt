/*
 * Lists the farms of the user id stored in preferences and loads them from the farm repository
 * into a list this fragment owns. An inner adapter reads that list directly. Tapping a row calls
 * onFarmListFragmentInteraction and its settings button calls onSettings. Both go to the host,
 * which must implement the listener or onAttach throws. A failed load writes its message into the
 * farm_list_message text view.
 */
package com.renlavan.batchmanager.fragments.farm

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.FarmDataSource
import com.renlavan.batchmanager.data.models.Farm
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.data.utils.RepositoryUtils

/**
 * The farms dialog: the user's farms; picking one or its settings button goes to the host's
 * OnListFragmentInteractionListener.
 */
class FarmListFragment : DialogFragment() {

    private var mListener: OnListFragmentInteractionListener? = null

    /**
     * The one list the adapter reads. A load changes it in place, so the adapter never needs a new
     * reference.
     */
    private val farms = ArrayList<Farm>()

    /**
     * Created with the fragment, before any view exists. Being an inner class, it reads farms and
     * mListener of this fragment directly.
     */
    private val adapter = FarmsAdapter()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_farm_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<RecyclerView>(R.id.farm_list)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter

        // A new load starts each time the view is created, for example when the view is rebuilt
        // after a configuration change.
        RepositoryUtils.getFarmRepo(requireContext()).getFarms(PreferenceUtils.getUserId(), object : FarmDataSource.FarmListCallback {
            override fun onLoad(farms: List<Farm>) {
                // Clear then addAll rather than reassigning, because the adapter reads this field.
                // notifyDataSetChanged then redraws every row.
                this@FarmListFragment.farms.clear()
                this@FarmListFragment.farms.addAll(farms)
                adapter.notifyDataSetChanged()
            }

            override fun onFail(message: String) {
                // The view may be gone by the time the callback runs; the ?. calls then skip the
                // write.
                this@FarmListFragment.view?.findViewById<TextView>(R.id.farm_list_message)?.text = message
            }
        })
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
        fun onFarmListFragmentInteraction(item: Farm)
        fun onSettings(item: Farm)
    }

    private inner class FarmsAdapter : RecyclerView.Adapter<FarmsAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.farm_item, parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Each row captures the farm bound to it, so a click hands over the farm shown at bind
            // time.
            val farm = farms[position]
            holder.name.text = farm.name
            // mListener?. means a click after onDetach does nothing.
            holder.itemView.setOnClickListener { mListener?.onFarmListFragmentInteraction(farm) }
            holder.settings.setOnClickListener { mListener?.onSettings(farm) }
        }

        override fun getItemCount(): Int = farms.size

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val name: TextView = view.findViewById(R.id.farm_name)
            val settings: ImageButton = view.findViewById(R.id.farm_settings)
        }
    }

    companion object {
        fun newInstance() = FarmListFragment()
    }
}
