/*
 * Writes a batch's ExportData into a jxl Excel workbook at the given path and returns the written
 * file. The constructor opens the workbook; write() then builds the cell formats, picks a broiler
 * or layer sheet layout, and writes and closes it. Each daily-record column writer takes a start
 * column and fills two header rows and one row per day from row 2. It returns the next free
 * column, so callers chain the writers left to right. Expenses and sales sheets are added after
 * the record sheets only when their lists are non-empty.
 */
package com.renlavan.batchmanager.utils

import com.renlavan.batchmanager.data.models.exports.ExportData
import java.io.File
import java.util.Locale
import jxl.CellView
import jxl.Workbook
import jxl.WorkbookSettings
import jxl.format.Alignment
import jxl.format.Border
import jxl.format.BorderLineStyle
import jxl.format.Colour
import jxl.format.UnderlineStyle
import jxl.format.VerticalAlignment
import jxl.write.Label
import jxl.write.Number
import jxl.write.WritableCellFormat
import jxl.write.WritableFont
import jxl.write.WritableSheet
import jxl.write.WritableWorkbook

class Excel(val path: String) {

    /**
     * Target file and workbook are created once in init, so each Excel instance produces exactly
     * one workbook.
     */
    private var file: File
    private var workbook: WritableWorkbook
    /**
     * lateinit formats are only set by formattingConfig(); any cell writer called before it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var arial: WritableCellFormat
    private lateinit var arialBold: WritableCellFormat
    /**
     * Font shared by the plain format and every highlighted week-row format.
     */
    private val arial11pt = WritableFont(WritableFont.ARIAL, 11)

    init {
        val ws = WorkbookSettings()
        ws.locale = Locale("en", "EN")

        file = File(path)
        workbook = Workbook.createWorkbook(file, ws)
    }

    fun write(data: ExportData): File {
        // Formats must exist before createRecords() adds cells; write() and close() come last, so
        // every sheet must be built before this returns.
        formattingConfig()
        createRecords(data)
        workbook.write()
        workbook.close()
        return file
    }

    private fun createRecords(data: ExportData) {
        // Only the exact type "Layers" selects the layer layout; any other type, or a null batch,
        // falls through to the broiler layout.
        if (data.batch?.type == "Layers") {
            createLayerRecords(data)
        } else {
            createBroilerRecords(data)
        }
    }

    private fun createBroilerRecords(data: ExportData) {
        workbook.createSheet("Records", 0)
        val sheet = workbook.getSheet(0)
        // Column chain from 0: weeks uses 0, dates 1–2, mortality 3–5, weight 6–7, feeds 8–10,
        // water 11–13.
        var col = addWeeks(sheet, data, 0)
        col = addDates(sheet, data, col)
        col = addMortality(sheet, data, col)
        col = addWeight(sheet, data, col)
        col = addFeeds(sheet, data, col)
        col = addWater(sheet, data, col)

        // Sheet indexes stay consecutive: with no expenses, Sales takes index 1 right after
        // Records.
        var index = 0
        if (data.expenses.isNotEmpty()) {
            workbook.createSheet("Expenses", ++index)
            val expensesSheet = workbook.getSheet(index)
            createExpenses(expensesSheet, data)
        }

        if (data.sales.isNotEmpty()) {
            workbook.createSheet("Sales", ++index)
            val salesSheet = workbook.getSheet(index)
            createSales(salesSheet, data)
        }


    }

    private fun createLayerRecords(data: ExportData) {
        // Starts at -1 so the first sheet created gets index 0: Laying when isLaying holds,
        // otherwise Rearing.
        var index = -1
        if (data.isLaying) {
            workbook.createSheet("Laying", ++index)
            val sheet = workbook.getSheet(index)
            createLaying(sheet, data)
        }

        workbook.createSheet("Rearing", ++index)
        val sheet = workbook.getSheet(index)
        createRearing(sheet, data)

        if (data.expenses.isNotEmpty()) {
            workbook.createSheet("Expenses", ++index)
            val expensesSheet = workbook.getSheet(index)
            createExpenses(expensesSheet, data)
        }

        if (data.sales.isNotEmpty()) {
            workbook.createSheet("Sales", ++index)
            val salesSheet = workbook.getSheet(index)
            createSales(salesSheet, data)
        }
    }

