/*
 * Shows expenses in sections, one for each key of mCategories, in that order. Each section has a
 * header with the formatted date and the section's total in the saved currency, followed by one
 * expandable row per expense. Sections, their order and their sizes all come from mCategories
 * together with the map, so updateData replaces both at once. Only one row is open at a time.
 * selectedItem holds that row's flat adapter position, which counts headers as well as items, and
 * a row tap closes that row before opening the tapped one. Edit and delete report the expense to
 * the listener and clear the selection.
 */
package com.renlavan.batchmanager.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.models.Expense
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.ui.ExpensesListContract
import com.renlavan.batchmanager.utils.Currency
import com.renlavan.batchmanager.utils.DateUtils
import com.renlavan.batchmanager.utils.UserRoles

import net.cachapa.expandablelayout.ExpandableLayout

import org.zakariya.stickyheaders.SectioningAdapter

/**
 * Groups expenses into sticky sections, one per date. mCategories gives the section order, and
 * each entry must be a key of mExpenses.
 */
class ExpensesStickyHeaderAdapter(
    private var mExpenses: Map<String, List<Expense>>,
    private var mCategories: List<String>,
    private val mListener: ExpensesListContract.View.ExpenseItemInteraction,
    private val recyclerView: RecyclerView
) : SectioningAdapter() {
    /**
     * Adapter position of the one expanded item, or UNSELECTED.
     */
    private var selectedItem = UNSELECTED

    /**
     * Rows are bound as "Guest" until applyPermissions supplies the real role, which decides
     * whether the edit and delete buttons show.
     */
    private var role = "Guest"

    inner class ItemViewHolder(private val mView: View) : SectioningAdapter.ItemViewHolder(mView),
        View.OnClickListener, ExpandableLayout.OnExpansionUpdateListener {
        private val mDescription: TextView = mView.findViewById(R.id.expense_textView_description)
        private val mAmount: TextView = mView.findViewById(R.id.expense_textView_amount)
        private val mDateTextView: TextView = mView.findViewById(R.id.expense_textView_date)
        private val mCategory: TextView = mView.findViewById(R.id.expense_textView_category)
        private val mEdit: ImageButton = mView.findViewById(R.id.expense_button_edit)
        private val mDelete: ImageButton = mView.findViewById(R.id.expense_button_delete)
        private val expandableLayout: ExpandableLayout = mView.findViewById(R.id.expense_details_expansion)
        private val mDivider: View = mView.findViewById(R.id.expenses_list_divider)
        /**
         * Nullable because it is set only in bind; the listener receives it as it is.
         */
        private var mItem: Expense? = null

        override fun toString(): String = "${super.toString()} '${mAmount.text}'"

        fun bind(section: String, position: Int) {
            // Views are recycled, so a row opened for an earlier expense starts closed.
            collapse()

            // A section key missing from the map throws IllegalStateException here, as it also
            // does when counting items and totalling a section.
            val expenses = mExpenses[section] ?: throw IllegalStateException("")
            // position is the index within the section, not the flat adapter position.
            mItem = expenses[position]

            mDescription.text = mItem!!.description
            mAmount.text = "${PreferenceUtils.getCurrency()} ${Currency.format(mItem!!.amount)}"
            mCategory.text = "Category: %s".format(mItem!!.category)
            mDateTextView.text = DateUtils.parseDateToddMMyyyy(mItem!!.date)

            expandableLayout.setOnExpansionUpdateListener(this)
            mView.setOnClickListener(this)
            mEdit.setOnClickListener(this)
            mDelete.setOnClickListener(this)

            mEdit.visibility = if (UserRoles.canEdit(role)) View.VISIBLE else View.GONE
            mDelete.visibility = if (UserRoles.canDelete(role)) View.VISIBLE else View.GONE

            // no divider after the last item of a section
            mDivider.visibility = if (position == expenses.size - 1) View.GONE else View.VISIBLE
        }

        fun expand() {
            mView.isSelected = true
            expandableLayout.expand()
            // adapterPosition counts headers too. For example, with a first section of two items,
            // the positions run header 0, items 1 and 2, header 3, so the second section's first
            // expense sits at 4.
            selectedItem = this.adapterPosition
        }

        fun collapse() {
            mView.isSelected = false
            expandableLayout.collapse()
        }

        override fun onClick(view: View) {
            when (view.id) {
                R.id.expense_button_edit -> {
                    selectedItem = UNSELECTED
                    mListener.onEdit(mItem)
                    collapse()
                }

                R.id.expense_button_delete -> {
                    mListener.onDelete(mItem)
                    collapse()
                    selectedItem = UNSELECTED
                }

                else -> {
                    // A header can sit at the selected position after new data, so the cast is
                    // a safe one.
                    val holder = recyclerView
                        .findViewHolderForAdapterPosition(selectedItem) as? ItemViewHolder
                    holder?.collapse()
                    // A tap on the open row finds that row itself above and closes it there; this
                    // branch only clears the selection.
                    if (this.adapterPosition == selectedItem) {
                        selectedItem = UNSELECTED
                    } else {
                        expand()
                    }
                }
            }
        }

        override fun onExpansionUpdate(expansionFraction: Float, state: Int) {
            // Called on each step of the animation. Any exception from reading the position or
            // from scrolling is swallowed.
            try {
                // Only an expanding item is followed; one collapsing beside it leaves the list alone.
                if (expandableLayout.isExpanded) recyclerView.smoothScrollToPosition(this.adapterPosition)
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Supplies the placeholder the sectioning adapter lays out in a header's place: a plain empty
     * view, full width, with its height wrapping its content.
     */
    override fun onCreateGhostHeaderViewHolder(parent: ViewGroup): GhostHeaderViewHolder {
        val view = View(parent.context)
        view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        return GhostHeaderViewHolder(view)
    }

    override fun getNumberOfSections(): Int = mCategories.size

    /**
     * Every section gets a header, so each date shows its title and total even when it holds a
     * single expense.
     */
    override fun doesSectionHaveHeader(sectionIndex: Int): Boolean = true

    override fun getNumberOfItemsInSection(sectionIndex: Int): Int {
        // Example: two keys holding 3 and 1 expenses give sections of 3 and 1 items.
        return (mExpenses[mCategories[sectionIndex]] ?: throw IllegalStateException("")).size
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup, headerType: Int): SectioningAdapter.HeaderViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.section_header_item, parent, false)
        return HeaderViewHolder(view)
    }

    override fun onCreateItemViewHolder(parent: ViewGroup, itemType: Int): SectioningAdapter.ItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_expense_item, parent, false)
        return ItemViewHolder(view)
    }

    override fun onBindHeaderViewHolder(viewHolder: SectioningAdapter.HeaderViewHolder?, sectionIndex: Int, headerType: Int) {
        val holder = viewHolder as HeaderViewHolder
        holder.titleTextView.text = DateUtils.parseDateToddMMyyyy(mCategories[sectionIndex])
        holder.totalTextView.text = String.format("%s %s",
            PreferenceUtils.getCurrency(),
            getSectionTotal(mCategories[sectionIndex]))
    }

    /**
     * Adds up the Float amounts of one section, e.g. 120.5 and 30 give 150.5, then formats the sum
     * with Currency.format. An empty section gives a total of 0.
     */
    private fun getSectionTotal(section: String): String {
        var total = 0f
        for (item in mExpenses[section] ?: throw IllegalStateException("")) {
            total += item.amount
        }
        return Currency.format(total)
    }

    override fun onBindItemViewHolder(viewHolder: SectioningAdapter.ItemViewHolder?, sectionIndex: Int, itemIndex: Int, itemType: Int) {
        val holder = viewHolder as ItemViewHolder
        holder.bind(mCategories[sectionIndex], itemIndex)
    }

    fun updateData(expenses: Map<String, List<Expense>>, categories: List<String>) {
        // Old positions no longer match the new data, so the saved selection is dropped.
        selectedItem = UNSELECTED
        mExpenses = expenses
        mCategories = categories
        // Makes the library recount sections and items from the new map and key list.
        notifyAllSectionsDataSetChanged()
    }

    fun applyPermissions(role: String) {
        this.role = role
        // notifyDataSetChanged rebinds every header and item, so the button visibility set in bind
        // follows the new role.
        notifyDataSetChanged()
    }

    private inner class HeaderViewHolder(itemView: View) : SectioningAdapter.HeaderViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.expenses_header_title)
        val totalTextView: TextView = itemView.findViewById(R.id.expenses_header_total)
    }

    companion object {
        private const val UNSELECTED = -1
    }
}
