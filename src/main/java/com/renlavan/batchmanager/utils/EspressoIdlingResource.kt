/*
 * Wraps one shared SimpleCountingIdlingResource named GLOBAL. It exposes that resource as an
 * IdlingResource for test registration and forwards increment and decrement calls to it.
 */
package com.renlavan.batchmanager.utils

import androidx.test.espresso.IdlingResource

/**
 * Espresso Idling Resource usage
 * */
object EspressoIdlingResource {
    private val RESOURCE = "GLOBAL"

    private val mCountingIdlingResource = SimpleCountingIdlingResource(RESOURCE)

    val idlingResource: IdlingResource
        get() = mCountingIdlingResource

    fun increment() {
        mCountingIdlingResource.increment()
    }

    fun decrement() {
        mCountingIdlingResource.decrement()
    }
}
