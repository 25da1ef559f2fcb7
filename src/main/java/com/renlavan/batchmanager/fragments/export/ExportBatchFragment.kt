/*
 * Declares the bundle key for a farm id, visible only within this file.
 */
package com.renlavan.batchmanager.fragments.export

private const val ARG_FARM_ID = "farm_id"
