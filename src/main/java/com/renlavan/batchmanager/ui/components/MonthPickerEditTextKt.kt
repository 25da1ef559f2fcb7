/*
 * Raw month values shared by every picker; initially DateUtils.thisMonth() alone.
 */
@file:JvmName("MonthPickerEditTextKt")

package com.renlavan.batchmanager.ui.components

import com.renlavan.batchmanager.utils.DateUtils

internal var months = arrayOf(DateUtils.thisMonth())
