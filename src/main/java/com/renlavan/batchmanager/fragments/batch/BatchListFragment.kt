/*
 * Displays the user's batches as the View half of BatchListContract. The presenter is injected
 * through setPresenter and started on every resume, and it drives the display by calling
 * showBatches, showNoBatches, showLoadingBatchError and the loading-indicator method. Grouped
 * batches go into a BatchSectionedAdapter attached to the RecyclerView. Empty and error states
 * reuse one message panel with an image, title and description. The host activity must implement
 * OnBatchListInteractionListener, which supplies progress display, ad display and batch taps. That
 * listener is captured in onAttach, which precedes onCreate, where both adapters are built with
 * it.
 */
package com.renlavan.batchmanager.fragments.batch

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.activities.batch.BatchFormActivity
import com.renlavan.batchmanager.activities.batch.BatchHomeActivity
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.fragments.BaseFragment
import com.renlavan.batchmanager.ui.BatchListContract
import com.renlavan.batchmanager.ui.adapters.BatchListAdapter
import com.renlavan.batchmanager.ui.adapters.BatchSectionedAdapter

class BatchListFragment : BaseFragment(),
    BatchListContract.View {

    private var mPresenter: BatchListContract.Presenter? = null

    private lateinit var adapter: BatchListAdapter

    private var mListener: OnBatchListInteractionListener? = null

    private lateinit var mAdapter: BatchSectionedAdapter

    /**
     * Reports true only while the fragment is added to an activity.
     */
    override fun isActive(): Boolean {
        return isAdded
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = BatchListAdapter(ArrayList(0), mListener)
        // The listener is force-unwrapped here. This relies on onAttach having already stored the
        // host as the listener, which the fragment lifecycle guarantees before onCreate.
        mAdapter = BatchSectionedAdapter(LinkedHashMap(), mListener!!)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_batch_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.batch_list).layoutManager =
            LinearLayoutManager(context)
        // The sectioned adapter is the one attached to the list, so the map overload of
        // showBatches is what changes the visible rows.
        requireView().findViewById<RecyclerView>(R.id.batch_list).adapter = mAdapter
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnBatchListInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() +
                    " must implement OnBatchListInteractionListener")
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only the first. Nothing happens until setPresenter has been
        // called.
        mPresenter?.start()
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * The contract callbacks left empty here have no visible effect in this view.
     */
    override fun showBatchDeletedMessage() {
    }

    override fun showSuccessfullySavedMessage() {
    }

    override fun showFirstLaunch() {
    }

    override fun showLoadingMore(isLoadingMore: Boolean) {
    }

    override fun setLoadingIndicator(active: Boolean) {
        // Progress is drawn by the host activity, not by this fragment.
        mListener!!.showProgress(active)
    }

    override fun showBatches(batches: List<Batch>) {
        // Show the list of batches
        requireView().findViewById<LinearLayout>(R.id.message_view).visibility = View.GONE
        // Hides the empty/error panel before handing the flat list to BatchListAdapter.
        adapter.updateData(batches)
    }

    override fun showBatches(batches: Map<String, List<Batch>>) {
        // Show the list of batches
        mAdapter.updateData(batches)
        // After the sections are replaced, the host is asked to show an ad, so every delivery of
        // grouped batches triggers it.
        mListener!!.showAd()
    }

    override fun showAddBatch() {
        // Navigation uses requireContext, which throws if the fragment is no longer attached.
        BatchFormActivity.start(requireContext(), null)
    }

    override fun showBatchDetailsUi(batchId: String) {
        BatchHomeActivity.start(requireContext(), batchId)
    }

    override fun showLoadingBatchError(message: String) {
        // Stops the host's progress first, then shows the error twice: as a long Snackbar anchored
        // to the list and in the message panel, with the error text as the title and the retry
        // string below it.
        mListener!!.showProgress(false)
        Snackbar.make(requireView().findViewById(R.id.batch_list), message, Snackbar.LENGTH_LONG)
            .show()
        requireView().findViewById<LinearLayout>(R.id.message_view).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.message_image).setImageResource(R.drawable.chicken_house)
        requireView().findViewById<TextView>(R.id.message_title).text = message
        requireView().findViewById<TextView>(R.id.message_description).setText(R.string.retry)
    }

    override fun showNoBatches() {
        mListener!!.showProgress(false)
        // Uses the same panel and image as the error state, but with fixed string resources
        // instead of a passed message.
        requireView().findViewById<LinearLayout>(R.id.message_view).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.message_image).setImageResource(R.drawable.chicken_house)
        requireView().findViewById<TextView>(R.id.message_title).setText(R.string.no_batch)
        requireView().findViewById<TextView>(R.id.message_description).setText(R.string.no_batch_found)
    }

    override fun setPresenter(presenter: BatchListContract.Presenter) {
        // Stored, not started. start() is called from onResume.
        mPresenter = presenter
    }

    override fun showCountBadge(count: Int) {
    }

    /**
     * Implemented by the host activity. onAttach throws a RuntimeException for any other context.
     */
    interface OnBatchListInteractionListener {
        fun onBatchListFragmentInteraction(batch: Batch)
        fun showAd()
        fun showProgress(isLoading: Boolean)
    }

    companion object {
        fun newInstance(): BatchListFragment {
            val fragment = BatchListFragment()
            // An empty Bundle is attached so that arguments is non-null on a fresh instance.
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
