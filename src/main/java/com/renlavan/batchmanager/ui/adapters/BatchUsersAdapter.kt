/*
 * Lists the people of a batch. Each row shows a name, a role and a third line, and has a hidden
 * panel of edit and delete buttons. A tap on the row reports the person and opens or closes that
 * row's panel. Rows are not tied to each other, so several may be open at once. The edit button
 * opens a dialog of roles and reports the chosen one, and the delete button reports the person;
 * both close the panel first. Which buttons appear follows the role last passed to
 * applyPermissions.
 */
package com.renlavan.batchmanager.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.models.BatchUser
import com.renlavan.batchmanager.fragments.batch.BatchUserFragment
import com.renlavan.batchmanager.utils.UserRoles

import net.cachapa.expandablelayout.ExpandableLayout

/**
 * [RecyclerView.Adapter] that can display the [BatchUser]s of a batch. A tap opens the row's
 * actions: change the role, or remove the person. Both are reported to the
 * [BatchUserFragment.BatchUserListInteractionListener] and shown only to roles that may edit and
 * delete.
 */
class BatchUsersAdapter(
        private var mValues: List<BatchUser?>,
        private val mListener: BatchUserFragment.BatchUserListInteractionListener?)
    : RecyclerView.Adapter<BatchUsersAdapter.ViewHolder>() {

    /**
     * Rows are bound as "Guest" until applyPermissions supplies the real role.
     */
    private var role = "Guest"

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_feeding, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // By type the list may hold nulls, but a null entry throws here when its row is bound.
        holder.bind(mValues[position]!!)
    }

    override fun getItemCount(): Int = mValues.size

    fun updateData(users: List<BatchUser?>) {
        mValues = users
        notifyDataSetChanged()
    }

    fun applyPermissions(role: String) {
        this.role = role
        notifyDataSetChanged()
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView), View.OnClickListener {
        private val mNameTextView: TextView = mView.findViewById(R.id.death_textView_reason)
        private val mRoleTextView: TextView = mView.findViewById(R.id.death_textView_count)
        private val mExtraTextView: TextView = mView.findViewById(R.id.death_textView_date)
        private val expandableLayout: ExpandableLayout = mView.findViewById(R.id.death_details_expansion)
        private val mEdit: ImageButton = mView.findViewById(R.id.death_button_edit)
        private val mDelete: ImageButton = mView.findViewById(R.id.death_button_delete)
        private lateinit var mItem: BatchUser

        override fun toString(): String {
            return super.toString() + " '" + mNameTextView.text + "'"
        }

        fun bind(user: BatchUser) {
            mItem = user
            // Views are recycled, so a row that was opened for an earlier person starts closed
            // again.
            expandableLayout.collapse()
            mNameTextView.text = user.name
            mRoleTextView.text = user.role
            // The email of a registered user, or "Employee".
            mExtraTextView.text = user.extra

            mView.setOnClickListener(this)
            mEdit.setOnClickListener(this)
            mDelete.setOnClickListener(this)

            // Visibility is set on every bind, so applyPermissions reaches every row through its
            // notifyDataSetChanged.
            mEdit.visibility = if (UserRoles.canEdit(role)) View.VISIBLE else View.GONE
            mDelete.visibility = if (UserRoles.canDelete(role)) View.VISIBLE else View.GONE
        }

        override fun onClick(view: View) {
            when (view.id) {
                R.id.death_button_edit -> {
                    expandableLayout.collapse()
                    showRoles()
                }
                R.id.death_button_delete -> {
                    expandableLayout.collapse()
                    mListener?.onRemove(mItem)
                }
                else -> {
                    mListener?.onItemClick(mItem)
                    if (expandableLayout.isExpanded) expandableLayout.collapse() else expandableLayout.expand()
                }
            }
        }

        /**
         * The dialog checks the person's current role. If that role is not in ROLES, indexOf gives
         * -1 and no entry is checked. Picking any entry, even the current one, reports it through
         * onUpdate and closes the dialog.
         */
        private fun showRoles() {
            val roles = BatchUser.ROLES
            AlertDialog.Builder(mView.context).setTitle(mItem.name)
                    .setSingleChoiceItems(roles, roles.indexOf(mItem.role)) { dialog, which ->
                        mListener?.onUpdate(mItem, roles[which])
                        dialog.dismiss()
                    }.create().show()
        }
    }
}
