package com.renlavan.batchmanager.ui.adapters

/**
 * Marks that no row is expanded. It is file-private, so it does not clash with other UNSELECTED
 * constants.
 */
private const val UNSELECTED = -1
