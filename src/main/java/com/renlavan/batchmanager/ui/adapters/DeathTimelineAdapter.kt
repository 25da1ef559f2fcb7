package com.renlavan.batchmanager.ui.adapters

/**
 * Marks that no position is selected. -1 is never a valid list index.
 */
private const val UNSELECTED = -1
