/*
 * Shows a day's feed entries as rows that open one at a time to reveal edit and delete buttons.
 * Holders share a single selectedItem position. Tapping a row collapses whichever holder sits at
 * that position, then either expands the tapped row or clears the selection if that row was
 * already open. updateData replaces and reorders the entries, and applyPermissions stores a role
 * that bind checks to show or hide the buttons. Both rebind every row, so either can be called at
 * any point after construction.
 */
package com.renlavan.batchmanager.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.models.Feeds
import com.renlavan.batchmanager.fragments.feeds.FeedingListFragment
import com.renlavan.batchmanager.utils.DateUtils
import com.renlavan.batchmanager.utils.UserRoles

import java.util.Collections
import java.util.Comparator

import net.cachapa.expandablelayout.ExpandableLayout

class FeedingRecyclerViewAdapter(
    private var mFeedings: List<Feeds>?,
    private val mListener: FeedingListFragment.OnFeedsItemInteraction,
    private val recyclerView: RecyclerView
) : RecyclerView.Adapter<FeedingRecyclerViewAdapter.ViewHolder>() {

    /**
     * Adapter position of the open row, or UNSELECTED when none is open. Holders read and write it
     * from their click handlers and from expand.
     */
    private var selectedItem: Int = UNSELECTED
    /**
     * Role that bind checks for button visibility. It stays "Guest" until applyPermissions
     * supplies another.
     */
    private var role: String = "Guest"

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_feeding, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(position)
    }

    /**
     * mFeedings must be non-null by the time the list asks for its size, or the !! throws.
     */
    override fun getItemCount(): Int = mFeedings!!.size

    /**
     * Clears the selection because positions shift after reordering. The sort works in place on
     * the list passed in, which is the same object mFeedings now holds, so rows bind newest first.
     * A list given to the constructor keeps its given order.
     */
    fun updateData(feedings: List<Feeds>) {
        selectedItem = UNSELECTED
        mFeedings = feedings
        // Newest entries first
        Collections.sort(feedings, Comparator<Feeds> { first, second -> second.date.compareTo(first.date) })
        notifyDataSetChanged()
    }

    fun applyPermissions(role: String) {
        this.role = role
        notifyDataSetChanged()
    }

    inner class ViewHolder(val mView: View)
        : RecyclerView.ViewHolder(mView), View.OnClickListener, ExpandableLayout.OnExpansionUpdateListener {

        val mDateTextView: TextView = mView.findViewById(R.id.death_textView_date)
        private val mReasonTextView = mView.findViewById<TextView>(R.id.death_textView_reason)
        private val mCountTextView = mView.findViewById<TextView>(R.id.death_textView_count)
        val expandableLayout: ExpandableLayout = mView.findViewById(R.id.death_details_expansion)
        val mEdit: ImageButton = mView.findViewById(R.id.death_button_edit)
        val mDelete: ImageButton = mView.findViewById(R.id.death_button_delete)
        lateinit var mItem: Feeds

        override fun toString(): String {
            return super.toString() + " '" + mReasonTextView.text + "'"
        }

        override fun onClick(view: View) {
            when (view.id) {
                R.id.death_button_delete -> {
                    mListener.onDelete(mItem)
                    collapse()
                    selectedItem = UNSELECTED
                }
                R.id.death_button_edit -> {
                    selectedItem = UNSELECTED
                    mListener.onEdit(mItem)
                    collapse()
                }
                else -> {
                    // With row 2 open, tapping row 2 collapses it and resets selectedItem to
                    // UNSELECTED. Tapping row 4 instead collapses row 2, expands row 4 and stores
                    // 4. The ?. skips the collapse when no holder is attached at the stored
                    // position.
                    val holder =
                        recyclerView.findViewHolderForAdapterPosition(selectedItem) as ViewHolder?
                    holder?.collapse()
                    if (adapterPosition == selectedItem) selectedItem = UNSELECTED else expand()
                }
            }

        }

        fun bind(position: Int) {
            mItem = mFeedings!![position]
            mDateTextView.text = DateUtils.parseDateToddMMyyyy(mItem.date)
            // The label is the 1-based row position, so it follows the sorted order rather than
            // anything stored in the entry.
            mReasonTextView.text = "Entry ${position + 1}"
            mCountTextView.text = String.format("%s %s", mItem.quantity.toString(), "Kg")
            // Listeners are set on every bind because a holder can be reused for another entry.
            // The holder handles all three clicks itself and tells them apart by view id.
            expandableLayout.setOnExpansionUpdateListener(this)
            mDelete.setOnClickListener(this)
            mEdit.setOnClickListener(this)
            mView.setOnClickListener(this)
            // Buttons are hidden with GONE rather than INVISIBLE, so they take no space when the
            // role lacks the right.
            mEdit.visibility = if (UserRoles.canEdit(role)) View.VISIBLE else View.GONE
            mDelete.visibility = if (UserRoles.canDelete(role)) View.VISIBLE else View.GONE
        }

        /**
         * expand records this row as the shared selection. collapse leaves selectedItem untouched,
         * so each caller resets it when needed.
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
                // Runs on each expansion update so the list follows the row as it opens, not as it
                // closes. Exceptions from the scroll are dropped.
                if (expandableLayout.isExpanded) recyclerView.smoothScrollToPosition(adapterPosition)
            } catch (e: Exception) {
            }
        }

    }

    companion object {

        private const val UNSELECTED = -1
    }
}
