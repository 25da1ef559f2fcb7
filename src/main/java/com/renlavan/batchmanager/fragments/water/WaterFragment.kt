/*
 * Shows a batch's water entries on a sticky-header timeline and turns row actions into changes on
 * the activity-scoped WaterViewModel, which the form fragment also observes. The batch id, date of
 * birth and close date are read from the activity intent in onCreate. The timeline adapter is
 * built with those values and the interaction callbacks in onViewCreated. Observers then push
 * sorted entries, the user role and go-to requests into that adapter.
 */
package com.renlavan.batchmanager.fragments.water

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
import com.renlavan.batchmanager.data.models.Water
import com.renlavan.batchmanager.ui.adapters.WaterRecyclerViewAdapter
import com.renlavan.batchmanager.ui.adapters.WaterTimelineAdapter
import com.renlavan.batchmanager.utils.DateUtils
import com.renlavan.batchmanager.viewmodels.WaterViewModel
import org.zakariya.stickyheaders.StickyHeaderLayoutManager

class WaterFragment : Fragment() {
    private lateinit var waterSectionedAdapter: WaterTimelineAdapter
    private lateinit var dateOfBirth: String
    private var closeDate: String? = null
    private lateinit var waterAdapter: WaterRecyclerViewAdapter
    private lateinit var batchId: String
    internal lateinit var viewModel: WaterViewModel

    /**
     * Passed to both adapters. Add and edit write no data here; they only set the shared date or
     * id, so the form fragment opens pre-filled.
     */
    private val onWaterItemInteraction = object : OnWaterItemInteraction {
        override fun onAdd(date: String) {
            viewModel.setDate(date)
        }

        override fun onEdit(item: Water) {
            viewModel.setWaterId(item.id)
        }

        override fun onDelete(item: Water) {
            // Deletion runs only if the Delete action is tapped while the long snackbar is
            // showing; otherwise nothing changes.
            val snackbar = Snackbar.make(
                requireView().findViewById(R.id.waterList),
                "Do you want to delete Water ${item.quantity}",
                Snackbar.LENGTH_LONG
            )
            snackbar.setAction("Delete") {
                viewModel.delete(item)
            }.show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = requireActivity()
        // Missing extras fall back to today's date for the birth date and "0" for the batch id.
        // close_date may stay null and is passed unchanged to the timeline adapter.
        dateOfBirth = activity.intent.getStringExtra("date_of_birth") ?: DateUtils.today()
        batchId = activity.intent.getStringExtra("batch_id") ?: "0"
        closeDate = activity.intent.getStringExtra("close_date")

        viewModel = ViewModelProvider(activity).get(WaterViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.water_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set the adapter

        waterSectionedAdapter = WaterTimelineAdapter(
            dateOfBirth, onWaterItemInteraction,
            requireView().findViewById(R.id.waterList),
            childFragmentManager, closeDate
        )
        waterAdapter = WaterRecyclerViewAdapter(
            ArrayList<Water>(),
                onWaterItemInteraction,
            requireView().findViewById(R.id.waterList)
        )

        val layoutManager = StickyHeaderLayoutManager()
        with(requireView().findViewById<RecyclerView>(R.id.waterList)) {
            this.layoutManager = layoutManager
            this.adapter = waterSectionedAdapter
        }
        // Runs after the layout manager and adapter are attached, so the scroll has a list to act
        // on; each gotTo emission repeats it.
        waterSectionedAdapter.goToWeek()

        viewModel.sortedWaters
            .observe(viewLifecycleOwner, Observer { sortedWaters ->
                sortedWaters?.let {
                    waterSectionedAdapter.updateData(it)
                }
            })
        viewModel.waters
            .observe(viewLifecycleOwner, Observer { waters ->
                waters?.let {
                    waterAdapter.updateData(it)
                }
            })

        viewModel.userRole.observe(viewLifecycleOwner, Observer {
            // Each emitted role is handed to the adapter's applyPermissions.
            waterSectionedAdapter.applyPermissions(it)
        })

        viewModel.gotTo.observe(viewLifecycleOwner, Observer {
            waterSectionedAdapter.goToWeek()
        })
    }

    /**
     * Implemented once above; the adapters call these from row interactions.
     */
    interface OnWaterItemInteraction {
        fun onAdd(date: String)
        fun onEdit(item: Water)
        fun onDelete(item: Water)
    }

    companion object {
        fun newInstance() =
            WaterFragment()
    }
}
