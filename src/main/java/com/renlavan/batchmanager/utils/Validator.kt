/*
 * Checks input strings: a number may contain commas and dots, which are stripped before requiring
 * digits only, so "1,5.0" passes while "", "." and "-3" fail.
 */
package com.renlavan.batchmanager.utils

import android.text.TextUtils

object Validator {

    fun isValidNumber(str: String?): Boolean {
        val s = str?.replace("[,.]".toRegex(), "")
        return s != null
                && TextUtils.isDigitsOnly(s)
                && !TextUtils.isEmpty(s)
    }

    fun isValidWord(str: String?): Boolean {
        return str != null
                && !TextUtils.isEmpty(str)
    }

    fun isEmailValid(str: String): Boolean {
        return str.contains("@")
    }
}
