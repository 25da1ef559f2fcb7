/*
 * Holds a list of float values under an id, category and type; every field is read-only.
 */
package com.renlavan.batchmanager.data.models

data class Standards(
    val id: String,
    val category: String,
    val type: String,
    val values: List<Float>
)
