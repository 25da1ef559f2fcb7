package com.renlavan.batchmanager.utils

import com.renlavan.batchmanager.ui.components.periodsMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.SimpleTimeZone
import java.util.TimeZone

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

    // A log written at half past midnight reads hour 00 of its own day; a 12-hour time keeps its PM.
    @Test
    fun logTimesKeepTheirDayAndTheirHalfOfTheDay() {
        val day = 24 * 60 * 60 * 1000L
        val offset = ((30 * 60 * 1000L - System.currentTimeMillis() % day) % day + day + day / 2) % day - day / 2
        inZone(SimpleTimeZone(offset.toInt(), "half past midnight")) {
            assertEquals(DateUtils.today() + " 00:30", DateUtils.now().take(16))
        }
        assertEquals("05 Jan 2024 02:30 PM", DateUtils.parseDateToddMMyyyyTT("2024-01-05 02:30 PM"))
        assertEquals("05 Jan 2024 02:30 PM", DateUtils.parseDateToddMMyyyyTT("2024-01-05 14:30:00"))
    }

    // London's clocks went forward on 31 March 2024: that 23-hour day still counts as a day.
    @Test
    fun agesCountTheDaylightSavingDayAsADay() = inZone(TimeZone.getTimeZone("Europe/London")) {
        assertEquals(2, DateUtils.ageDaysFromDate("2024-03-30", "2024-04-01"))
        assertEquals(1, DateUtils.ageWeeksFromDate("2024-03-25", "2024-04-01"))
    }

    // Kiritimati is 25 hours ahead of Pago Pago: the filter's periods follow the day they are read on.
    @Test
    fun filterPeriodsAreDatedWhenRead() {
        inZone(TimeZone.getTimeZone("Pacific/Kiritimati")) { periodsMap["Today"] }
        inZone(TimeZone.getTimeZone("Pacific/Pago_Pago")) {
            assertEquals(listOf(DateUtils.today(), DateUtils.weekAgo()), listOf(periodsMap["Today"], periodsMap["Last 7 day"]))
        }
    }

    private fun inZone(zone: TimeZone, work: () -> Unit) {
        val before = TimeZone.getDefault()
        TimeZone.setDefault(zone)
        try {
            work()
        } finally {
            TimeZone.setDefault(before)
        }
    }
}
