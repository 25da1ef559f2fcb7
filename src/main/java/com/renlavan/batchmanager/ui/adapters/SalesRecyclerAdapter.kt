/*
 * Lists sales as rows showing quantity, total and rate. Rows open one at a time to reveal edit and
 * delete buttons. Holders share a selectedItem position. A row tap collapses the holder at that
 * position, then expands the tapped row or clears the selection if it was the open one. updateData
 * swaps the list and applyPermissions changes the role checked in bind, and both rebind every row.
 * Edit and delete pass the row's Sale to the listener.
 */
package com.renlavan.batchmanager.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.models.Sale
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.ui.SalesListContract
import com.renlavan.batchmanager.utils.Currency
import com.renlavan.batchmanager.utils.DateUtils
import com.renlavan.batchmanager.utils.UserRoles

import net.cachapa.expandablelayout.ExpandableLayout

/**
 * Sales List UI
 * ItemViewHolder adapter
 * shows items of Sales type with their respective quantity, amounts and date in a list
 * shows the ability to edit or delete an item
 */
class SalesRecyclerAdapter(
    private var mSales: List<Sale?>,
    private val mListener: SalesListContract.View.SalesItemInteractionListener,
    private val recyclerView: RecyclerView
) : RecyclerView.Adapter<SalesRecyclerAdapter.ItemViewHolder>() {

    /**
     * Adapter position of the expanded row, or UNSELECTED when none is open.
     */
    private var selectedItem = UNSELECTED
    /**
     * Starts as "Admin", so button visibility follows that role until applyPermissions is called.
     */
    private var role = "Admin"

    /**
     * Takes the new list as given, without sorting, and leaves selectedItem as it was.
     */
    fun updateData(sales: List<Sale>) {
        this.mSales = sales
        notifyDataSetChanged()
    }

    fun applyPermissions(role: String) {
        this.role = role
        notifyDataSetChanged()
    }

    /**
     * create view holder
     * @param parent parent ViewGroup
     * @param viewType
     * @return ItemViewHolder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_sales, parent, false)
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun getItemCount(): Int {
        return mSales.size
    }

    /**
     * ItemViewHolder
     * @param mView root view
     */
    inner class ItemViewHolder(private val mView: View) : RecyclerView.ViewHolder(mView),
        View.OnClickListener, ExpandableLayout.OnExpansionUpdateListener {

        private var mItem: Sale? = null

        private val mItemTextView: TextView = mView.findViewById(R.id.sales_textView_item)
        private val mTotalTextView = mView.findViewById<TextView>(R.id.sales_textView_total)
        private val mRateTextView = mView.findViewById<TextView>(R.id.sales_textView_rate)
        private val mSalesDate: TextView = mView.findViewById(R.id.sales_textView_date)
        private val mEdit: ImageButton = mView.findViewById(R.id.sales_button_edit)
        private val mDelete: ImageButton = mView.findViewById(R.id.sales_button_delete)
        private val expandableLayout: ExpandableLayout = mView.findViewById(R.id.sales_details_expansion)
        private val mDivider: View = mView.findViewById(R.id.sales_divider)


        override fun toString(): String {
            return "${super.toString()} '${mItemTextView.text}'"
        }

        /**
         * bind data to widgets
         * @param position position of item
         */
        fun bind(position: Int) {
            // Collapsing first stops a reused holder from showing another row's open state. This
            // does not change selectedItem.
            collapse()
            mItem = mSales[position]
            // The Sale at this position must be non-null, or each mItem!! throws.
            var item = mItem!!.item
            // "Eggs" in any letter case is shown as "Treys". Quantity 3 with item "eggs" reads "3
            // Treys".
            if (item.equals("Eggs", ignoreCase = true)) item = "Treys"
            mItemTextView.text = String.format("%s %s", mItem!!.quantity.toString(), item)
            // The currency symbol is read from preferences on each bind, so a change appears once
            // rows rebind.
            mTotalTextView.text = "${PreferenceUtils.getCurrency()} ${Currency.format(mItem!!.totalAmount)}"
            mRateTextView.text = String.format("Rate: %s %s", PreferenceUtils.getCurrency(), Currency.format(mItem!!.rate))
            val date = mItem!!.date
            mSalesDate.text = DateUtils.parseDateToddMMyyyy(date)
            expandableLayout.setOnExpansionUpdateListener(this)
            mView.setOnClickListener(this)
            mEdit.setOnClickListener(this)
            mDelete.setOnClickListener(this)
            mEdit.visibility = if (UserRoles.canEdit(role)) View.VISIBLE else View.GONE
            mDelete.visibility = if (UserRoles.canDelete(role)) View.VISIBLE else View.GONE

            // Only the last row hides its divider. With 5 sales, that is position 4.
            if (position == mSales.size - 1) {
                mDivider.visibility = View.GONE
            } else {
                mDivider.visibility = View.VISIBLE
            }
        }

        fun expand() {
            mView.isSelected = true
            expandableLayout.expand()
            // The stored position is what the next row tap uses to find and collapse this holder.
            selectedItem = adapterPosition
        }

        fun collapse() {
            mView.isSelected = false
            expandableLayout.collapse()
        }

        /**
         * @param view view clicked
         */
        override fun onClick(view: View) {
            when (view.id) {
                R.id.sales_button_delete -> {
                    // The listener is notified before the row collapses and the selection is
                    // cleared.
                    mListener.onDelete(mItem)
                    collapse()
                    selectedItem = UNSELECTED
                }
                R.id.sales_button_edit -> {
                    selectedItem = UNSELECTED
                    mListener.onEdit(mItem)
                    collapse()
                }
                else -> {
                    // With row 1 open, tapping row 3 collapses 1, expands 3 and stores 3. Tapping
                    // row 1 again collapses it and resets to UNSELECTED. The ?. skips rows that
                    // have no attached holder.
                    val holder = recyclerView.findViewHolderForAdapterPosition(selectedItem) as ItemViewHolder?
                    holder?.collapse()
                    if (adapterPosition == selectedItem) selectedItem = UNSELECTED else expand()
                }
            }

        }

        /**
         * scroll the list to this item while it expands
         * @param expansionFraction
         * @param state
         */
        override fun onExpansionUpdate(expansionFraction: Float, state: Int) {
            try {
                // The isExpanded check limits scrolling to an opening row. Any exception from the
                // scroll is dropped.
                if (expandableLayout.isExpanded) recyclerView.smoothScrollToPosition(adapterPosition)
            } catch (e: Exception) {
            }
        }

    }

    companion object {

        private const val UNSELECTED = -1
    }
}
