/*
 * Shows the last export screen, where the user can open or share the exported spreadsheet. The
 * ExportViewModel is scoped to the activity and supplies the file through exportFilePath, which
 * the fragment copies into exportPath once its view exists. Both buttons read that copy and do
 * nothing until a path has arrived. Opening and sharing each wrap the file in a content URI from
 * the app's FileProvider authority, grant read access and hand it to a system chooser.
 */
package com.renlavan.batchmanager.fragments.export

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.viewmodels.ExportViewModel
import java.io.File

class ExportComplete : Fragment() {
    /**
     * Stays null until exportFilePath emits. Each emission replaces it.
     */
    private var exportPath: File? = null

    private lateinit var viewModel : ExportViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoping to the activity gives this fragment the same ExportViewModel instance as the
        // other export screens, so a path set earlier in the flow is visible here.
        viewModel = ViewModelProvider(activity!!).get(ExportViewModel::class.java)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_export_complete, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.export_finish_button).setOnClickListener {
            exportPath?.let { path -> openExportFile(path) }
        }
        requireView().findViewById<Button>(R.id.export_share_button).setOnClickListener {
            exportPath?.let { path -> shareFile(path) }
        }

        // LiveData sends its latest value again when the view is re-created, so exportPath is
        // filled again after a rotation.
        viewModel.exportFilePath.observe(viewLifecycleOwner) {
            exportPath = it
        }

    }

    private fun openExportFile(excelFile: File) {
        val target = Intent(Intent.ACTION_VIEW)
        // The authority must match a FileProvider declared by the app. getUriForFile throws
        // IllegalArgumentException for files outside that provider's configured paths.
        val uri = FileProvider.getUriForFile(context!!,
                "com.renlavan.batchmanager.provider",
                excelFile)
        target.setDataAndType(uri, "application/vnd.ms-excel")
        // Setting flags this way replaces any earlier flags. The read grant lets the chosen app
        // open the content URI.
        target.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

        try {
            context!!.startActivity(Intent.createChooser(target, "Open with..."))
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()

            // If no app can take the chooser, the store listing is tried through the market:
            // scheme first.
            try {
                startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.microsoft.office.excel")))
            } catch (anfe: ActivityNotFoundException) {
                // This is the fallback when no app handles the market: scheme, so it opens the
                // same listing as a web page.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.microsoft.office.excel")))
            }

        }
    }

    private fun shareFile(excelFile: File) {
        val intent = Intent()
        val uri = FileProvider.getUriForFile(context!!,
                "com.renlavan.batchmanager.provider",
                excelFile)
        intent.action = Intent.ACTION_SEND
        intent.type = "application/vnd.ms-excel"
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        // addFlags keeps the read grant alongside any flags already set, so the receiving app can
        // read EXTRA_STREAM.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context!!.startActivity(Intent.createChooser(intent, "Share with..."))
    }

    companion object {
        @JvmStatic
        fun newInstance() =
                ExportComplete().apply {

                }
    }
}
