package com.renlavan.batchmanager.ui.components

import android.content.Context
import android.widget.ArrayAdapter

/**
 * List adapter of the picker dialogs: one text row per option, in the order given, so a row's
 * position indexes the array it was built from.
 */
class OptionsAdapter(context: Context?, items: Array<String>) :
    ArrayAdapter<String>(context!!, android.R.layout.simple_list_item_1, items.toMutableList()) {

    /**
     * Replaces the rows with these items.
     */
    fun addItems(items: Array<String>) {
        clear()
        addAll(*items)
    }
}
