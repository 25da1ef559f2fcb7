/*
 * Holds one death record for export: the date, how many died and the cause.
 */
package com.renlavan.batchmanager.data.models.exports

data class DeathExport(val date: String, val count: Int, val cause: String)
