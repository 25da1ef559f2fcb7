/*
 * Runs the export as pages of a ViewPager2 that moves only when the code sets it. The
 * activity-scoped ExportViewModel is created here and seeded with the batch id from the arguments.
 * Pressing the button needs a chosen batch name; the model then writes "<batchName>.xls" under a
 * "Batch Manager" folder on external storage. On success the pager goes to its second page and the
 * button hides; on failure the message shows in a Snackbar. The progress bar follows the model's
 * exportRunning value.
 */
package com.renlavan.batchmanager.fragments.export

import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.snackbar.Snackbar
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import com.renlavan.batchmanager.ui.adapters.ExportViewPagerAdapter
import com.renlavan.batchmanager.viewmodels.ExportViewModel
import com.renlavan.batchmanager.viewmodels.ViewModelFactory
import java.io.File

/**
 * Key under which newInstance stores the batch id and onCreate reads it back.
 */
private const val ARG_BATCH_ID = "batch_id"

/**
 * Hosts the export steps: [SelectBatchFragment] picks the batch, the export button writes the
 * Excel file, and [ExportComplete] opens or shares it.
 */
class ExportFragment : Fragment() {

    /**
     * Scoped to the activity, so the step pages that ask the activity for an ExportViewModel see
     * this same instance and its exportConfig.
     */
    private lateinit var viewModel: ExportViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Made here with its factory, before the steps ask the activity for the same model.
        val factory = ViewModelFactory.ExportViewModelFactory(RepositoryUtils.getStatisticsDataSource(context))
        viewModel = ViewModelProvider(requireActivity(), factory).get(ExportViewModel::class.java)
        // Seeds the config that SelectBatchFragment fills in with the picked batch.
        viewModel.setBatchId(arguments?.getString(ARG_BATCH_ID) ?: "")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_export, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val pager = view.findViewById<ViewPager2>(R.id.export_view_pager)
        pager.adapter = ExportViewPagerAdapter(requireActivity())
        // The steps move on with the export button, not by swiping.
        pager.isUserInputEnabled = false

        val exportButton = view.findViewById<Button>(R.id.export_button)
        exportButton.setOnClickListener { export(pager, exportButton) }

        // it == true treats a null value as not running, so the bar stays hidden until the model
        // reports true.
        viewModel.exportRunning.observe(viewLifecycleOwner) {
            view.findViewById<ProgressBar>(R.id.export_progress).visibility = if (it == true) View.VISIBLE else View.GONE
        }
    }

    private fun export(pager: ViewPager2, exportButton: Button) {
        val config = viewModel.exportConfig.value
        // A null config and an empty batchName both count as no batch picked, and nothing is
        // written.
        if (config == null || config.batchName.isEmpty()) {
            Snackbar.make(pager, "Please select a Batch.", Snackbar.LENGTH_LONG).show()
            return
        }
        // For example, batch "Layers A" gives "<external storage>/Batch Manager/Layers A.xls".
        val file = File(Environment.getExternalStorageDirectory().path + "/Batch Manager", "${config.batchName}.xls")
        viewModel.export(file, {
            // Goes to the second page and hides the button, so the export can't be started again
            // from there.
            pager.currentItem = 1
            exportButton.visibility = View.GONE
        }, { message ->
            Snackbar.make(pager, message, Snackbar.LENGTH_LONG).show()
        })
    }

    companion object {
        /**
         * Lets Java callers call ExportFragment.newInstance without going through Companion.
         */
        @JvmStatic
        fun newInstance(batchId: String) =
            ExportFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_BATCH_ID, batchId)
                }
            }
    }
}
