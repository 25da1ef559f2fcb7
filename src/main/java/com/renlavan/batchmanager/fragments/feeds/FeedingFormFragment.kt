/*
 * Hosts a collapsible form for entering or editing a feeding record for a batch, backed by a
 * FeedsViewModel that is shared across the activity. LiveData from the view model drives the form:
 * feed fills the fields and keeps the record, batchId supplies the owner, and isFormOpen and
 * feedsId expand or collapse the panel. On save, isFormValid reads the fields and builds or copies
 * a Feeds object into the feeds field. save then hands that object to the view model, and
 * clearInputs resets the fields along with the view model's date and feeds id.
 */
package com.renlavan.batchmanager.fragments.feeds

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.lifecycle.ViewModelProvider

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.models.Feeds
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import com.renlavan.batchmanager.fragments.BaseFragment
import com.renlavan.batchmanager.ui.components.DatePickerEditText
import com.renlavan.batchmanager.ui.components.FeedingItemEditText
import com.renlavan.batchmanager.ui.components.ValidatorEditText
import com.renlavan.batchmanager.utils.DateUtils
import com.renlavan.batchmanager.utils.KeyBoard
import com.renlavan.batchmanager.utils.Validator
import com.renlavan.batchmanager.viewmodels.FeedsViewModel
import com.renlavan.batchmanager.viewmodels.ViewModelFactory

import java.util.UUID

import net.cachapa.expandablelayout.ExpandableLayout

class FeedingFormFragment : BaseFragment() {

    /**
     * Holds the record being edited, or the one just built by isFormValid. While it is null, the
     * next valid save creates a new record. It is set by showFeeds and isFormValid and cleared by
     * clearInputs and by a null feed emission.
     */
    private var feeds: Feeds? = null
    private lateinit var viewModel: FeedsViewModel

    private lateinit var panel: ExpandableLayout

    /**
     * Read from the activity intent extra "batch_count", defaulting to 0 when absent. Only newly
     * created records receive it.
     */
    private var mBatchCount = 0
    /**
     * Last value emitted by the view model's batchId. Building a new record asserts it is
     * non-null, so saving a new entry before batchId has emitted a value throws.
     */
    private var mBatchId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity rather than the fragment, so other fragments of the same activity
        // get this same view model instance and its LiveData.
        viewModel =
            ViewModelProvider(
                requireActivity(),
                ViewModelFactory.FeedsViewModelFactory(
                    RepositoryUtils.getFeedsRepo(requireContext()),
                    RepositoryUtils.getBatchRepo(requireContext())
                )
            )[FeedsViewModel::class.java]

