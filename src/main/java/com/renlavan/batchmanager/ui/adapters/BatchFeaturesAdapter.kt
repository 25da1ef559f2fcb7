/*
 * Lays out a grid of batch features, each tile showing the feature's name, its icon and a figure
 * worked out from the adapter's own counters. The counters start at zero, except birds left, which
 * starts at the batch quantity. Each setter replaces one counter and rebinds every tile, so the
 * screen may push values in any order as they load. Tapping a tile hands its feature item to the
 * listener, if one was given.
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
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.fragments.batch.BatchHomeFragment

/**
 * The feature grid of a batch: each feature with its latest figure, e.g. the birds left under
 * "Mortality". A tap is reported to the [BatchHomeFragment.OnFeaturesFragmentInteractionListener].
 */
class BatchFeaturesAdapter(
        private val mValues: List<Features.FeatureItem>,
        private val mListener: BatchHomeFragment.OnFeaturesFragmentInteractionListener?,
        private var quantity: Int,
        private var type: String)
    : RecyclerView.Adapter<BatchFeaturesAdapter.ViewHolder>() {

    /**
     * Birds left; the batch's quantity until a count arrives.
     */
    private var remaining = quantity
    private var eggsPercentage = 0f
    private var water = 0f
    private var feeds = 0f
    private var weight = 0f

    /**
     * One listener serves every tile. It reads the feature from the view's tag, which
     * onBindViewHolder sets on each bind, so a recycled tile reports the feature it shows now.
     */
    private val mOnClickListener: View.OnClickListener = View.OnClickListener { v ->
        val item = v.tag as Features.FeatureItem
        mListener?.onFeaturesFragmentInteraction(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_batch, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        // The row layout is shared with the batch list: its date field carries the feature's name
        // and its quantity field carries the figure.
        holder.mContentView.text = item.name
        holder.mIcon.setImageResource(item.icon)
        // figure matches the exact name text. For example, Mortality with 180 of 200 left reads
        // "180 of 200 Birds" and Feeding at 12.34 reads "12.3 Kg". Eggs shows a percentage only
        // when the type is exactly "Layers". Any other name shows an empty figure.
        holder.mFigureView.text = figure(item.name)

        with(holder.mView) {
            tag = item
            setOnClickListener(mOnClickListener)
        }
    }

    override fun getItemCount(): Int = mValues.size

    /**
     * The figure shown under a feature's name; features without one show nothing.
     */
    private fun figure(name: String): String = when (name) {
        "Mortality" -> "$remaining of $quantity Birds"
        "Feeding" -> String.format("%.1f Kg", feeds)
        "Water" -> String.format("%.1f Ltr", water)
        "Body Weight" -> String.format("%.0f gm", weight)
        // Only layers lay.
        "Eggs" -> if (type == "Layers") String.format("%.1f%%", eggsPercentage) else ""
        else -> ""
    }

    /**
     * Replaces only the total and the bird type. remaining keeps its last value, so Mortality can
     * read e.g. "150 of 300 Birds" until setRemaining is called again.
     */
    fun setBatch(batch: Batch) {
        quantity = batch.quantity
        type = batch.type
        notifyDataSetChanged()
    }

    fun setRemaining(remaining: Int) {
        this.remaining = remaining
        notifyDataSetChanged()
    }

    fun setEggsPercentage(percentage: Float) {
        eggsPercentage = percentage
        notifyDataSetChanged()
    }

    fun setWater(water: Float) {
        this.water = water
        notifyDataSetChanged()
    }

    fun setFeeds(feeds: Float) {
        this.feeds = feeds
        notifyDataSetChanged()
    }

    fun setWeight(weight: Float) {
        this.weight = weight
        notifyDataSetChanged()
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mContentView: TextView = mView.findViewById(R.id.batch_textView_date)
        val mFigureView: TextView = mView.findViewById(R.id.batch_textView_quantity)
        val mIcon: ImageView = mView.findViewById(R.id.chicken_type_icon)

        override fun toString(): String {
            return super.toString() + " '" + mContentView.text + "'"
        }
    }
}
