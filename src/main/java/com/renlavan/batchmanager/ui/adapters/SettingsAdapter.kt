/*
 * Lists feature items, each with a name and an icon, and reports the tapped item to the farm
 * fragment's listener. Each bind stores the item in the row view's tag and attaches one shared
 * click listener, which reads the item back from the tag. A recycled row therefore always reports
 * the item it was last bound to.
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

/**
 * [RecyclerView.Adapter] that can display a [Features.FeatureItem] and makes a call to the
 * specified [FarmFragment.OnListFragmentInteractionListener].
 */
class SettingsAdapter(
        private val mValues: List<Features.FeatureItem>,
        private val mListener: FarmFragment.OnListFragmentInteractionListener?)
    : RecyclerView.Adapter<SettingsAdapter.ViewHolder>() {

    /**
     * Created once for the whole adapter. The cast relies on onBindViewHolder having set the tag,
     * and a null mListener makes taps do nothing.
     */
    private val mOnClickListener: View.OnClickListener = View.OnClickListener { v ->
        val item = v.tag as Features.FeatureItem
        mListener?.onListFragmentInteraction(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_settings, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        holder.mContentView.text = item.name
        // item.icon is used directly as a drawable resource id.
        holder.mIcon.setImageResource(item.icon)

        with(holder.mView) {
            tag = item
            setOnClickListener(mOnClickListener)
        }
    }

    override fun getItemCount(): Int = mValues.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mContentView: TextView = mView.findViewById(R.id.feature_name)
        val mIcon : ImageView = mView.findViewById(R.id.farm_feature_icon)

        override fun toString(): String {
            return super.toString() + " '" + mContentView.text + "'"
        }
    }
}
