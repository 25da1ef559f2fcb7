/*
 * Shows a batch's weights as a timeline with sticky headers and routes add, edit and delete
 * actions from the list into the activity-scoped WeightViewModel. Batch details are read from the
 * activity intent in onCreate and passed to WeightTimelineAdapter once the view exists. The
 * adapter is then kept current from the view model: sorted weights replace its data, the user role
 * sets its permissions, and each goTo event moves it to the week view. Add and edit only set the
 * view model's date and weight id, which WeightFormFragment observes to fill its fields.
 */
package com.renlavan.batchmanager.fragments.weight

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.models.Weight
import com.renlavan.batchmanager.ui.adapters.WeightTimelineAdapter
import com.renlavan.batchmanager.utils.DateUtils
import com.renlavan.batchmanager.viewmodels.WeightViewModel
import org.zakariya.stickyheaders.StickyHeaderLayoutManager

class WeightFragment : Fragment() {

    private lateinit var weightSectionedAdapter: WeightTimelineAdapter

    /**
     * Shared with WeightFormFragment because both fragments use the activity as the view model
     * owner.
     */
    private lateinit var viewModel: WeightViewModel

    private lateinit var dateOfBirth: String
    private lateinit var batchId: String
    private lateinit var batchType: String
    private var closeDate: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(activity!!).get(WeightViewModel::class.java)

        // When extras are missing, the date of birth falls back to DateUtils.today(), the batch id
        // to "0" and the batch type to an empty string, while the close date stays null.
        dateOfBirth = activity!!.intent.getStringExtra("date_of_birth") ?: DateUtils.today()

        batchId = activity!!.intent.getStringExtra("batch_id") ?: "0"

        closeDate = activity!!.intent.getStringExtra("close_date")

        batchType = activity!!.intent.getStringExtra("batch_type") ?: ""
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.weight_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // onAdd only sets a date for the form, while onEdit also sets the item's id so the form
        // works on that existing record.
        val listener: OnWeightItemInteraction = object : OnWeightItemInteraction {
            override fun onAdd(date: String) {
                viewModel.setDate(date)
            }

            override fun onEdit(item: Weight) {
                viewModel.setWeightId(item.id)
                viewModel.setDate(item.date)
            }

            // Nothing is deleted unless the user taps the Snackbar's Delete action before it times
            // out.
            override fun onDelete(item: Weight) {
                val snackbar = Snackbar.make(
                        requireView().findViewById(R.id.weightRecyclerView),
                        "Do you want to delete Weight ${item.weight}",
                        Snackbar.LENGTH_LONG
                )

                snackbar.setAction("Delete") { viewModel.delete(item) }

                snackbar.show()
            }

        }

        // Besides the batch data, the adapter receives the RecyclerView itself and this fragment's
        // child fragment manager.
        weightSectionedAdapter = WeightTimelineAdapter(
                dateOfBirth,
                listener,
                requireView().findViewById(R.id.weightRecyclerView),
                childFragmentManager,
                closeDate,
                batchType
        )

        val layoutManager = StickyHeaderLayoutManager()

        requireView().findViewById<RecyclerView>(R.id.weightRecyclerView).apply {
            this.layoutManager = layoutManager
            adapter = weightSectionedAdapter
        }

        // Runs once before any weights have arrived, and again each time goTo emits.
        weightSectionedAdapter.goToWeek()

        //when ever the weights change
        viewModel.sortedWeights.observe(viewLifecycleOwner, Observer { weights ->
            weightSectionedAdapter.updateData(weights)
        })

        viewModel.userRole.observe(viewLifecycleOwner, Observer { role ->
            weightSectionedAdapter.applyPermissions(role)
        })

        viewModel.goTo.observe(viewLifecycleOwner, Observer {
            weightSectionedAdapter.goToWeek()
        })

    }

    companion object {
        fun newInstance() = WeightFragment()
    }

    /**
     * Implemented here by an anonymous object that is handed to the adapter for its per-item
     * actions.
     */
    interface OnWeightItemInteraction {
        fun onAdd(date: String)
        fun onEdit(item: Weight)
        fun onDelete(item: Weight)
    }
}
