/*
 * Shows a list of Store items with one row per store, giving its id and name, and passes a tapped
 * row's Store to the listener. A single click listener serves every row. onBindViewHolder puts
 * each row's Store in the view's tag so that the listener can tell which item was tapped. The
 * adapter only reads the list it is given.
 */
package com.renlavan.batchmanager.fragments.stores

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.models.Store

/**
 * [RecyclerView.Adapter] that can display a [Store] and makes a call to the
 * specified [StoresFragment.OnListFragmentInteractionListener].
 */
class StoresRecyclerViewAdapter(
    private val mValues: List<Store>,
    private val mListener: StoresFragment.OnListFragmentInteractionListener?
) : RecyclerView.Adapter<StoresRecyclerViewAdapter.ViewHolder>() {

    /**
     * Shared by all rows; it casts the clicked view's tag back to Store, so it relies on
     * onBindViewHolder having set that tag.
     */
    private val mOnClickListener: View.OnClickListener

    init {
        mOnClickListener = View.OnClickListener { v ->
            val item = v.tag as Store
            // Notify the active callbacks interface (the activity, if the fragment is attached to
            // one) that an item has been selected.
            mListener?.onListFragmentInteraction(item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_stores, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        holder.mIdView.text = item.id
        holder.mContentView.text = item.name

        // Views are recycled, so the tag is set again on every bind; otherwise a reused row would
        // report the store it showed before.
        with(holder.mView) {
            tag = item
            setOnClickListener(mOnClickListener)
        }
    }

    override fun getItemCount(): Int = mValues.size

    /**
     * Caches the two text views once per row so binding does not search the layout again.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mIdView: TextView = mView.findViewById(R.id.item_number)
        val mContentView: TextView = mView.findViewById(R.id.content)

        override fun toString(): String {
            return super.toString() + " '" + mContentView.text + "'"
        }
    }
}
