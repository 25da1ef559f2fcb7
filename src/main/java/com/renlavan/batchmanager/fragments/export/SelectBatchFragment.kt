/*
 * Lets the user pick a batch for an export and writes the choice back into the ExportViewModel
 * shared by the activity. The fragment caches the latest non-null ExportConfig from exportConfig
 * and shows its batchId in the BatchEditText. When a batch is picked, the cached config is changed
 * in place and passed to setExportConfig. If no config has arrived yet, null is passed instead.
 */
package com.renlavan.batchmanager.fragments.export

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.models.exports.ExportConfig
import com.renlavan.batchmanager.ui.components.BatchEditText
import com.renlavan.batchmanager.viewmodels.ExportViewModel

class SelectBatchFragment : Fragment() {

    /**
     * Set only from non-null emissions. Until one arrives, batch selections carry no config.
     */
    private var exportConfig: ExportConfig? = null
    private lateinit var viewModel: ExportViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(activity!!).get(ExportViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(R.layout.fragment_select_batch, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The field starts empty. The observer below fills it from the config's batchId.
        requireView().findViewById<BatchEditText>(R.id.select_batch_input).setText(null)
        requireView().findViewById<BatchEditText>(R.id.select_batch_input).setFragmentManager(activity!!.supportFragmentManager)
        requireView().findViewById<BatchEditText>(R.id.select_batch_input).setOnBatchSelected {
            // apply changes the cached instance itself and returns it. With nothing cached, the
            // safe call yields null.
            viewModel.setExportConfig(exportConfig?.apply {
                // A null selection falls back to the name "Batch" and the id "0".
                this.batchName = it?.name ?: "Batch"
                this.batchId = it?.id ?: "0"

            })
        }
        viewModel.exportConfig.observe(viewLifecycleOwner) {
            // Null emissions are skipped, so the previous cached config stays.
            if(it != null) {
                exportConfig = it
                requireView().findViewById<BatchEditText>(R.id.select_batch_input).setBatchId(it.batchId)
            }
        }
    }


    companion object {
        @JvmStatic
        fun newInstance(farmId: String) =
                SelectBatchFragment().apply {
                    arguments = Bundle().apply {
                        // The key repeats ARG_FARM_ID as a literal because that constant is
                        // private to its own file.
                        putString("farm_id", farmId)
                    }
                }
    }
}
