package com.renlavan.batchmanager.ui.adapters

/**
 * Marks no row selected; -1 is never a valid adapter position.
 */
private const val UNSELECTED = -1
