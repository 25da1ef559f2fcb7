/*
 * Lists feedings with their date, item and quantity in grams, and lets one row at a time expand to
 * reveal edit and delete buttons whose visibility follows the current role. The adapter-level
 * selectedItem holds the expanded row's position, or UNSELECTED. A row tap first collapses the
 * holder at that position, then clears the selection if the same row was tapped or expands the
 * tapped row. Edit and delete report the bound Feeding to the listener and collapse the row.
 * updateData sorts newest first and clears the selection. applyPermissions stores the role and
 * rebinds every row.
 */
package com.renlavan.batchmanager.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.models.Feeding
import com.renlavan.batchmanager.fragments.feeds.FeedingListFragmentOld
import com.renlavan.batchmanager.utils.DateUtils
import com.renlavan.batchmanager.utils.UserRoles

import java.util.Collections

import net.cachapa.expandablelayout.ExpandableLayout

/**
 * [RecyclerView.Adapter] that can display a [Feeding] and reports edit and delete actions to the
 * [FeedingListFragmentOld.OnFeedsItemInteraction].
 */
class FeedingOldRecyclerViewAdapter : RecyclerView.Adapter<FeedingOldRecyclerViewAdapter.ViewHolder> {

    /**
     * getItemCount and bind dereference this with !!, so a null list passed to the constructor
     * throws at the first layout.
     */
    private var mFeedings: List<Feeding>? = null
    private val mListener: FeedingListFragmentOld.OnFeedsItemInteraction
    private val recyclerView: RecyclerView
    private var selectedItem = UNSELECTED
    /**
     * Stays "Guest" until applyPermissions supplies a role; UserRoles alone decides which buttons
     * that role shows.
     */
    private var role = "Guest"

    constructor(items: List<Feeding>?, listener: FeedingListFragmentOld.OnFeedsItemInteraction, recyclerView: RecyclerView) {
        mFeedings = items
        mListener = listener
        this.recyclerView = recyclerView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_feeding_old, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(position)

    }

    override fun getItemCount(): Int {
        return mFeedings!!.size
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView), View.OnClickListener, ExpandableLayout.OnExpansionUpdateListener {
        lateinit var mItem: Feeding
        private val mTypeTextView: TextView
        private val mCountTextView: TextView
        val mDateTextView: TextView
        val expandableLayout: ExpandableLayout
        val mEdit: ImageButton
        val mDelete: ImageButton


        override fun onClick(view: View) {
            when (view.id) {
                R.id.death_button_edit -> {
                    selectedItem = UNSELECTED
                    mListener.onEdit(mItem)
                    collapse()
                }
                R.id.death_button_delete -> {
                    // Like edit, delete passes the bound mItem: the position is -1 while an update
                    // is pending.
                    mListener.onDelete(mItem)
                    collapse()
                    selectedItem = UNSELECTED
                }
                else -> {
                    // Looks up the currently expanded row. This returns null when selectedItem is
                    // UNSELECTED or the row is off screen, and then nothing is collapsed.
                    val holder = recyclerView.findViewHolderForAdapterPosition(selectedItem) as ViewHolder?
                    if (holder != null)
                        holder.collapse()

                    // Example: with row 3 expanded, tapping row 3 collapses it above and clears
                    // the selection; tapping row 5 collapses row 3, and expand then sets
                    // selectedItem to 5.
                    if (adapterPosition == selectedItem) {
                        selectedItem = UNSELECTED
                    } else
                        expand()
                }
            }

        }

        init {
            mTypeTextView = mView.findViewById(R.id.death_textView_reason)
            mCountTextView = mView.findViewById(R.id.death_textView_count)
            mDateTextView = mView.findViewById(R.id.death_textView_date)
            expandableLayout = mView.findViewById(R.id.death_details_expansion)

            mEdit = mView.findViewById(R.id.death_button_edit)
            mDelete = mView.findViewById(R.id.death_button_delete)
        }

        override fun toString(): String {
            return super.toString() + " '" + mTypeTextView.text + "'"
        }

        fun bind(position: Int) {
            mItem = mFeedings!![position]
            mDateTextView.text = DateUtils.parseDateToddMMyyyy(mItem.date)
            mTypeTextView.text = mItem.item
            val count = mItem.quantity.toString()
            mCountTextView.text = String.format("%s %s", count, "g")

            // Every bind hides the details, so a recycled or refreshed row never appears expanded;
            // selectedItem is not reset here.
            expandableLayout.visibility = View.GONE
            expandableLayout.setOnExpansionUpdateListener(this)
            mDelete.setOnClickListener(this)
            mEdit.setOnClickListener(this)
            mView.setOnClickListener(this)
            // Rechecked on each bind, which is how a role change from applyPermissions reaches
            // rows already on screen.
            mEdit.visibility = if (UserRoles.canEdit(role)) View.VISIBLE else View.GONE
            mDelete.visibility = if (UserRoles.canDelete(role)) View.VISIBLE else View.GONE

        }

        private fun expand() {
            mView.isSelected = true
            expandableLayout.expand()
            // Recorded so a later row tap can find this holder by position and collapse it.
            selectedItem = adapterPosition
        }

        private fun collapse() {
            mView.isSelected = false
            expandableLayout.collapse()
        }

        override fun onExpansionUpdate(expansionFraction: Float, state: Int) {

            try {
                // Runs on each step of the expand animation to keep the row in view; a row
                // collapsing beside it leaves the list alone. Any exception from the scroll is ignored.
                if (expandableLayout.isExpanded) recyclerView.smoothScrollToPosition(adapterPosition)
            } catch (e: Exception) {
            }

        }
    }

    fun updateData(feedings: List<Feeding>) {
        selectedItem = UNSELECTED
        mFeedings = feedings
        // Sorts the given list object in place, and mFeedings refers to that same list. Comparing
        // second to first gives the newest date first. A null date throws.
        Collections.sort(feedings) { first, second -> second.date!!.compareTo(first.date!!) }
        notifyDataSetChanged()
    }

    fun applyPermissions(role: String) {
        this.role = role
        // Rebinds every row so bind reapplies the edit and delete visibility for the new role.
        notifyDataSetChanged()
    }

    companion object {
        /**
         * Sentinel for no expanded row; it also equals what adapterPosition returns for a holder
         * with no current position.
         */
        private const val UNSELECTED = -1
    }
}
