/*
 * Shows a day's water entries as rows that expand to reveal edit and delete buttons, with at most
 * one row expanded at a time. The expanded row is remembered by its adapter position in
 * selectedItem. A tap collapses the previously expanded holder, if it is still on screen, before
 * expanding the tapped one, and a second tap on the same row clears the selection. Edit and delete
 * appear only when UserRoles allows the current role, and both updateData and applyPermissions
 * force a full rebind.
 */
package com.renlavan.batchmanager.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.models.Water
import com.renlavan.batchmanager.fragments.water.WaterFragment
import com.renlavan.batchmanager.utils.DateUtils
import com.renlavan.batchmanager.utils.UserRoles

import net.cachapa.expandablelayout.ExpandableLayout

/**
 * [RecyclerView.Adapter] that can display a [Water] and makes a call to the
 * specified [WaterFragment.OnWaterItemInteraction].
 */
class WaterRecyclerViewAdapter(
    private var mWater: List<Water>,
    private val mListener: WaterFragment.OnWaterItemInteraction,
    private val recyclerView: RecyclerView
) : RecyclerView.Adapter<WaterRecyclerViewAdapter.ViewHolder>() {
    /**
     * Adapter position of the expanded row, or UNSELECTED when no row is expanded.
     */
    private var selectedItem = UNSELECTED
    /**
     * Stays "Guest" until applyPermissions sets a role; bind checks it for every row.
     */
    private var role = "Guest"

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_feeding, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun getItemCount(): Int = mWater.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView), View.OnClickListener,
        ExpandableLayout.OnExpansionUpdateListener {
        private val mDateTextView: TextView
        private val mReasonTextView: TextView
        private val mCountTextView: TextView
        private lateinit var mItem: Water
        private val expandableLayout: ExpandableLayout
        private val mEdit: ImageButton
        private val mDelete: ImageButton

        override fun toString(): String {
            return super.toString() + " '" + mReasonTextView.text + "'"
        }

        override fun onClick(view: View) {
            when (view.id) {
                // Like edit below, uses the item kept from bind: the position is -1 while an
                // update is pending.
                R.id.death_button_delete ->{mListener.onDelete(mItem)
                collapse()
                selectedItem = UNSELECTED}
                R.id.death_button_edit -> {selectedItem = UNSELECTED
                mListener.onEdit(mItem)
                collapse()}
                else -> {
                   // findViewHolderForAdapterPosition returns null when selectedItem is UNSELECTED
                   // or that row is off screen. Such a row still ends up collapsed, because bind
                   // collapses every row it binds.
                   val holder = recyclerView.findViewHolderForAdapterPosition(selectedItem) as ViewHolder?
                    if (holder != null) holder.collapse()

                    // When the tapped row was the expanded one, the collapse above has already
                    // closed it, and clearing selectedItem lets the next tap expand it again.
                    if (adapterPosition == selectedItem) {
                        selectedItem = UNSELECTED
                    } else {
                        expand()
                    }
                }
            }
        }

        fun bind(position: Int) {
            mItem = mWater[position]

            // Every bind starts collapsed, so after a refresh no row stays expanded, whatever
            // selectedItem holds.
            collapse()
            mDateTextView.text = DateUtils.parseDateToddMMyyyy(mItem.date)
            // Labels count from one by position, so position 0 shows "Entry 1".
            mReasonTextView.text = "Entry ${position + 1}"
            mCountTextView.text = String.format("%s %s",mItem.quantity.toString(), "Ltr")

            expandableLayout.setOnExpansionUpdateListener(this)

            mDelete.setOnClickListener(this)
            mEdit.setOnClickListener(this)
            mView.setOnClickListener(this)

            // GONE rather than INVISIBLE, so hidden buttons take no space in the expanded panel.
            mEdit.visibility = if (UserRoles.canEdit(role)) View.VISIBLE else View.GONE
            mDelete.visibility = if (UserRoles.canDelete(role)) View.VISIBLE else View.GONE

        }

        private fun expand() {
            mView.isSelected = true

            expandableLayout.expand()
            // Recorded so the next tap on any row can find and collapse this holder.
            selectedItem = adapterPosition
        }

        private fun collapse() {
            mView.isSelected = false

            expandableLayout.collapse()
        }

        /**
         * Runs on each step of the animation, keeping an expanding row scrolled into view. Any
         * exception from the scroll is ignored, including when adapterPosition is -1 for a
         * detached holder.
         */
        override fun onExpansionUpdate(expansionFraction: Float, state: Int) {
            try {
                if (expandableLayout.isExpanded) recyclerView.smoothScrollToPosition(adapterPosition)
            } catch (e: Exception) {
            }
        }

        init {
            mDateTextView = mView.findViewById(R.id.death_textView_date)
            mReasonTextView = mView.findViewById(R.id.death_textView_reason)
            mCountTextView = mView.findViewById(R.id.death_textView_count)
            expandableLayout = mView.findViewById(R.id.death_details_expansion)
            mEdit = mView.findViewById(R.id.death_button_edit)
            mDelete = mView.findViewById(R.id.death_button_delete)
        }
    }

    fun updateData(water: List<Water>) {
        // Positions in the old list mean nothing in the new one, so the selection is cleared
        // before the swap.
        selectedItem = UNSELECTED
        mWater = water
        notifyDataSetChanged()
    }

    fun applyPermissions(role: String) {
        this.role = role
        notifyDataSetChanged()
    }

    companion object {
        private const val UNSELECTED = -1
    }
}
