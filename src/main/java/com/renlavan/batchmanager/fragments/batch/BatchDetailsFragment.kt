/*
 * Displays one batch's fields as the view side of BatchDetailsContract. The presenter is injected
 * through setPresenter and started on each resume, and it pushes values back through the show
 * methods, each of which writes its TextView. The host activity must implement
 * OnBatchDetailsFragmentInteractionListener. onAttach enforces that, onDetach clears it, and in
 * between the fragment forwards the loaded batch and the user's role to it. The edit and add-user
 * actions open their activities directly with the batch id.
 */
package com.renlavan.batchmanager.fragments.batch

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.activities.batch.AddUserActivity
import com.renlavan.batchmanager.activities.batch.BatchFormActivity
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.fragments.BaseFragment
import com.renlavan.batchmanager.ui.BatchDetailsContract

/**
 * Fragment showing the details of the [Batch]
 */
class BatchDetailsFragment : BaseFragment(), BatchDetailsContract.View {

    /**
     * Set only by setPresenter, which must happen before the first onResume or start() throws.
     */
    private var mPresenter: BatchDetailsContract.Presenter? = null

    /**
     * Non-null only between onAttach and onDetach.
     */
    private var mListener: OnBatchDetailsFragmentInteractionListener? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_batch_details, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails at attach time, so the later !! calls on the listener do not fail at some
        // arbitrary point.
        if (context is OnBatchDetailsFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(
                "$context must implement OnBatchDetailsFragmentInteractionListener"
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Starting on every resume reloads the details whenever the screen comes back, for example
        // after returning from the edit form.
        mPresenter!!.start()
    }

    override fun onDetach() {
        super.onDetach()
        // Dropped so the fragment does not keep a reference to an activity it has left.
        mListener = null
    }

    override fun showDetails(batch: Batch) {
        // Throws if the presenter delivers the batch after the fragment has detached.
        mListener!!.onBatchDetailsInteraction(batch)
    }

    override fun showAge(age: String) {
    }

    /**
     * The name goes to two views, the heading and the name field.
     */
    override fun showName(name: String) {
        val textTitle: TextView = requireView().findViewById(R.id.batch_name_textView)
        textTitle.text = name
        val nameView: TextView = requireView().findViewById(R.id.batch_name)
        nameView.text = name
    }

    override fun showDate(date: String) {
        // requireView throws when no view exists, so this and the other show methods work only
        // between onCreateView and onDestroyView.
        val date_textView: TextView = requireView().findViewById(R.id.batch_date_textView)
        date_textView.text = date
    }

    override fun showQuantity(quantity: String) {
        val quantity_textView: TextView = requireView().findViewById(R.id.batch_quantity_textView)
        quantity_textView.text = quantity
    }

    override fun showSupplier(supplier: String) {
        val supplier_textView: TextView = requireView().findViewById(R.id.batch_supplier_textView)
        supplier_textView.text = supplier
    }

    override fun showRate(rate: String) {
        val rate_textView: TextView = requireView().findViewById(R.id.batch_rate_textView)
        rate_textView.text = rate
    }

    override fun showBreed(breed: String) {
        val breed_textView: TextView = requireView().findViewById(R.id.batch_breed_textView)
        breed_textView.text = breed
    }

    override fun showEditBatch(batchId: String) {
        // Opens the form with this batch's id, so it edits the existing batch.
        BatchFormActivity.start(requireContext(), batchId)
    }

    override fun applyPermissions(role: String) {
        // The role string is handed to the activity as it is; what the role allows is decided
        // there.
        mListener!!.onApplyPermissions(role)
    }

    override fun showAddUser(batchId: String, name: String) {
        // The batch name travels with the id to the add-user screen.
        AddUserActivity.start(requireContext(), batchId, name)
    }


    /**
     * This interface notifies the Activity that the Fragment has to apply permissions
     */
    interface OnBatchDetailsFragmentInteractionListener {
        /**
         * Fragment has to apply role to Activity
         */
        fun onApplyPermissions(role: String?)

        /**
         * Fragment calls this Interface when details are loaded
         */
        fun onBatchDetailsInteraction(batch: Batch?)
    }

    override fun setPresenter(presenter: BatchDetailsContract.Presenter) {
        mPresenter = presenter
    }

    override fun isActive(): Boolean {
        // Reports attachment to an activity, which can be true while the view does not exist yet.
        return isAdded
    }

    override fun showLoadingBatch(isLoading: Boolean) {


    }

    override fun showErrorLoading(message: String) {

    }

    override fun showNotFound() {

    }

    companion object {
        /**
         * Returns a new instance of the fragment
         */
        fun newInstance(): BatchDetailsFragment {
            // Takes no arguments; the batch to show reaches the fragment through its presenter.
            return BatchDetailsFragment()
        }
    }
}
