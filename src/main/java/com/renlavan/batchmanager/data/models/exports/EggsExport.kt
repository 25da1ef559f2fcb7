/*
 * Holds one day's egg record for export and derives tray and total counts from it.
 */
package com.renlavan.batchmanager.data.models.exports

import com.renlavan.batchmanager.data.preferences.PreferenceUtils

data class EggsExport(
    val date: String,
    val eggs: Int,
    val count: Int,
    val damage: Int
) {

    val trays: Int
        get() = eggs / PreferenceUtils.eggsInATray

    val total: Int
        get() = eggs + damage


}
