/*
 * Lists bird deaths with their date, reason and count, and lets at most one row be open at a time
 * to show its edit and delete buttons. selectedItem remembers the open row's position. A row tap
 * closes the row at that position, if it is on screen, and then either opens the tapped row or,
 * when the tapped row was already open, clears the selection. Edit and delete report the death to
 * the listener and clear the selection. New data and permission changes rebind every row.
 */
package com.renlavan.batchmanager.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.models.Death
import com.renlavan.batchmanager.ui.DeathListContract
import com.renlavan.batchmanager.utils.DateUtils
import com.renlavan.batchmanager.utils.UserRoles

import net.cachapa.expandablelayout.ExpandableLayout

/**
 * [RecyclerView.Adapter] that can display a [Death] and makes a call to the
 * specified [DeathListContract.View.OnDeathItemInteraction].
 */
class DeathRecyclerViewAdapter(
    private var mDeaths: List<Death>,
    private val mListener: DeathListContract.View.OnDeathItemInteraction,
    private val recyclerView: RecyclerView
) : RecyclerView.Adapter<DeathRecyclerViewAdapter.ViewHolder>() {
    /**
     * Adapter position of the one expanded row, or UNSELECTED.
     */
    private var selectedItem = UNSELECTED
    /**
     * Rows are bound as "Guest" until applyPermissions supplies the real role, which decides
     * whether edit and delete show.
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

    override fun getItemCount(): Int = mDeaths.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView), View.OnClickListener,
        ExpandableLayout.OnExpansionUpdateListener {
        private val mDateTextView: TextView = mView.findViewById(R.id.death_textView_date)
        private val mReasonTextView: TextView = mView.findViewById(R.id.death_textView_reason)
        private val mCountTextView: TextView = mView.findViewById(R.id.death_textView_count)
        private val expandableLayout: ExpandableLayout = mView.findViewById(R.id.death_details_expansion)
        private val mEdit: ImageButton = mView.findViewById(R.id.death_button_edit)
        private val mDelete: ImageButton = mView.findViewById(R.id.death_button_delete)
        private lateinit var mItem: Death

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
                    // Example: with row 2 open, tapping row 5 closes row 2 if it is on screen,
                    // then row 5 opens and selectedItem becomes 5. Tapping row 5 again finds row 5
                    // itself as the selected holder and closes it, and selectedItem goes back to
                    // UNSELECTED.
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
            mItem = mDeaths[position]

            // Recycled views may still be open from an earlier row, so each bind starts closed and
            // unselected.
            collapse()
            mDateTextView.text = DateUtils.parseDateToddMMyyyy(mItem.date)
            mReasonTextView.text = mItem.comment
            mCountTextView.text = "${mItem.count} Birds"

            expandableLayout.setOnExpansionUpdateListener(this)

            mDelete.setOnClickListener(this)
            mEdit.setOnClickListener(this)
            mView.setOnClickListener(this)

            mEdit.visibility = if (UserRoles.canEdit(role)) View.VISIBLE else View.GONE
            mDelete.visibility = if (UserRoles.canDelete(role)) View.VISIBLE else View.GONE
        }

        private fun expand() {
            mView.isSelected = true
            expandableLayout.expand()
            selectedItem = adapterPosition
        }

        private fun collapse() {
            mView.isSelected = false
            expandableLayout.collapse()
        }

        /**
         * Called on each step of the open or close animation. Any exception from reading the
         * position or from scrolling is swallowed.
         */
        override fun onExpansionUpdate(expansionFraction: Float, state: Int) {
            try {
                // Only an expanding row is followed; one collapsing beside it leaves the list alone.
                if (expandableLayout.isExpanded) recyclerView.smoothScrollToPosition(adapterPosition)
            } catch (e: Exception) {
            }
        }
    }

    fun updateData(deaths: List<Death>) {
        // Positions from the old list mean nothing in the new one, so the selection is dropped
        // before the swap.
        selectedItem = UNSELECTED
        mDeaths = deaths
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
