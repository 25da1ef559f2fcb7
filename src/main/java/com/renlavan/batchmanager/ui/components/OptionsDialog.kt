/*
 * Shows a caller-set title and option list in a dialog and hands back the tapped option's text.
 * Callers fill title, options, onItem and onDismissed before show, and onCreateView reads them.
 * onDismissed runs on every dismissal, including the one a picker makes from its onItem after a
 * choice.
 */
package com.renlavan.batchmanager.ui.components

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import com.renlavan.batchmanager.R

/**
 * Dialog listing fixed options, shared by the pickers that offer no free-text entry.
 */
internal class OptionsDialog : DialogFragment() {

    internal var title = ""
    internal var options: Array<String> = arrayOf()
    internal var onItem: (String) -> Unit = {}
    internal var onDismissed: () -> Unit = {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.options_list_view, container, false)

        val optionsList = view.findViewById<ListView>(R.id.options_list)
        optionsList.adapter = OptionsAdapter(activity, options)
        // OptionsAdapter keeps the array order, so position indexes options directly.
        optionsList.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            onItem(options[position])
        }

        dialog?.setTitle(title)
        // The free-text input of the shared layout is not used here.
        view.findViewById<View>(R.id.option_input_layout).visibility = View.GONE

        return view
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissed()
    }
}
