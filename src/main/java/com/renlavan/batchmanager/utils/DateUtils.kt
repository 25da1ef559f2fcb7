package com.renlavan.batchmanager.utils

import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateUtils {
    var FORMAT_YYYY_MM_DD = "yyyy-MM-dd"

    fun parseDateToddMMyyyy(time: String): String {
        val inputPattern = "yyyy-MM-dd"
        val outputPattern = "dd MMM yyyy"
        val inputFormat = SimpleDateFormat(inputPattern, Locale.ENGLISH)
        val outputFormat = SimpleDateFormat(outputPattern, Locale.ENGLISH)
        // If the input does not parse, an empty string is returned rather than null.
        var str: String = ""
        try {
            val date = inputFormat.parse(time)
            str = outputFormat.format(date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return str
    }

    fun parseDateToddmmyyyy(time: String): String? {
        val inputPattern = "yyyy-MM-dd"
        val outputPattern = "dd/MM/yyyy"
        val inputFormat = SimpleDateFormat(inputPattern, Locale.ENGLISH)
        val outputFormat = SimpleDateFormat(outputPattern, Locale.ENGLISH)
        // Unlike the "dd MMM yyyy" variant, this returns null when the input does not parse.
        var str: String? = null
        try {
            val date = inputFormat.parse(time)
            str = outputFormat.format(date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return str
    }

    fun parseDateToddMMyyyyTT(time: String): String {
        val inputPattern = "yyyy-MM-dd HH:mm"
        val inputPattern12 = "yyyy-MM-dd hh:mm a"
        val outputPattern = "dd MMM yyyy hh:mm a"
        val inputFormat = SimpleDateFormat(inputPattern, Locale.ENGLISH)
        val inputFormat12 = SimpleDateFormat(inputPattern12, Locale.ENGLISH)
        val outputFormat = SimpleDateFormat(outputPattern, Locale.ENGLISH)

        var date: Date? = null
        // The 12-hour AM/PM pattern is tried first, as the 24-hour one would read its prefix and
        // drop the marker. The 24-hour pattern is used only if that parse fails.
        try {
            date = inputFormat12.parse(time)
        } catch (e: ParseException) {
            // A ParseException from this second attempt is not caught and reaches the caller.
            date = inputFormat.parse(time)
        }
        return outputFormat.format(date)
    }

    /**
     * The input and the stored last-log time are both read in the form now() writes. If either
     * fails to parse, the result is false.
     */
    fun cameAfter(time: String): Boolean {
        val inputPattern = "yyyy-MM-dd kk:mm:ss"

        val inputFormat = SimpleDateFormat(inputPattern, Locale.ENGLISH)
        return try {
            val date = inputFormat.parse(time)
            val lastLoginDate = inputFormat.parse(PreferenceUtils.lastLogTime)
            date.after(lastLoginDate)
        } catch (e: ParseException) {
            e.printStackTrace()
            false
        }
    }

    fun parseDateToyyyymmdd(time: String): String? {
        val inputPattern = "dd MMM yyyy"
        val outputPattern = "yyyy-MM-dd"
        val inputFormat = SimpleDateFormat(inputPattern, Locale.ENGLISH)
        val outputFormat = SimpleDateFormat(outputPattern, Locale.ENGLISH)
        var str: String? = null
        try {
            val date = inputFormat.parse(time)
            str = outputFormat.format(date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return str
    }


    private val months = arrayOf(
        "January", "February", "March", "April", "May", "June", "July",
        "August", "September", "October", "November", "December"
    )

    /**
     * Expects "yyyy-MM" at the start. A month part outside 1–12 makes the array index throw.
     */
    fun formatMonth(date: String): String {
        val year = date.split("-")[0]
        val month = date.split("-")[1].toInt()

        return months[month - 1] + " " + year

    }


    /**
     * Calculate the age of birds in a readable format between @param date and today
     *
     * @param date string date to calculate age in
     * @return string data in format: 1 Week : 4 Days
     */
    fun toAge(date: String): String {
        val sdf = SimpleDateFormat(
            "yyyy-MM-dd",
            Locale.ENGLISH
        ) //user inputted date, decimal is not important as hrs, mins aren't considered
        val calendar = Calendar.getInstance()
        val now = calendar.time
        var birth: Date? = null
        try {
            birth = sdf.parse(date)
            // The zone offsets keep a daylight-saving change from shifting the count by an hour.
            val diff = now.time - birth!!.time + sdf.timeZone.getOffset(now.time) - sdf.timeZone.getOffset(birth.time)
            // The birth day counts as day 1, and partial days are truncated, e.g. 10 elapsed days
            // gives 11, which reads "1 Week : 4 Days".
            val ageDays = (diff / (1000 * 60 * 60 * 24)).toInt() + 1
            val ageWeeks = ageDays / 7
            val remainderDays: Int
            // An exact multiple of 7 leaves no remainder, so 13 elapsed days (14 counted) reads
            // just "2 Weeks".
            remainderDays = if (ageDays >= 7) {
                ageDays % 7
            } else if (ageDays == 0) {
                1
            } else {
                ageDays
            }
            return ageWeeks.toString() + (if (ageWeeks == 1) " Week" else " Weeks") + (if (remainderDays > 0) " : " + remainderDays + if (remainderDays == 1) " Day" else " Days" else "")
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        // If the date does not parse, the input string is returned unchanged.
        return date
    }

    /**
     * Calculate the age of birds in weeks between @param date and today
     *
     * @param date string date to calculate age in
     * @return int data in format: 1
     */
    fun toWeeks(date: String): Int {
        // A negative or zero day count gives week 0, and 13 days gives week 1.
        return if (getDays(date) > 0) getDays(date) / 7 else 0
    }

    fun getDays(date: String): Int {
        val sdf = SimpleDateFormat(
            "yyyy-MM-dd",
            Locale.ENGLISH
        ) //user inputted date, decimal is not important as hrs, mins aren't considered
        val calendar = Calendar.getInstance()
        val now = calendar.time
        var birth: Date? = null
        try {
            birth = sdf.parse(date)
            // The zone offsets keep a daylight-saving change from shifting the count by an hour.
            val diff = now.time - birth!!.time + sdf.timeZone.getOffset(now.time) - sdf.timeZone.getOffset(birth.time)
            // This counts whole days elapsed, so it is 0 for the birth day itself and also 0 on a
            // parse failure.
            return (diff / (1000 * 60 * 60 * 24)).toInt()
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return 0
    }

    /**
     * Both dates are parsed at midnight, so the difference is a whole number of days. The second
     * date defaults to today.
     */
    fun ageDaysFromDate(birth: String, date: String = today()): Int {
        val sdf = SimpleDateFormat(
            "yyyy-MM-dd",
            Locale.ENGLISH
        ) //user inputted date, decimal is not important as hrs, mins aren't considered
        var now: Date? = null
        var birthDate: Date
        try {
            now = sdf.parse(date)
            birthDate = sdf.parse(birth)
            // The zone offsets make a 23- or 25-hour daylight-saving day count as one day.
            val diff = now.time - birthDate.time + sdf.timeZone.getOffset(now.time) - sdf.timeZone.getOffset(birthDate.time)
            return (diff / (1000 * 60 * 60 * 24)).toInt()
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return 0
    }

    fun ageWeeksFromDate(birth: String, date: String = today()): Int {
        val ageDays = ageDaysFromDate(birth, date)
        return if (ageDays > 0) ageDays / 7 else 0
    }

    /**
     * If the birth date does not parse, the day count is returned as text rather than a date. The
     * sibling helpers behave the same way.
     */
    private fun dateFromAgeDays(birth: String, ageInDays: Int): String {
        val formatter = SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH)
        val birthFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)

        try {
            val birthDate = birthFormat.parse(birth)
            val calendar = Calendar.getInstance()
            calendar.time = birthDate
            calendar.add(Calendar.DAY_OF_YEAR, ageInDays) // number of days to add
            return formatter.format(calendar.time)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return ageInDays.toString() + ""
    }

    fun dateFromAge(birth: String, ageInWeeks: Int): String {
        val formatter = SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH)
        val birthFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)

        try {
            val birthDate = birthFormat.parse(birth)
            val calendar = Calendar.getInstance()
            calendar.time = birthDate
            // Each week adds 7 days and can roll over into the next year.
            calendar.add(Calendar.WEEK_OF_YEAR, ageInWeeks) // number of weeks to add
            return formatter.format(calendar.time)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return ageInWeeks.toString() + ""
    }

    fun rowDateFromAgeWeeks(birth: String, ageInWeeks: Int): String {
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        val birthFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)

        try {
            val birthDate = birthFormat.parse(birth)
            val calendar = Calendar.getInstance()
            calendar.time = birthDate
            calendar.add(Calendar.WEEK_OF_YEAR, ageInWeeks) // number of weeks to add
            return formatter.format(calendar.time)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return ageInWeeks.toString() + ""
    }

    fun rawDateFromAgeDays(birth: String, ageInDays: Int): String {
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        val birthFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)

        try {
            val birthDate = birthFormat.parse(birth)
            val calendar = Calendar.getInstance()
            calendar.time = birthDate
            calendar.add(Calendar.DAY_OF_YEAR, ageInDays) // number of days to add

            return formatter.format(calendar.time)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return ageInDays.toString() + ""
    }

    fun simpleDateFromAgeDays(birth: String, ageInDays: Int): String {
        // Unlike the sibling helpers, the output here is "dd-MM-yyyy".
        val formatter = SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH)
        val birthFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)

        try {
            val birthDate = birthFormat.parse(birth)
            val calendar = Calendar.getInstance()
            calendar.time = birthDate
            calendar.add(Calendar.DAY_OF_YEAR, ageInDays) // number of days to add

            return formatter.format(calendar.time)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return ageInDays.toString() + ""
    }

    fun today(): String {
        val c = Calendar.getInstance().time
        return SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(c)
    }

    fun monthAgo(months: Int = 1): String {
        val c = Calendar.getInstance()
        // Calendar clamps the day of the month, so going one month back from the 31st lands on the
        // last day of a shorter month.
        c.add(Calendar.MONTH, -months)
        val date = c.time
        return SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(date)
    }

    fun weekAgo(weeks: Int = 1): String {
        val c = Calendar.getInstance()
        // Each week steps back 7 days, even across a month boundary.
        c.add(Calendar.WEEK_OF_MONTH, -weeks)
        val date = c.time
        return SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(date)
    }

    fun thisMonth(): String {
        val c = Calendar.getInstance().time
        return SimpleDateFormat("yyyy-MM", Locale.ENGLISH).format(c)
    }

    /**
     * The pair is ordered end first, then start. The end always uses day 31, whatever the month.
     */
    fun monthToDateRange(date: String): Array<String> {
        val endDate = "$date-31"
        val startingDate = "$date-01"
        return arrayOf(endDate, startingDate)
    }

    fun getDateFromAge(birthDate: String, weeks: Int, days: Int): String {
        // The offset is weeks times 7 plus days, e.g. 2 weeks and 3 days is 17 days after birth.
        return dateFromAgeDays(birthDate, weeks * 7 + days)
    }

    fun getRowDateFromAge(birthDate: String, weeks: Int, days: Int): String {
        return rawDateFromAgeDays(birthDate, weeks * 7 + days)
    }


    /**
     * Creates a timeline map between @param dateOfBirth and @param closeDate
     * @param dateOfBirth
     * @param closeDate
     * @param batchType Batch type, "Layers" spans 150 weeks, other types 9 weeks
     *
     * @return a Map of weeks with lists of days each week representing the days for each week of the batches' age
     *
     * eg:
     * {0: { 0,1,2,3,4,5,6},
     *  1: { 0,1,2,3,4,5,6},
     *  2: { 0,1,2,3,4}}
     *
     *  residual for @param closeDate days are ignored.
     */


    fun getTimeLine(
        dateOfBirth: String,
        closeDate: String? = null,
        batchType: String = "Layers"
    ): Map<Int, List<Int>> {
        // Layers span 150 weeks, and any other type spans 9.
        val weeksInCycle = if (batchType == "Layers") 150 else 9
        val ageInWeeks =
            if (closeDate == null) weeksInCycle else ageWeeksFromDate(dateOfBirth, closeDate)
        var timeline = HashMap<Int, List<Int>>()
        val weeksHatched = ageWeeksFromDate(dateOfBirth) + 2

        for (entry in 0..ageInWeeks) {
            // Every week up to the current age gets all 7 days. The first week past it gets days
            // 0–4 and ends the loop, e.g. age 2 gives keys 0–3.
            if (entry <= ageWeeksFromDate(dateOfBirth)) {
                timeline[entry] = arrayListOf(0, 1, 2, 3, 4, 5, 6)
            } else {
                timeline[entry] = arrayListOf(0, 1, 2, 3, 4)
                break
            }
            if (entry == weeksHatched) {
                break
            }

        }

        return timeline
    }

    fun getDailyTimeline(
        dateOfBirth: String,
        closeDate: String?,
        batchType: String
    ): List<Int> {
        val list = ArrayList<Int>()
        val weeks = getTimeLine(
            dateOfBirth,
            closeDate,
            batchType
        ).size
        // The range is inclusive, so 4 weeks yields 0..28, which is 29 entries.
        for (i in 0..weeks * 7)
            list.add(i)
        return list

    }

    fun getWeeklyTimeline(
        dateOfBirth: String,
        closeDate: String?,
        batchType: String = "Layers"
    ): List<Int> {
        val timeline =
            getTimeLine(
                dateOfBirth,
                closeDate,
                batchType
            )
        val keys = timeline.keys
        // Returns the week numbers that have entries in the timeline.
        return ArrayList(keys)
    }

    fun now(): String {
        val cal = Calendar.getInstance()
        val date: Date = cal.time
        // Unlike the other helpers, this uses the default locale, and "HH" gives hours 0–23.
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date)
    }


}