    private fun createRearing(sheet: WritableSheet, data: ExportData) {
        // Covers days 0 through layingDay inclusive; column order differs from the broiler sheet,
        // with weight placed last.
        var col = addWeeks(sheet, data, 0, 0, data.layingDay)
        col = addDates(sheet, data, col, 0, data.layingDay)
        col = addMortality(sheet, data, col, 0, data.layingDay)
        col = addFeeds(sheet, data, col, 0, data.layingDay)
        col = addWater(sheet, data, col, 0, data.layingDay)
        col = addWeight(sheet, data, col, 0, data.layingDay)
    }

    private fun createLaying(sheet: WritableSheet, data: ExportData) {
        // Covers layingDay through lastDay inclusive, so the layingDay row appears on both the
        // Laying and Rearing sheets.
        var col = addWeeks(sheet, data, 0, data.layingDay, data.lastDay)
        col = addDates(sheet, data, col, data.layingDay, data.lastDay)
        col = addMortality(sheet, data, col, data.layingDay, data.lastDay)
        col = addEggs(sheet, data, col, data.layingDay, data.lastDay)
        col = addFeeds(sheet, data, col, data.layingDay, data.lastDay)
        col = addWater(sheet, data, col, data.layingDay, data.lastDay)
        col = addWeight(sheet, data, col, data.layingDay, data.lastDay)
    }

    private fun addDates(sheet: WritableSheet, data: ExportData, col: Int, startDay: Int = 0, lastDay: Int = data.lastDay): Int {
        addCaption(sheet, col, 0, "Days")
        addCaption(sheet, col + 1, 0, "Date")
        addCaption(sheet, col, 1, " ")
        addCaption(sheet, col + 1, 1, " ")

        // The row is the day's offset from startDay plus 2. Labels are one-based: day 0 prints
        // "Day 1". A null batch passes an empty start date to DateUtils.
        for (day in startDay..lastDay) {
            val date = data.batch?.date ?: ""
            val simpleDate = DateUtils.simpleDateFromAgeDays(date, day)
            addRecordLabel(sheet, col, day - startDay + 2, "Day ${day + 1}")
            addRecordLabel(sheet, col + 1, day - startDay + 2, simpleDate)
        }

        return col + 2
    }

    private fun addWeeks(sheet: WritableSheet, data: ExportData, col: Int, startDay: Int = 0, lastDay: Int = data.lastDay): Int {

        addCaption(sheet, col, 0, "Weeks")
        addCaption(sheet, col, 1, " ")

        // Weeks follow the absolute age in days, not the sheet row. With startDay 140, day 140
        // gets row 2 labelled "Week 20" and merged down to row 8. If startDay is not a multiple of
        // 7, the rows before the next multiple get no week cell.
        for (day in startDay..lastDay) {
            val row = day - startDay + 2
            val week = day / 7
            if (day % 7 == 0) {
                // A merge near the end of the range can reach up to six rows past the last day
                // row.
                sheet.mergeCells(col, row, col, row + 6)
                addRecordLabel(sheet, col, row, "Week $week")

            }

        }

        return col + 1
    }

    private fun addFWRatio(sheet: WritableSheet, data: ExportData, col: Int): Int {
        return col
    }

