package com.renlavan.batchmanager.utils

import android.content.Context
import android.location.Location

/**
 * Holds no state; getLocation returns at once without using context.
 */
object Locations {
  // Location lookup is not implemented; the callback is never invoked.
  fun getLocation(context: Context, onLocation: (Location) -> Unit) {
  }
}
