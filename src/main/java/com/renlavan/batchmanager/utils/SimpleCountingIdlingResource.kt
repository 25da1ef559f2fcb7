package com.renlavan.batchmanager.utils

/**
 * Idle while its counter is zero; increment() and decrement() move the counter. The Espresso
 * library class already does this.
 */
typealias SimpleCountingIdlingResource = androidx.test.espresso.idling.CountingIdlingResource