    private fun addMortality(sheet: WritableSheet, data: ExportData, col: Int, startDay: Int = 0, lastDay: Int = data.lastDay): Int {
        addCaption(sheet, col, 0, "Mortality")
        sheet.mergeCells(col, 0, col + 2, 0)

        addCaption(sheet, col, 1, "count")
        addCaption(sheet, col + 1, 1, "cum")
        addCaption(sheet, col + 2, 1, "rate(%)")

        // Both totals restart at 0 for each sheet, so the Laying sheet's cumulative count omits
        // deaths from the rearing days.
        var cum = 0
        var rate = 0
        for (day in startDay..lastDay) {
            val row = day - startDay + 2
            val date = data.batch?.date ?: ""
            val rawDate = DateUtils.rawDateFromAgeDays(date, day)
            // Only the first death entry matching a day counts; any further entries for the same
            // date are ignored.
            val deaths = data.deaths.filter { it.date == rawDate }
            if (deaths.isNotEmpty()) {
                cum += deaths[0].count
                // Needs a non-null batch. With quantity 500 and cum 7, ratio 0.014 gives a rate of
                // 1, truncated to a whole percent.
                val ratio = cum.toFloat() / data.batch!!.quantity
                rate = (ratio * 100).toInt()

                addRecordNumber(sheet, col, row, deaths[0].count.toDouble())
                addRecordNumber(sheet, col + 1, row, cum.toDouble())
                addRecordNumber(sheet, col + 2, row, rate.toDouble())

            } else {
                // Days without a record show a count of 0 and carry the previous cumulative total
                // and rate forward.
                addRecordNumber(sheet, col, row, 0.0)
                addRecordNumber(sheet, col + 1, row, cum.toDouble())
                addRecordNumber(sheet, col + 2, row, rate.toDouble())
            }
        }

        return col + 3
    }

    private fun addPullets(sheet: WritableSheet, data: ExportData, col: Int): Int {
        return col
    }

    private fun addWeight(sheet: WritableSheet, data: ExportData, col: Int, startDay: Int = 0, lastDay: Int = data.lastDay): Int {
        addCaption(sheet, col, 0, "Body Weight")
        sheet.mergeCells(col, 0, col + 1, 0)
        addCaption(sheet, col, 1, "avg (gm)")
        addCaption(sheet, col + 1, 1, "gain (gm)")

        var yesterday = 0f
        for (day in startDay..lastDay) {
            val row = day - startDay + 2
            val date = data.batch?.date ?: ""
            val rawDate = DateUtils.rawDateFromAgeDays(date, day)
            val weight = data.weight.filter { it.date == rawDate }
            if (weight.isNotEmpty()) {
                // Gain is measured against the last recorded weight, not the previous calendar
                // day. The first record's gain equals its average because yesterday starts at 0.
                // Averages of 450 and then 520 give gains of 450 and 70.
                val gain = weight[0].avg - yesterday
                yesterday = weight[0].avg

                addRecordNumber(sheet, col, row, weight[0].avg.toInt().toDouble())
                addRecordNumber(sheet, col + 1, row, gain.toInt().toDouble())


            } else {
                // Days without a weight get empty cells and keep yesterday unchanged for the next
                // recorded gain.
                addRecordLabel(sheet, col, row, "")
                addRecordLabel(sheet, col + 1, row, "")
            }
        }

        return col + 2
    }

    private fun addFeeds(sheet: WritableSheet, data: ExportData, col: Int, startDay: Int = 0, lastDay: Int = data.lastDay): Int {
        addCaption(sheet, col, 0, "Feeds")
        sheet.mergeCells(col, 0, col + 2, 0)

        addCaption(sheet, col, 1, "total(kg)")
        addCaption(sheet, col + 1, 1, "gm/bird")
        addCaption(sheet, col + 2, 1, "cum (gm)")
        var cum = 0

        for (day in startDay..lastDay) {
            val row = day - startDay + 2
            val date = data.batch?.date ?: ""
            val rawDate = DateUtils.rawDateFromAgeDays(date, day)
            val feed = data.feeds.filter { it.date == rawDate }
            if (feed.isNotEmpty()) {
                // Adds the truncated grams per bird, so 45.8 adds 45; the cumulative figure is a
                // sum of the per-day gpb values.
                cum += feed[0].gpb.toInt()
                addRecordNumber(sheet, col, row, feed[0].total.toInt().toDouble())
                addRecordNumber(sheet, col + 1, row, feed[0].gpb.toInt().toDouble())
                addRecordNumber(sheet, col + 2, row, cum.toDouble())

            } else {
                addRecordLabel(sheet, col, row, "")
                addRecordLabel(sheet, col + 1, row, "")
                addRecordLabel(sheet, col + 2, row, "")
            }
        }

        return col + 3
    }

