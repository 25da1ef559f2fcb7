package com.renlavan.batchmanager.utils

<<<<<<< HEAD
import androidx.test.espresso.IdlingResource
import java.util.concurrent.atomic.AtomicInteger

/**
 * Idle while its counter is at zero; tells the registered callback when it drops back to zero.
 */
class SimpleCountingIdlingResource(private val resourceName: String) : IdlingResource {

    private val counter = AtomicInteger(0)

    @Volatile
    private var resourceCallback: IdlingResource.ResourceCallback? = null

    override fun getName() = resourceName

    override fun isIdleNow() = counter.get() == 0

    override fun registerIdleTransitionCallback(resourceCallback: IdlingResource.ResourceCallback) {
        this.resourceCallback = resourceCallback
    }

    fun increment() {
        counter.getAndIncrement()
    }

    fun decrement() {
        if (counter.decrementAndGet() == 0) {
            resourceCallback?.onTransitionToIdle()
        }
    }
}
=======
/**
 * Idle while its counter is zero; increment() and decrement() move the counter. The Espresso
 * library class already does this.
 */
typealias SimpleCountingIdlingResource = androidx.test.espresso.idling.CountingIdlingResource
>>>>>>> main
