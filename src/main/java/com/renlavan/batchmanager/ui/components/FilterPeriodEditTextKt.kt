@file:JvmName("FilterPeriodEditTextKt")

package com.renlavan.batchmanager.ui.components

import com.renlavan.batchmanager.utils.DateUtils

/**
 * A linked map keeps this order for the dialog list. Each label maps to a DateUtils value, except
 * Custom, which maps to its own label. The dates are worked out on each read, so they follow the day.
 */
internal val periodsMap get() = linkedMapOf(
    "Today" to DateUtils.today(),
    "Last 7 day" to DateUtils.weekAgo(),
    "Last 30 days" to DateUtils.monthAgo(),
    "Last 3 Months" to DateUtils.monthAgo(3),
    "Last 6 Months" to DateUtils.monthAgo(6),
    "Last 12 Months" to DateUtils.monthAgo(12),
    "Custom" to "Custom"
)