    private fun addWater(sheet: WritableSheet, data: ExportData, col: Int, startDay: Int = 0, lastDay: Int = data.lastDay): Int {
        addCaption(sheet, col, 0, "Water")
        sheet.mergeCells(col, 0, col + 2, 0)

        addCaption(sheet, col, 1, "total(ltr)")
        addCaption(sheet, col + 1, 1, "ml/bird")
        addCaption(sheet, col + 2, 1, "cum")
        var cum = 0

        for (day in startDay..lastDay) {
            val row = day - startDay + 2
            val date = data.batch?.date ?: ""
            val rawDate = DateUtils.rawDateFromAgeDays(date, day)
            val waterList = data.water.filter { it.date == rawDate }
            if (waterList.isNotEmpty()) {
                val water = waterList[0]
                // Total litres over bird count, times 1000, truncated to ml: 50 litres for 1000
                // birds gives 50.
                val mlPerBird = ((water.total / water.count) * 1000).toInt()
                // The cumulative column sums the daily ml-per-bird values, not the litre totals.
                cum += mlPerBird
                addRecordNumber(sheet, col, row, water.total.toInt().toDouble())
                addRecordNumber(sheet, col + 1, row, mlPerBird.toDouble())
                addRecordNumber(sheet, col + 2, row, cum.toDouble())

            } else {
                addRecordLabel(sheet, col, row, "")
                addRecordLabel(sheet, col + 1, row, "")
                addRecordLabel(sheet, col + 2, row, "")
            }
        }

        return col + 3
    }

    private fun addEggs(sheet: WritableSheet, data: ExportData, col: Int, startDay: Int = 0, lastDay: Int = data.lastDay): Int {
        addCaption(sheet, col, 0, "Eggs")
        sheet.mergeCells(col, 0, col + 1, 0)

        addCaption(sheet, col, 1, "good")
        addCaption(sheet, col + 1, 1, "damage")

        for (day in startDay..lastDay) {
            val row = day - startDay + 2
            val date = data.batch?.date ?: ""
            val rawDate = DateUtils.rawDateFromAgeDays(date, day)
            // Only the first egg entry for the date is written.
            val eggs = data.eggs.filter { it.date == rawDate }
            if (eggs.isNotEmpty()) {

                addRecordNumber(sheet, col, row, eggs[0].eggs.toDouble())
                addRecordNumber(sheet, col + 1, row, eggs[0].damage.toDouble())

            } else {
                addRecordLabel(sheet, col, row, "")
                addRecordLabel(sheet, col + 1, row, "")
            }
        }

        return col + 2
    }

    private fun createSales(sheet: WritableSheet, data: ExportData) {
        addCaption(sheet, 0, 0, "Date")
        addCaption(sheet, 1, 0, "Item")
        addCaption(sheet, 2, 0, "Quantity")
        addCaption(sheet, 3, 0, "Unit cost")
        addCaption(sheet, 4, 0, "Total")

        // Sales rows start at row 1 under a single header row, in list order, with plain
        // formatting and no week highlighting.
        for (i in data.sales.indices) {
            val sale = data.sales[i]
            val row = i + 1
            addLabel(sheet, 0, row, sale.date)
            addLabel(sheet, 1, row, sale.item)
            addNumber(sheet, 2, row, sale.quantity.toDouble())
            addNumber(sheet, 3, row, sale.rate.toDouble())
            addNumber(sheet, 4, row, sale.totalAmount.toDouble())
        }
    }

