package com.renlavan.batchmanager.data.models

// this data class holds the filter applied to a list of expenses or sales
data class Filter(
    var id: String = "",
    var type: String = "",
    var name: String = "",
    var from: String = "",
    var to: String = "",
    var rangeName: String? = "",
    var farmId: String = ""
) {
    /**
     * Six comma-separated values in the order FilterDialog reads them back.
     */
    override fun toString() = "$type,$from,$to,$name,$id,${rangeName ?: ""}"
}
