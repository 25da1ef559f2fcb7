/*
 * Shows expenses as expandable RecyclerView rows with description, amount in the stored currency,
 * category and date, and passes edit and delete taps to a listener. The adapter keeps the list,
 * the role and the position of the single open row, which each inner holder reads on bind and on
 * click. A row tap collapses the open row and expands the tapped one, or clears the selection if
 * it was already open. updateData and applyPermissions redraw all rows.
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

class ExpensesRecyclerAdapter(private var mExpenses: List<Expense>, private val mListener: ExpensesListContract.View.ExpenseItemInteraction, private val recyclerView: RecyclerView)
    : RecyclerView.Adapter<ExpensesRecyclerAdapter.ItemViewHolder>() {

    /**
     * Position of the one expanded row, or UNSELECTED; shared by all holders.
     */
    private var selectedItem = UNSELECTED
    /**
     * Checked on each bind to show edit and delete; stays "Admin" until applyPermissions sets
     * another role.
     */
    private var role = "Admin"

    /**
     * Swaps the list and redraws every row; selectedItem is left unchanged.
     */
    fun updateData(expenses: List<Expense>) {
        mExpenses = expenses
        notifyDataSetChanged()
    }

    fun applyPermissions(role: String) {
        this@ExpensesRecyclerAdapter.role = role
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_expense_item, parent, false)
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.bind(position)

    }

    override fun getItemCount(): Int = mExpenses.size


    inner class ItemViewHolder(private val mView: View) : RecyclerView.ViewHolder(mView), View.OnClickListener, ExpandableLayout.OnExpansionUpdateListener {

        private val mDescription: TextView = mView.findViewById(R.id.expense_textView_description)
        private val mAmount: TextView = mView.findViewById(R.id.expense_textView_amount)
        private val mDateTextView: TextView = mView.findViewById(R.id.expense_textView_date)
        private val mCategory: TextView = mView.findViewById(R.id.expense_textView_category)
        private val mEdit: ImageButton = mView.findViewById(R.id.expense_button_edit)
        private val mDelete: ImageButton = mView.findViewById(R.id.expense_button_delete)
        private val expandableLayout: ExpandableLayout = mView.findViewById(R.id.expense_details_expansion)
        private val divider: View = mView.findViewById(R.id.expenses_list_divider)

        /**
         * Null until the first bind; it is passed to the listener as it stands.
         */
        private var mItem: Expense? = null

        override fun toString(): String {
            return super.toString() + " '" + mAmount.text + "'"
        }

        fun bind(position: Int) {
            // Collapses first so a recycled holder never shows a former row expanded.
            collapse()
            val expense = mExpenses[position]
            mItem = expense

            mDescription.text = expense.description
            // The currency from preferences, a space, then the amount as formatted by
            // Currency.format.
            mAmount.text = "${PreferenceUtils.currency} ${Currency.format(expense.amount)}"
            mCategory.text = "Category: %s".format(expense.category)
            mDateTextView.text = DateUtils.parseDateToddMMyyyy(expense.date)

            mView.setOnClickListener(this)
            mEdit.setOnClickListener(this)
            mDelete.setOnClickListener(this)
            mDelete.visibility = if (UserRoles.canDelete(role)) View.VISIBLE else View.GONE
            mEdit.visibility = if (UserRoles.canEdit(role)) View.VISIBLE else View.GONE

            // The last item has no divider below it
            if (position == mExpenses.size - 1)
                divider.visibility = View.GONE
            else
                divider.visibility = View.VISIBLE
        }

        fun expand() {
            mView.isSelected = true
            expandableLayout.expand()
            selectedItem = adapterPosition
        }

        /**
         * Only clears the highlight and folds the details; resetting selectedItem is left to the
         * caller.
         */
        internal fun collapse() {
            mView.isSelected = false
            expandableLayout.collapse()
        }

        /**
         * Delete and edit both clear the selection and collapse; delete passes only the item, with
         * no position.
         */
        override fun onClick(view: View) {
            when (view.id) {
                R.id.expense_button_delete -> {
                    mListener.onDelete(mItem)
                    selectedItem = UNSELECTED
                    collapse()
                }

                R.id.expense_button_edit -> {
                    selectedItem = UNSELECTED
                    mListener.onEdit(mItem)
                    collapse()
                }

                else -> {
                    try {
                        // The cast is checked at runtime; a ClassCastException is printed and the
                        // rest of the tap is skipped, so neither the expand nor the selection
                        // change below runs.
                        val holder = recyclerView.findViewHolderForAdapterPosition(selectedItem) as ItemViewHolder?
                        holder?.collapse()

                        // The same row tapped twice ends with no selection; another row expands
                        // and becomes selectedItem.
                        if (adapterPosition == selectedItem) selectedItem = UNSELECTED else expand()
                    } catch (e: ClassCastException) {
                        e.printStackTrace()
                    }
                }
            }
        }

        override fun onExpansionUpdate(expansionFraction: Float, state: Int) {
            try {
                // Scrolls to this row's own position on each animation step while it is
                // expanding, not collapsing. Exceptions are ignored.
                if (expandableLayout.isExpanded) recyclerView.smoothScrollToPosition(adapterPosition)
            } catch (e: Exception) {}
        }

    }

    companion object {
        /**
         * Marker for no open row, outside the range of adapter positions.
         */
        private const val UNSELECTED: Int = -1
    }
}
