/*
 * Shows a batch's users in a RecyclerView and passes user actions to a presenter set through
 * setPresenter, which calls back through the view methods to fill the list, report progress,
 * errors and permissions, or open the batch list. The host activity must implement
 * BatchUserListInteractionListener, which onAttach enforces, and it receives progress and
 * has-users signals. Adding a user runs from the source chooser to either the email dialog or the
 * presenter's employee choice, then to the role dialog, which calls the presenter's addUser.
 */
package com.renlavan.batchmanager.fragments.batch

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.activities.batch.BatchListActivity
import com.renlavan.batchmanager.data.models.BatchUser
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.fragments.BaseFragment
import com.renlavan.batchmanager.ui.AddUserContract
import com.renlavan.batchmanager.ui.adapters.BatchUsersAdapter

class BatchUserFragment : BaseFragment(), AddUserContract.View {

    private var mListener: BatchUserListInteractionListener? = null
    private var mPresenter: AddUserContract.Presenter? = null
    private var adapter: BatchUsersAdapter? = null

    /**
     * Reports isAdded, so the presenter can tell whether the fragment is attached before it
     * touches the view.
     */
    override val isActive: Boolean
        get() = isAdded

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onAttach runs before onCreate, so mListener already holds the host here; the adapter
        // starts empty, is filled by showBatchUsers and outlives view recreation.
        adapter = BatchUsersAdapter(ArrayList(), mListener)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_user, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = requireView().findViewById<RecyclerView>(R.id.batch_user_list)
        list.adapter = adapter

        requireView().findViewById<Button>(R.id.leave_batch_button).setOnClickListener { leaveBatch() }
    }

    /**
     * Only the positive button calls presenter.leave, with the user id stored in PreferenceUtils;
     * cancel just closes the dialog.
     */
    private fun leaveBatch() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(getString(R.string.leave_batch_title))
                .setMessage(getString(R.string.leave_batch_message))
                .setPositiveButton(getString(R.string.leave_confirm)) { di, _ ->
                    mPresenter!!.leave(PreferenceUtils.getUserId())
                    di.dismiss()
                }.setNegativeButton(getString(R.string.cancel)) { di, _ -> di.dismiss() }.create().show()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the presenter restarts each time the screen returns;
        // setPresenter must have been called by now or the !! throws.
        mPresenter!!.start()
    }

    /**
     * Swaps in the new list, shows it over the message view and sets the count from users.size,
     * which includes null entries; three users format the people string with 3.
     */
    override fun showBatchUsers(users: List<BatchUser?>) {
        adapter!!.updateData(users)
        requireView().findViewById<RecyclerView>(R.id.batch_user_list).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.message_view).visibility = View.GONE

        val userCount = requireView().findViewById<TextView>(R.id.user_count_text)
        userCount.text = String.format(getString(R.string.people), users.size)
        mListener!!.showHasUsers(true)
    }

    override fun showEmailDialog() {
        showInput()
    }

    /**
     * Preselects the current role, and a tap sends the chosen role to addUser while user, type and
     * extra pass through unchanged.
     */
    override fun showRoleDialog(user: String, role: String, type: String, extra: String) {
        val roles = BatchUser.ROLES
        AlertDialog.Builder(requireContext()).setSingleChoiceItems(roles, indexOf(role, roles))
        { dialog, which ->
            mPresenter!!.addUser(user, roles[which], type, extra)
            dialog.dismiss()
        }.create().show()
    }


    /**
     * Falls back to 0 when the role is not in the array, so the first role is preselected instead
     * of none.
     */
    private fun indexOf(role: String, roles: Array<String>): Int {
        for (i in roles.indices) if (roles[i] == role) return i
        return 0
    }

    override fun showSourceChooser() {
        // The positions here must match the when branches below: 0 goes to addByEmail, 1 to
        // chooseFromEmployees.
        val sources = arrayOf<CharSequence>("Add with email", "Choose From Employees")
        AlertDialog.Builder(requireContext()).setTitle("Choose source")
                .setItems(sources) { dialog, which ->
                    when (which) {
                        0 -> mPresenter!!.addByEmail()
                        1 -> mPresenter!!.chooseFromEmployees()
                    }
                    dialog.dismiss()
                }.create().show()
    }

    override fun showProgress(isLoading: Boolean) {
        mListener!!.showProgress(isLoading)
    }

    override fun showError(message: String) {
        // The Snackbar is anchored on the user list view.
        Snackbar.make(requireView().findViewById(R.id.batch_user_list), message, Snackbar.LENGTH_LONG).show()
    }

    override fun showSuccessMessage(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Only notifies the host; the list and message view keep their current visibility.
     */
    override fun showNoUsers() {
        mListener!!.showHasUsers(false)
    }

    override fun applyPermissions(role: String) {
        adapter!!.applyPermissions(role)
    }

    override fun showBatches() {
        BatchListActivity.start(requireContext())
    }

    override fun hideLeaveButton() {
        val button = requireView().findViewById<Button>(R.id.leave_batch_button)
        button.visibility = View.GONE
    }

    override fun setPresenter(presenter: AddUserContract.Presenter) {
        mPresenter = presenter
    }

    /**
     * Implemented by the host activity and also handed to the adapter in onCreate.
     */
    interface BatchUserListInteractionListener {
        fun onItemClick(user: BatchUser)
        fun onRemove(user: BatchUser)
        fun onUpdate(user: BatchUser, role: String)
        fun showProgress(isShow: Boolean)
        fun showHasUsers(hasUsers: Boolean)
    }

    /**
     * Asks for an email; a non-blank entry goes to the role dialog with "Guest" preselected, type
     * "pbm_user" and an empty extra.
     */
    private fun showInput() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("Enter a registered user email")
        val container = layoutInflater.inflate(R.layout.dialog_input_view, null)
        val input = container.findViewById<EditText>(R.id.dialog_input)
        input.inputType = InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
        builder.setView(container)
        builder.setPositiveButton("Add") { di, _ ->
            val email = input.text.toString().trim { it <= ' ' }
            if (!TextUtils.isEmpty(email)) {
                showRoleDialog(email, "Guest", "pbm_user", "")
                di.cancel()
            } else if (TextUtils.isEmpty(email)) {
                input.error = "Field must not be empty!"
            } else {
                di.cancel()
            }
        }
        builder.setNegativeButton("Cancel") { di, _ -> di.cancel() }
        builder.show()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the listener fails here with a RuntimeException instead
        // of failing later on a null listener.
        mListener = if (context is BatchUserListInteractionListener) {
            context
        } else {
            throw RuntimeException("$context should implement BatchUserListInteractionListener")
        }
    }

}
