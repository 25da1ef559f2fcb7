package com.renlavan.batchmanager.utils

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ValidatorTest {

    @Test
    fun numbersTakeCommasAndDotsButNoSignOrEmpty() {
        assertTrue(Validator.isValidNumber("1,000"))
        assertTrue(Validator.isValidNumber("2.5"))
        assertFalse(Validator.isValidNumber("-5"))
        assertFalse(Validator.isValidNumber(""))
        assertFalse(Validator.isValidNumber(","))
        assertFalse(Validator.isValidNumber(null))
    }
}