    private fun createExpenses(sheet: WritableSheet, data: ExportData) {
        addCaption(sheet, 0, 0, "Date")
        addCaption(sheet, 1, 0, "Category")
        addCaption(sheet, 2, 0, "Description")
        addCaption(sheet, 3, 0, "Amount")

        // Same flat layout as sales: one header row, then one row per expense in list order.
        for (i in data.expenses.indices) {
            val expense = data.expenses[i]
            val row = i + 1
            addLabel(sheet, 0, row, expense.date)
            addLabel(sheet, 1, row, expense.category)
            addLabel(sheet, 2, row, expense.description)
            addNumber(sheet, 3, row, expense.amount.toDouble())
        }
    }

    private fun addCaption(sheet: WritableSheet, column: Int, row: Int, s: String) {
        // Captions always use the bold format, so header rows 0 and 1 are never week-highlighted
        // even though isWeek(1) is true.
        val label = Label(column, row, s, arialBold)
        sheet.addCell(label)
    }

    private fun addNumber(sheet: WritableSheet, column: Int, row: Int, value: Double) {
        val number = Number(column, row, value, arial)
        sheet.addCell(number)
    }

    private fun addRecordNumber(sheet: WritableSheet, column: Int, row: Int, value: Double) {
        // Only record cells can get the week highlight; addNumber and addLabel always use the
        // plain format.
        val format =
            if (isWeek(row)) {
                this.getWeekRowFormat()
            } else {
                arial
            }
        val number = Number(column, row, value, format)
        sheet.addCell(number)
    }

    private fun addLabel(sheet: WritableSheet, column: Int, row: Int, s: String) {
        val label = Label(column, row, s, arial)
        sheet.addCell(label)
    }

    private fun addRecordLabel(sheet: WritableSheet, column: Int, row: Int, s: String) {
        val format =
            if (isWeek(row)) {
                this.getWeekRowFormat()
            } else {
                arial
            }
        val label = Label(column, row, s, format)
        sheet.addCell(label)
    }

    private fun formattingConfig() {

        // Plain format: 11pt Arial with a thin grey border on all sides, wrapped text and vertical
        // centring.
        this.arial = WritableCellFormat(arial11pt)
        arial.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.GRAY_50)
        arial.wrap = true
        arial.alignment = Alignment.GENERAL
        arial.verticalAlignment = VerticalAlignment.CENTRE

        val arial11ptBold = WritableFont(WritableFont.ARIAL, 11, WritableFont.BOLD, false, UnderlineStyle.NO_UNDERLINE)
        // Bold caption format, with the same border and wrapping as the plain format but
        // justified.
        arialBold = WritableCellFormat(arial11ptBold)
        arialBold.alignment = Alignment.JUSTIFY
        arialBold.verticalAlignment = VerticalAlignment.CENTRE
        arialBold.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.GRAY_50)
        arialBold.wrap = true

        val cv = CellView()
        cv.format = arial
        cv.format = arialBold
        cv.isAutosize = true
    }

    private fun isWeek(row: Int): Boolean {
        // True for rows 1, 8, 15 and so on. Day rows start at 2, so on a sheet starting at day 0
        // the highlighted rows hold days 6, 13, 20, which is the last day of each week block.
        return (row != 0 && (row - 1) % 7 == 0)
    }

    // Highlighted format for week rows: light yellow background, thin grey border
    private fun getWeekRowFormat(): WritableCellFormat {
        // A new format object is built on every call, so each highlighted cell gets its own
        // instance.
        val weekRowFormat = WritableCellFormat()
        weekRowFormat.setBackground(Colour.VERY_LIGHT_YELLOW)
        weekRowFormat.setFont(arial11pt)
        weekRowFormat.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.GRAY_50)
        weekRowFormat.wrap = true
        return weekRowFormat
    }


}
