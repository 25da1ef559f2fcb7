/*
 * Shows one day's weight entries as rows, and each row can expand to reveal edit and delete
 * buttons. Only one row is open at a time. selectedItem holds the adapter position of the open
 * row. A row tap first collapses whichever holder sits at that position, then either clears the
 * selection (same row) or expands the tapped row and records it. Edit and delete pass the entry to
 * the listener and close the row, and the role set by applyPermissions decides which of those
 * buttons bind shows.
 */
package com.renlavan.batchmanager.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.models.Weight
import com.renlavan.batchmanager.fragments.weight.WeightFragment
import com.renlavan.batchmanager.utils.DateUtils
import com.renlavan.batchmanager.utils.UserRoles

import net.cachapa.expandablelayout.ExpandableLayout

/**
 * RecyclerView Adapter for displaying [Weight] items.
 */
class WeightRecyclerViewAdapter(
    private var mWeights: List<Weight>?,
    private val mListener: WeightFragment.OnWeightItemInteraction,
    private val recyclerView: RecyclerView
) : RecyclerView.Adapter<WeightRecyclerViewAdapter.ViewHolder>() {

    /**
     * Adapter position of the expanded row, or UNSELECTED (-1) when no row is open.
     */
    private var selectedItem = UNSELECTED
    private var role = "Guest"

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_feeding, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(position)
    }

    /**
     * Throws when the list is null, so a list must be present before the RecyclerView asks for the
     * count.
     */
    override fun getItemCount(): Int = mWeights!!.size

    /**
     * Positions change with new data, so the old selection is dropped before every row is rebound.
     */
    fun updateData(weights: MutableList<Weight>) {
        selectedItem = UNSELECTED
        mWeights = weights
        notifyDataSetChanged()
    }

    /**
     * Rebinds all rows so that bind can show or hide the edit and delete buttons for the new role.
     */
    fun applyPermissions(role: String) {
        this.role = role
        notifyDataSetChanged()
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView), View.OnClickListener,
            ExpandableLayout.OnExpansionUpdateListener {

        val mDateTextView: TextView = mView.findViewById(R.id.death_textView_date)
        private val mReasonTextView: TextView = mView.findViewById(R.id.death_textView_reason)
        private val mCountTextView: TextView = mView.findViewById(R.id.death_textView_count)
        private val expandableLayout: ExpandableLayout = mView.findViewById(R.id.death_details_expansion)
        private val mEdit: ImageButton = mView.findViewById(R.id.death_button_edit)
        private val mDelete: ImageButton = mView.findViewById(R.id.death_button_delete)

        lateinit var mItem: Weight

        override fun onClick(view: View) {
            when (view.id) {
                R.id.death_button_edit -> {
                    selectedItem = UNSELECTED
                    mListener.onEdit(mItem)
                    collapse()
                }
                R.id.death_button_delete -> {
                    mListener.onDelete(mItem)
                    collapse()
                    selectedItem = UNSELECTED
                }
                else -> {
                    // Returns null when nothing is selected or that row is off screen. If the
                    // tapped row is itself the selected one, this collapses it and the branch
                    // below clears the selection, so one tap toggles the row.
                    val holder = recyclerView.findViewHolderForAdapterPosition(selectedItem) as ViewHolder?
                    holder?.collapse()
                    if (adapterPosition == selectedItem) {
                        selectedItem = UNSELECTED
                    } else {
                        expand()
                    }
                }
            }
        }

        fun bind(position: Int) {
            mItem = mWeights!![position]
            // Every bind starts collapsed, since a recycled view may still be expanded from
            // another row.
            collapse()
            mDateTextView.text = DateUtils.parseDateToddMMyyyy(mItem.date)
            // The label counts from 1 by list position, so the third row reads "Weight 3" whatever
            // its date.
            mReasonTextView.text = "Weight ${position + 1}"
            // Scales the stored value by 1000 and shows it in grams with no decimals, e.g. 0.25
            // shows as 250 g.
            mCountTextView.text = String.format("%.0f %s", mItem.weight * 1000, "g")
            expandableLayout.setOnExpansionUpdateListener(this)
            mDelete.setOnClickListener(this)
            mEdit.setOnClickListener(this)
            mView.setOnClickListener(this)
            mEdit.visibility = if (UserRoles.canEdit(role)) View.VISIBLE else View.GONE
            mDelete.visibility = if (UserRoles.canDelete(role)) View.VISIBLE else View.GONE
        }

        /**
         * Marks the row view as selected and records its position, so a later tap on another row
         * can find this holder and collapse it.
         */
        private fun expand() {
            mView.isSelected = true
            expandableLayout.expand()
            selectedItem = adapterPosition
        }

        private fun collapse() {
            mView.isSelected = false
            expandableLayout.collapse()
        }

        override fun onExpansionUpdate(expansionFraction: Float, state: Int) {
            try {
                // Runs on every expansion fraction update and keeps an expanding row scrolled into
                // view. Any exception is dropped.
                if (expandableLayout.isExpanded) recyclerView.smoothScrollToPosition(adapterPosition)
            } catch (e: Exception) {
            }
        }

        override fun toString(): String = super.toString() + " '" + mReasonTextView.text + "'"

    }


    companion object {
        private const val UNSELECTED = -1
    }
}