        mBatchCount = requireActivity().intent.getIntExtra("batch_count", 0)
    }

    /**
     * Returns validity and, only when valid, replaces feeds as a side effect, which save relies
     * on. Date validity comes from the date field itself. The count must pass
     * Validator.isValidNumber, otherwise the count label shows an error. An item failing
     * isValidWord does not fail the form and is stored as "Unknown".
     */
    private fun isFormValid(): Boolean {
        val date = requireView().findViewById<DatePickerEditText>(R.id.feeds_input_date).text!!.toString().trim()
        val count = requireView().findViewById<TextInputEditText>(R.id.feeds_input_count).text!!.toString().trim()
        val item = requireView().findViewById<FeedingItemEditText>(R.id.feeds_input_item).text!!.toString().trim()

        var valid = requireView().findViewById<DatePickerEditText>(R.id.feeds_input_date).isValid

        if (!Validator.isValidNumber(count)) {
            valid = false
            requireView().findViewById<TextInputLayout>(R.id.feeds_label_count).error = "Please add quantity"
        }

        val feedType = if (!Validator.isValidWord(item)) "Unknown" else item

        if (valid) {
            // With a loaded record, only date, quantity and feed type are replaced, so its id,
            // batch and other fields carry over. Otherwise a new record gets a random UUID,
            // mBatchId, mBatchCount and today's date in both trailing arguments.
            feeds = feeds?.copy(date = date, quantity = count.toFloat(), feedType = feedType)
                ?: Feeds(
                    UUID.randomUUID().toString(),
                    mBatchId!!,
                    date,
                    count.toFloat(),
                    feedType,
                    mBatchCount,
                    null,
                    DateUtils.today(),
                    DateUtils.today()
                )
        }

        return valid
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_feeding_form, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initiate bindings
        panel = view.findViewById(R.id.feeds_form_panel)
        // Only date and count are marked required; the item field may be empty.
        markRequired(view.findViewById(R.id.feeds_label_date))
        markRequired(view.findViewById(R.id.feeds_label_count))

        // Runs after inflation because it looks views up through requireView.
        prepareValidation()

        view.findViewById<Button>(R.id.feeds_save).setOnClickListener {
            save()
        }

        view.findViewById<Button>(R.id.feeds_discard).setOnClickListener {
            discard()
        }

        // Keeps the date field in step with the view model's date, including a null after
        // clearInputs or discard.
        viewModel.mDate.observe(viewLifecycleOwner) {
            view.findViewById<DatePickerEditText>(R.id.feeds_input_date).setText(it)
        }

        viewModel.isFormOpen.observe(viewLifecycleOwner) {
            toggleExpansion(it)
        }

        // A null feed (the form closed) drops the loaded record, so the next entry is new; the
        // fields are left as they are.
        viewModel.feed.observe(viewLifecycleOwner) {
            if (it == null) feeds = null
            it?.apply {
                showFeeds(it)
            }
        }

        viewModel.batchId.observe(viewLifecycleOwner) {
            mBatchId = it
        }

        // A non-null feeds id opens the panel and null closes it. isFormOpen drives the same
        // panel, so whichever emits last decides.
        viewModel.feedsId.observe(viewLifecycleOwner) {
            toggleExpansion(it != null)
        }
    }

    /**
     * Date errors are shown on the date label through the field's listener. Focusing the count
     * field clears its error. The item field receives the activity's fragment manager.
     */
    private fun prepareValidation() {
        requireView().findViewById<DatePickerEditText>(R.id.feeds_input_date)
            .setOnErrorListener(object : ValidatorEditText.ErrorListener {
                override fun onShowError(error: String) {
                    requireView().findViewById<TextInputLayout>(R.id.feeds_label_date)
                        .apply { this.error = error }
                }

                override fun onRemoveError() {
                    requireView().findViewById<TextInputLayout>(R.id.feeds_label_date)
                        .apply { this.error = null }
                }
            })

        requireView().findViewById<TextInputEditText>(R.id.feeds_input_count)
            .onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                requireView().findViewById<TextInputLayout>(R.id.feeds_label_count)
                    .apply { error = null }
            }
        }

        requireView().findViewById<FeedingItemEditText>(R.id.feeds_input_item)
            .setFragmentManager(requireActivity().supportFragmentManager)
    }

    private fun save() {
        if (isFormValid()) {
            // feeds is non-null here because isFormValid assigns it whenever it returns true.
            viewModel.save(feeds!!)
            clearInputs()
        }
    }

    private fun discard() {
        viewModel.setDate(null)
        clearInputs()
    }

    /**
     * Keeping the record makes a later save copy it instead of creating a new one. A Float
     * quantity of 5 is shown as "5.0".
     */
    private fun showFeeds(feeds: Feeds) {
        this.feeds = feeds

        requireView().findViewById<FeedingItemEditText>(R.id.feeds_input_item).setText(feeds.feedType)
        requireView().findViewById<DatePickerEditText>(R.id.feeds_input_date).setText(feeds.date)
        requireView().findViewById<TextInputEditText>(R.id.feeds_input_count)
            .setText("${feeds.quantity}")
    }

    fun setDate(date: String) {
        requireView().findViewById<DatePickerEditText>(R.id.feeds_input_date)
            .apply { setText(date) }
    }

    fun toggleExpansion(expand: Boolean) {
        if (expand) panel.expand()
        else panel.collapse()
    }

    /**
     * Clearing feeds makes the next save create a new record. Setting the feeds id to null makes
     * feedsId emit null, which collapses the panel through its observer.
     */
    fun clearInputs() {
        feeds = null
        KeyBoard.hideSoftKeyboard(requireActivity())
        requireView().findViewById<TextInputEditText>(R.id.feeds_input_count).setText(null)
        requireView().findViewById<FeedingItemEditText>(R.id.feeds_input_item).setText(null)
        requireView().findViewById<DatePickerEditText>(R.id.feeds_input_date).setText(null)
        requireView().findViewById<TextInputLayout>(R.id.feeds_label_date).error = null
        requireView().findViewById<TextInputLayout>(R.id.feeds_label_count)
            .apply { error = null }
        viewModel.setDate(null)
        viewModel.setFeedsId(null)
    }
}
