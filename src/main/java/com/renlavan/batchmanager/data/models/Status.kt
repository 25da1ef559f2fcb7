/*
 * Holds an error flag with a message and a type label; every field is read-only.
 */
package com.renlavan.batchmanager.data.models

data class Status(
    val isError: Boolean,
    val message: String,
    val type: String
)
