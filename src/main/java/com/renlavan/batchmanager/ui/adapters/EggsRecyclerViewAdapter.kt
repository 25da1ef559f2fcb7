/*
 * Binds a list of egg records to expandable RecyclerView rows and passes edit and delete taps to a
 * listener. The adapter holds the list, the current role and the position of the single open row,
 * and its inner holder reads all three on bind and on click. Tapping a row collapses the row that
 * was open and expands the tapped one, or only clears the selection if the tapped row was already
 * open. Calling updateData or applyPermissions redraws every visible row.
 */
package com.renlavan.batchmanager.ui.adapters

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.models.Eggs
import com.renlavan.batchmanager.ui.EggsListContract
import com.renlavan.batchmanager.utils.DateUtils
import com.renlavan.batchmanager.utils.UserRoles

import java.util.Locale

import net.cachapa.expandablelayout.ExpandableLayout

class EggsRecyclerViewAdapter(private var mEggs: List<Eggs>, private val mRecyclerView: RecyclerView,
                              private val mListener: EggsListContract.View.EggsItemInteractionListener):
    RecyclerView.Adapter<EggsRecyclerViewAdapter.ViewHolder>() {

    /**
     * Adapter position of the one expanded row, or UNSELECTED; every holder shares it, so at most
     * one row is tracked as open.
     */
    private var selectedItem = UNSELECTED
    /**
     * Read on each bind to show or hide the edit and delete buttons; it stays "Guest" until
     * applyPermissions sets another role.
     */
    private var role = "Guest"

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_eggs, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun getItemCount(): Int = mEggs.size

    /**
     * Replaces the whole list and redraws all rows; selectedItem is not reset here.
     */
    fun updateData(eggs: List<Eggs>) {
        mEggs = eggs
        notifyDataSetChanged()
    }

    fun applyPermissions(role: String) {
        this@EggsRecyclerViewAdapter.role = role
        notifyDataSetChanged()
    }

    inner class ViewHolder(private val mView: View) : RecyclerView.ViewHolder(mView), View.OnClickListener, ExpandableLayout.OnExpansionUpdateListener {

        private val mDateTextView: TextView = mView.findViewById(R.id.eggs_textView_date)
        private val mTreysTextView: TextView = mView.findViewById(R.id.eggs_textView_treys)
        private val mDamageTextView: TextView = mView.findViewById(R.id.eggs_textView_damage)
        private val mPercentageTextView: TextView = mView.findViewById(R.id.eggs_textView_percentage)
        private val mDirection: ImageView = mView.findViewById(R.id.eggs_image_direction)
        private val mEdit: ImageButton = mView.findViewById(R.id.eggs_button_edit)
        private val mDelete: ImageButton = mView.findViewById(R.id.eggs_button_delete)
        private val expandableLayout: ExpandableLayout = mView.findViewById(R.id.eggs_details_expansion)

        /**
         * Record shown by this holder; set in bind and handed to the listener on edit or delete.
         */
        private lateinit var mItem: Eggs


        override fun toString(): String {
            return super.toString() + " '" + mTreysTextView.text + "'"
        }

        fun bind(position: Int) {
            // A recycled holder may still be expanded from an earlier row, so each bind starts it
            // collapsed.
            collapse()
            mItem = mEggs[position]

            mDateTextView.text = DateUtils.parseDateToddMMyyyy(mItem.date)
            // With treys 12 and remainderEggs 5 the text is "12 Trays, 5 Eggs"; with 0 remaining
            // eggs it is "12 Trays".
            val eggs = if (mItem.remainderEggs > 0) ", ".plus("${mItem.remainderEggs} Eggs") else ""
            mTreysTextView.text = "%s Trays$eggs".format(mItem.treys.toString())
            mDamageTextView.text = "%s Damaged".format(mItem.damage.toString())
            // Arrow shows whether the percentage rose or fell compared to the next (older) record
            if (position + 1 < mEggs.size) {
                val diff = mItem.percentage - mEggs[position + 1].percentage
                // A difference of zero counts as a rise, so equal percentages show the up icon.
                val icon = if (diff >= 0) {
                    R.drawable.icon_percentage_up
                } else {
                    R.drawable.icon_percentage_down
                }
                // Context.getDrawable(int) needs API 21, so older devices use setImageResource.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    mDirection.setImageDrawable(mDirection.context.getDrawable(icon))
                else
                    mDirection.setImageResource(icon)
            }
            // Locale.ENGLISH keeps a dot as the decimal mark; 87.26 is shown as "87.3%".
            mPercentageTextView.text = "%s%%".format(String.format(Locale.ENGLISH,"%.1f", mItem.percentage))

            expandableLayout.setOnExpansionUpdateListener(this)
            mView.setOnClickListener(this)
            mDelete.setOnClickListener(this)
            mEdit.setOnClickListener(this)
            mEdit.visibility = if (UserRoles.canEdit(role)) View.VISIBLE else View.GONE
            mDelete.visibility = if (UserRoles.canDelete(role)) View.VISIBLE else View.GONE
        }

        /**
         * Delete passes the item with its adapterPosition, while edit passes only the item; both
         * clear the selection and collapse this row.
         */
        override fun onClick(view: View) {
            when (view.id) {
                R.id.eggs_button_delete -> {
                    mListener.onDelete(mItem, adapterPosition)
                    collapse()
                    selectedItem = UNSELECTED
                }

                R.id.eggs_button_edit -> {
                    selectedItem = UNSELECTED
                    mListener.onEdit(mItem)
                    collapse()
                }

                else -> {
                    // Returns null when no holder is bound at that position, for example when the
                    // open row has scrolled off screen; the collapse is then skipped.
                    val holder = mRecyclerView
                        .findViewHolderForAdapterPosition(selectedItem) as ViewHolder?
                    holder?.collapse()

                    // Tapping the open row only clears the selection after the collapse above;
                    // tapping another row expands it and records its position.
                    if (adapterPosition == selectedItem) selectedItem = UNSELECTED else expand()
                }
            }
        }

        fun expand() {
            mView.isSelected = true
            expandableLayout.expand()
            selectedItem = adapterPosition
        }

        fun collapse() {
            mView.isSelected = false
            expandableLayout.collapse()
        }

        /**
         * Runs on each animation step, collapsing included, and scrolls to selectedItem, which may
         * be UNSELECTED; any exception is ignored.
         */
        override fun onExpansionUpdate(expansionFraction: Float, state: Int) {
            try {
                mRecyclerView.smoothScrollToPosition(selectedItem)
            } catch (e: Exception) {}
        }
    }

    companion object {
        private const val UNSELECTED: Int = -1
    }
}
