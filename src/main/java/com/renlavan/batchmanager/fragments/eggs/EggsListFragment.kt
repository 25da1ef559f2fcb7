/*
 * Shows the saved egg records in a RecyclerView and forwards row actions to a presenter. Each
 * resume calls presenter.start(), and the presenter updates the view through showEggs, showNoEggs,
 * showTotalEggs, applyPermissions and setLoadingIndicator, most of which are passed on to the host
 * listener. A row delete only asks the presenter; the real deletion runs from the Delete action of
 * the Snackbar that showConfirmDelete shows. The presenter must be set through setPresenter and
 * the host must implement the list listener (checked in onAttach) before the fragment resumes.
 */
package com.renlavan.batchmanager.fragments.eggs

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.models.Eggs
import com.renlavan.batchmanager.fragments.BaseFragment
import com.renlavan.batchmanager.ui.EggsListContract
import com.renlavan.batchmanager.ui.adapters.EggsRecyclerViewAdapter
import com.renlavan.batchmanager.utils.DateUtils

class EggsListFragment : BaseFragment(), EggsListContract.View, EggsListContract.View.EggsItemInteractionListener {

    private var adapter: EggsRecyclerViewAdapter? = null
    private var mPresenter: EggsListContract.Presenter? = null
    private var mListener: EggsListContract.View.ListInteractionListener? = null

    override val isActive: Boolean
        get() = isAdded

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_eggs_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRecyclerView()
    }

    private fun initRecyclerView() {
        // Set the adapter
        adapter = EggsRecyclerViewAdapter(ArrayList(0), requireView().findViewById(R.id.eggs_list), this)
        requireView().findViewById<RecyclerView>(R.id.eggs_list).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.eggs_list).adapter = adapter
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is EggsListContract.View.ListInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement EggsListInteractionListener")
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the list is reloaded each time the fragment returns to the
        // foreground; a missing presenter throws here.
        mPresenter!!.start()
    }

    override fun showEggs(eggs: List<Eggs>) {
        adapter!!.updateData(eggs)
        // Any call here reports a non-empty list to the host; the empty state is shown only
        // through showNoEggs.
        mListener!!.showEmpty(false)
    }

    override fun showNoEggs() {
        mListener!!.showEmpty(true)
    }

    override fun showConfirmDelete(eggs: Eggs, mills: Int) {
        // mills is used as the Snackbar duration; the record is deleted only if the user taps
        // Delete before the Snackbar is dismissed.
        val snackbar = Snackbar.make(requireView().findViewById(R.id.eggs_list),
                "Delete eggs for " + DateUtils.parseDateToddMMyyyy(eggs.date), mills)
        snackbar.setAction("Delete") { mPresenter!!.delete(eggs) }
        snackbar.show()
    }

    override fun showEdit(id: String) {
        mListener!!.showForm(id)
    }

    override fun onDelete(eggs: Eggs, position: Int) {
        // Passes the record to the presenter without removing the row; removal depends on the
        // confirmation path above.
        mPresenter!!.deleteEggs(eggs)
    }

    override fun onEdit(eggs: Eggs) {
        mPresenter!!.edit(eggs)
    }

    override fun showTotalEggs(total: String) {
        mListener!!.showTotal(total)
    }

    override fun applyPermissions(role: String) {
        // The same role is applied to the adapter's rows and to the host screen.
        adapter!!.applyPermissions(role)
        mListener!!.applyPermissions(role)
    }

    override fun setPresenter(presenter: EggsListContract.Presenter) {
        mPresenter = presenter
    }

    override fun setLoadingIndicator(active: Boolean) {
        mListener!!.showProgress(active)
    }

    override fun showSuccessfullySavedMessage() {
    }

    companion object {

        fun newInstance(): EggsListFragment {
            return EggsListFragment()
        }
    }
}
