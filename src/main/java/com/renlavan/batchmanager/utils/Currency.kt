package com.renlavan.batchmanager.utils

import java.text.DecimalFormat
import java.util.Locale

object Currency {

    fun format(value: Float): String {
        // The separators follow the default locale, and one decimal place is kept, e.g. 1234.56
        // gives "1,234.6".
        return DecimalFormat("#,###.#").format(value)
    }

    fun format(value: Int): String = format(value.toFloat())

    fun shorten(value: Float): String {
        /** For values above 10,000 (or below -10,000)
         * show in millions
         * eg:
         * 150,000 as 0.15M
         * 960,000 as 0.96M
         * 1,150,000 as 1.15M
         */
        if ((value > 10000) || (value < -10000)) {
            // Magnitudes above 10,000 are shown in millions with two decimals, e.g. 2,500,000
            // gives "2.50M".
            val newValue: Float = value / (1000 * 1000)
            return try {
                (String.format(Locale.ENGLISH, "%.2fM", newValue))
            } catch (e: java.lang.Exception) {
                "0"
            }
        }
        return DecimalFormat("#,###.#").format(value)
    }


    /**
     * Only digits and dots are kept, e.g. "UGX 1,500.50" gives "1500.50". Repeated dots are not
     * removed.
     */
    fun cleanNumbers(str: String): String {
        /**
         * Strips everything but digits and dots; returns "0" if nothing is left
         */
        var justNumbers = str.replace("[^\\d.]".toRegex(), "")
        justNumbers = if (justNumbers.isEmpty()) "0" else justNumbers
        return justNumbers
    }
}
