package com.renlavan.batchmanager.ui.adapters

/**
 * File-private, so it does not clash with the adapter's companion constant of the same name.
 */
private const val UNSELECTED = -1
