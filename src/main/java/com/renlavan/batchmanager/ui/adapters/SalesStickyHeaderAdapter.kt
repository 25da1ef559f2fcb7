/*
 * Shows sales grouped into sections, each with a sticky header giving a formatted date and the
 * section's total; rows expand to reveal details and edit or delete buttons. mCategories sets the
 * order of sections, and mSales maps each category string to its sales, so every category must
 * have a key in mSales or counting and binding throw IllegalStateException. selectedItem holds the
 * adapter position of the expanded row, and a row click collapses that row before expanding
 * another. The role string decides which buttons show, and both updateData and applyPermissions
 * rebind every row.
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

import org.zakariya.stickyheaders.SectioningAdapter

/**
 * mCategories may be null at construction, but getNumberOfSections and every bind dereference it
 * with !!, so it must be non-null before the list is laid out.
 */
class SalesStickyHeaderAdapter(
    mSales: Map<String, List<Sale>>,
    private var mCategories: List<String>?,
    private val mListener: SalesListContract.View.SalesItemInteractionListener,
    private val recyclerView: RecyclerView,
) : SectioningAdapter() {
    private var mSales: Map<String, List<Sale>> = mSales
    /**
     * Either an adapter position or UNSELECTED; edit, delete, a repeat click and updateData all
     * reset it.
     */
    private var selectedItem = UNSELECTED

    /**
     * Until applyPermissions is called, rows are bound with this role.
     */
    private var role = "Admin"


    inner class ItemViewHolder(private val mView: View) : SectioningAdapter.ItemViewHolder(
        mView
    ),
        View.OnClickListener, ExpandableLayout.OnExpansionUpdateListener {
        private val mItemTextView: TextView = mView.findViewById(R.id.sales_textView_item)
        private val mTotalTextView: TextView = mView.findViewById(R.id.sales_textView_total)
        private val mRateTextView: TextView = mView.findViewById(R.id.sales_textView_rate)
        private val mEdit: ImageButton = mView.findViewById(R.id.sales_button_edit)
        private val mDelete: ImageButton = mView.findViewById(R.id.sales_button_delete)
        private val expandableLayout: ExpandableLayout = mView.findViewById(R.id.sales_details_expansion)
        private val mDivider: View = mView.findViewById(R.id.sales_divider)
        private var mItem: Sale? = null

        override fun toString(): String = "${super.toString()} '${mItemTextView.text}'"

        fun bind(section: String, position: Int) {
            // Holders are recycled, so a view still expanded from an earlier row is collapsed
            // before it shows this one.
            collapse()

            // position is the index within the section's list, not the adapter position.
            mItem = (mSales[section] ?: throw IllegalStateException(""))[position]

            var item = mItem!!.item
            if (item.equals("Eggs", true)) item = "Treys"
            mItemTextView.text = "${mItem!!.quantity} $item"
            // The row total is quantity times rate, e.g. 4 at 2.5 gives 10.0, while the header
            // sums totalAmount instead.
            mTotalTextView.text = Currency.format(mItem!!.quantity * mItem!!.rate)
            mRateTextView.text = "Rate: ${PreferenceUtils.currency} ${Currency.format(mItem!!.rate)}"


            expandableLayout.setOnExpansionUpdateListener(this)
            mView.setOnClickListener(this)
            mEdit.setOnClickListener(this)
            mDelete.setOnClickListener(this)

            // hide certain elements for non admin users
            mEdit.visibility = if (UserRoles.canEdit(role)) View.VISIBLE else View.GONE
            mDelete.visibility = if (UserRoles.canDelete(role)) View.VISIBLE else View.GONE

            // no divider after the last item of a section
            val sales = mSales[section] ?: throw IllegalStateException("")
            // In a section of 3 sales, position 2 hides the divider and positions 0 and 1 show it.
            if (position == sales.size - 1) mDivider.visibility =
                View.GONE else mDivider.visibility = View.VISIBLE
        }

        /**
         * Recording the adapter position lets a later click on another row find this holder and
         * collapse it; collapse does not clear selectedItem, so callers do.
         */
        fun expand() {
            mView.isSelected = true
            expandableLayout.expand()
            // save selection
            selectedItem = this.adapterPosition
        }

        fun collapse() {
            mView.isSelected = false
            expandableLayout.collapse()
        }

        /**
         * Edit and delete notify the listener, collapse the row and clear the selection. Any other
         * click toggles the row: the selected holder is collapsed first, so clicking the selected
         * row only clears selectedItem, and clicking a different row expands this one instead.
         */
        override fun onClick(view: View) {
            when (view.id) {
                R.id.sales_button_edit -> {
                    selectedItem = UNSELECTED
                    mListener.onEdit(mItem)
                    collapse()
                }

                R.id.sales_button_delete -> {
                    mListener.onDelete(mItem)
                    collapse()
                    selectedItem = UNSELECTED
                }

                else -> {
                    // When nothing is selected (-1) or the selected row is off screen, no holder
                    // is found and nothing collapses here; that row collapses when bind runs for
                    // it again.
                    val holder = recyclerView
                        .findViewHolderForAdapterPosition(selectedItem) as ItemViewHolder?
                    holder?.collapse()
                    if (this.adapterPosition == selectedItem) {
                        selectedItem = UNSELECTED
                    } else {
                        expand()
                    }

                }
            }
        }

        override fun onExpansionUpdate(expansionFraction: Float, state: Int) {
            // scroll to this item while it expands
            try {
                // This runs on every step of the animation, so the list keeps following the item
                // as it grows; an item collapsing beside it leaves the list alone.
                if (expandableLayout.isExpanded) recyclerView.smoothScrollToPosition(this.adapterPosition)
            } catch (ignored: Exception) {

            }
        }

    }

    /**
     * The ghost header is a bare view, full width and content height, that gets no data bound.
     */
    override fun onCreateGhostHeaderViewHolder(parent: ViewGroup): GhostHeaderViewHolder {
        val view = View(parent.context)
        view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        return GhostHeaderViewHolder(view)
    }



    override fun getNumberOfSections(): Int {
        return mCategories!!.size
    }

    /**
     * Every section gets a header, so each date group always has a sticky title and total.
     */
    override fun doesSectionHaveHeader(sectionIndex: Int): Boolean {
        return true
    }

    override fun getNumberOfItemsInSection(sectionIndex: Int): Int {
        // A category mapped to an empty list gives a section with a header and no rows.
        return (mSales[mCategories!![sectionIndex]]
            ?: throw IllegalStateException("")).size
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup, headerType: Int): SectioningAdapter.HeaderViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.section_header_item, parent, false)
        return HeaderViewHolder(view)
    }

    override fun onCreateItemViewHolder(parent: ViewGroup, itemType: Int): SectioningAdapter.ItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_sales, parent, false)
        return ItemViewHolder(view)
    }

    /**
     * The category string is passed to DateUtils as the date for the title, and the right side
     * shows the currency symbol followed by the section total.
     */
    override fun onBindHeaderViewHolder(viewHolder: SectioningAdapter.HeaderViewHolder?, sectionIndex: Int, headerType: Int) {
        val holder = viewHolder as HeaderViewHolder?
        holder!!.titleTextView.text = DateUtils.parseDateToddMMyyyy(mCategories!![sectionIndex])
        holder.totalTextView.text = String.format("%s %s",
            PreferenceUtils.currency,
            getSectionTotal(mCategories!![sectionIndex]))
    }

    /**
     * Adds each sale's totalAmount as a float, e.g. 10.5 and 4.5 give 15.0, then formats it. The
     * elvis throws only when the section key is missing from mSales.
     */
    private fun getSectionTotal(section: String): String {
        var total = 0f
        mSales[section]?.let { sales ->
            for (item in sales) {
                total += item.totalAmount
            }
        } ?: throw IllegalStateException("")
        return Currency.format(total)
    }

    /**
     * Resolves the section index to its category key and binds the sale at itemIndex within that
     * section.
     */
    override fun onBindItemViewHolder(viewHolder: SectioningAdapter.ItemViewHolder?, sectionIndex: Int, itemIndex: Int, itemType: Int) {
        val holder = viewHolder as ItemViewHolder?
        holder!!.bind(mCategories!![sectionIndex], itemIndex)
    }

    /**
     * The selection is cleared first because the old adapter position would point at a different
     * row in the new data.
     */
    fun updateData(sales: Map<String, List<Sale>>, categories: List<String>) {
        selectedItem = UNSELECTED
        mSales = sales
        mCategories = categories
        notifyAllSectionsDataSetChanged()
    }

    /*
        =============
        Authorization
        =============
     */
    fun applyPermissions(role: String) {
        // bind reads role, so rebinding every row is what shows or hides the edit and delete
        // buttons.
        this.role = role
        notifyDataSetChanged()
    }

    private inner class HeaderViewHolder(itemView: View) : SectioningAdapter.HeaderViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.expenses_header_title)
        val totalTextView: TextView = itemView.findViewById(R.id.expenses_header_total)
    }

    companion object {
        /**
         * Matches RecyclerView's NO_POSITION value of -1, which adapterPosition can also return.
         */
        private const val UNSELECTED = -1
    }
}
