/*
 * Answers the premium check with a constant: isPremium returns false on every call.
 */
package com.renlavan.batchmanager.utils

object Billing {

    fun isPremium(): Boolean {
        return false
    }
}
