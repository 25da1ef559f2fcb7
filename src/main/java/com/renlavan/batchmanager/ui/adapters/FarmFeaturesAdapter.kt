/*
 * Shows feature items as rows with a name and an icon, and passes the tapped row's item to an
 * optional listener. Each bind stores the row's item in its view tag. A single click listener,
 * created once, reads that tag back, so the same listener instance serves every row.
 */
package com.renlavan.batchmanager.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renlavan.batchmanager.Features
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.fragments.farm.FarmFragment

class FarmFeaturesAdapter(private val mValues: List<Features.FeatureItem>, private val mListener: FarmFragment.OnListFragmentInteractionListener?) : RecyclerView.Adapter<FarmFeaturesAdapter.ViewHolder>() {

    private val mOnClickListener: View.OnClickListener

    init {
        // Relies on the tag set in onBindViewHolder; the cast throws if a view carrying this
        // listener has a tag that is not a FeatureItem.
        mOnClickListener = View.OnClickListener { v ->
            val item = v.tag as Features.FeatureItem
            // With a null listener, taps are silently ignored.
            mListener?.onListFragmentInteraction(item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_farm, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        holder.mContentView.text = item.name
        holder.mIcon.setImageResource(item.icon)

        with(holder.mView) {
            // Reset on every bind because recycled views still carry the previous row's item.
            tag = item
            setOnClickListener(mOnClickListener)
        }
    }

    override fun getItemCount(): Int {
        return mValues.size
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mContentView: TextView
        val mIcon: ImageView

        init {
            // Both ids must exist in the fragment_farm layout inflated above; findViewById
            // otherwise returns null into non-null properties.
            mContentView = mView.findViewById(R.id.feature_name)
            mIcon = mView.findViewById(R.id.farm_feature_icon)
        }

        override fun toString(): String {
            return super.toString() + " '" + mContentView.text + "'"
        }
    }
}
