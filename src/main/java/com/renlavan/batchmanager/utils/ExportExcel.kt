/*
 * Builds a spreadsheet file of a batch's daily records using the jxl library. The constructor
 * opens a writable workbook on the given path. write then builds the shared cell formats, lays out
 * one or two sheets depending on batch type, and writes and closes the workbook. Each sheet is
 * filled left to right by a chain of add helpers. Each helper puts its captions in rows 0 and 1,
 * fills day rows from row 2, and returns the next free column for the next helper.
 */
package com.renlavan.batchmanager.utils

import com.renlavan.batchmanager.data.models.Expense
import com.renlavan.batchmanager.data.models.Sale
import com.renlavan.batchmanager.data.models.exports.ExportData
import com.renlavan.batchmanager.data.models.exports.Exports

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
import jxl.write.WriteException
import jxl.write.biff.RowsExceededException

class ExportExcel(val path: String) {
  private val arial11pt: WritableFont = WritableFont(WritableFont.ARIAL, 11)
  /**
   * Assigned only in formattingConfig, so every add helper must run after it; write keeps that
   * order.
   */
  private lateinit var arial: WritableCellFormat
  private lateinit var arialBold: WritableCellFormat
  private val file: File
  private val workbook: WritableWorkbook

  /**
   * Formats must exist before any cell is added; closing after write releases the workbook, and
   * the returned File is the same object opened in init.
   */
  fun write(data: Exports): File {
    formattingConfig()
    createRecords(data)
    workbook.write()
    workbook.close()
    return file
  }

  private fun createRecords(data: Exports) {
    // Only the exact string "Layers" selects the layer layout; any other type gets the broiler
    // sheet.
    if (data.batch.type == "Layers") {
      createLayerRecords(data)
    } else {
      createBroilerRecords(data)
    }
  }

  private fun createBroilerRecords(data: Exports) {
    // Column trace: dates 0–1, mortality 2–4, weight 5–6, feeds 7–9, water 10–12, each start taken
    // from the previous helper's return value.
    workbook.createSheet("Records", 0)
    val sheet: WritableSheet = workbook.getSheet(0)
    addDates(sheet, data, 0).also { column ->
      addMortality(sheet, data, column).also { column ->
        addWeight(sheet, data, column).also { column ->
          addFeeds(sheet, data, column).also { column ->
            addWater(sheet, data, column)
          }
        }
      }
    }
  }

  private fun createLayerRecords(data: Exports) {
    // Starting at -1 with pre-increment gives Laying index 0 when present, pushing Rearing to 1;
    // otherwise Rearing is index 0.
    var index = -1
    if (data.isLaying) {
      workbook.createSheet("Laying", ++index)
      val sheet: WritableSheet = workbook.getSheet(index)
      createLaying(sheet, data)
    }
    workbook.createSheet("Rearing", ++index)
    val sheet: WritableSheet = workbook.getSheet(index)
    createRearing(sheet, data)
  }

  private fun createRearing(sheet: WritableSheet, data: Exports) {
    addDates(sheet, data, 0).also { column ->
      addMortality(sheet, data, column).also { column ->
        addFeeds(sheet, data, column).also { column ->
          addWater(sheet, data, column).also { column ->
            addWeight(sheet, data, column)
          }
        }
      }
    }
  }

  private fun createLaying(sheet: WritableSheet, data: Exports) {
    addDates(sheet, data, 0).also { column ->
      addMortality(sheet, data, column).also { column ->
        addEggs(sheet, data, column).also { column ->
          addFeeds(sheet, data, column).also { column ->
            addWater(sheet, data, column).also { column ->
              addWeight(sheet, data, column)
            }
          }
        }
      }
    }
  }

  /**
   * A day key k lands in row k+2 below the two caption rows, labelled "Day k+1", so key 0 gives
   * row 2, "Day 1"; always consumes two columns.
   */
  private fun addDates(sheet: WritableSheet, data: Exports, col: Int): Int {
    var column: Int = col
    val days = data.days

    addCaption(sheet, column, 0, "Date")
    addCaption(sheet, ++column, 0, "Days")

    days.entries.forEach { (key, value) ->
      addRecordLabel(sheet, col, key + 2, value)
      addRecordLabel(sheet, col + 1, key + 2, "Day " + (key + 1))
    }
    return col + 2
  }

  private fun addMortality(sheet: WritableSheet, data: Exports, col: Int): Int {
    val deaths = data.sortedData["deaths"] ?: mapOf()
    var column: Int = col
    var totalDeaths = 0
    var cumulativeDeaths: Int
    var deathRate: Int
    addCaption(sheet, column, 0, "Mortality")
    // Merges the caption over the count and cum columns; column is now col+1, and the next
    // ++column moves to col+2 for the rate.
    sheet.mergeCells(column, 0, ++column, 0)
    addCaption(sheet, column - 1, 1, "count")
    addCaption(sheet, column, 1, "cum")
    addCaption(sheet, ++column, 1, "rate(%)")

    // The running total follows the map's iteration order, so cum and rate depend on entries
    // arriving in day order.
    for ((key, dayDeaths) in deaths) {
      totalDeaths += dayDeaths.toInt()
      cumulativeDeaths = totalDeaths
      // Integer division truncates the percentage: 3 cumulative deaths of 200 birds gives 300/200
      // = 1.
      deathRate = (cumulativeDeaths * 100) / data.batch.quantity

      addRecordNumber(sheet, column - 2, key + 2, dayDeaths.toInt().toDouble())
      addRecordNumber(sheet, column - 1, key + 2, cumulativeDeaths.toDouble())
      addRecordNumber(sheet, column, key + 2, deathRate.toDouble())
    }

    return column + 1
  }

  /**
   * Writes two columns and returns col+2.
   */
  private fun addWeight(sheet: WritableSheet, data: Exports, col: Int): Int {
    val weights = data.sortedData["weight"] ?: mapOf()
    var column: Int = col
    var lastAverage = 0f
    var newAverageGain: Int

    addCaption(sheet, column, 0, "Body Weight")
    sheet.mergeCells(column, 0, ++column, 0)
    addCaption(sheet, column - 1, 1, "avg (gm)")
    addCaption(sheet, column, 1, "gain (gm)")

    // Gain is today's average minus the previous entry's, starting from 0, so readings 120 then
    // 180 give gains 120 and 60; both values are truncated toward zero.
    weights.entries.forEach { (key, value) ->
      newAverageGain = (value - lastAverage).toInt()
      addRecordNumber(sheet, column - 1, key + 2, value.toInt().toDouble())
      addRecordNumber(sheet, column, key + 2, newAverageGain.toDouble())

      lastAverage = value
    }
    return column + 1
  }

  /**
   * Caption spans three columns; column ends at col+2 and col+3 is returned.
   */
  private fun addFeeds(sheet: WritableSheet, data: Exports, col: Int): Int {
    val feeds = data.sortedData["feeds"] ?: mapOf()
    var column: Int = col
    var cum = 0f

    addCaption(sheet, column, 0, "Feeds")
    sheet.mergeCells(column, 0, column + 2, 0)
    addCaption(sheet, column, 1, "total(kg)")
    addCaption(sheet, ++column, 1, "gm/bird")
    addCaption(sheet, ++column, 1, "cum")

    // cum is a running float sum in iteration order: 2.5 then 3.0 gives 2.5 then 5.5, while the
    // middle column shows the truncated 2 and 3.
    feeds.entries.forEach { (key, value) ->
      cum += value
      addRecordNumber(sheet, column - 2, key + 2, 0.0)
      addRecordNumber(sheet, column - 1, key + 2, value.toInt().toDouble())
      addRecordNumber(sheet, column, key + 2, cum.toDouble())
    }
    return column + 1
  }

  private fun addWater(sheet: WritableSheet, data: Exports, col: Int): Int {
    val water = data.sortedData["water"] ?: mapOf()
    var column: Int = col
    var cum = 0f

    addCaption(sheet, column, 0, "Water")
    sheet.mergeCells(column, 0, column + 2, 0)
    addCaption(sheet, column, 1, "total(ltr)")
    addCaption(sheet, ++column, 1, "ml/bird")
    addCaption(sheet, ++column, 1, "cum")

    // Unlike addFeeds, the daily water value is written without truncation.
    water.entries.forEach { (key, value) ->
      cum += value
      addRecordNumber(sheet, column - 2, key + 2, 0.0)
      addRecordNumber(sheet, column - 1, key + 2, value.toDouble())
      addRecordNumber(sheet, column, key + 2, cum.toDouble())
    }
    return column + 1
  }

  /**
   * Writes two columns and returns col+2.
   */
  private fun addEggs(sheet: WritableSheet, data: Exports, col: Int): Int {
    val eggs = data.sortedData["eggs"] ?: mapOf()
    var column: Int = col

    addCaption(sheet, column, 0, "Eggs")
    sheet.mergeCells(column, 0, ++column, 0)
    addCaption(sheet, column - 1, 1, "good")
    addCaption(sheet, column, 1, "damage")

    eggs.entries.forEach { (key, value) ->
      addRecordNumber(sheet, column - 1, key + 2, value.toDouble())
      addRecordNumber(sheet, column, key + 2, 0.0)
    }

    return column + 1
  }

  /**
   * The row counter is pre-incremented, so the first sale lands in row 1 under the captions; cells
   * use the plain format with no weekly highlight.
   */
  @Suppress("unused")
  private fun createSales(sheet: WritableSheet, data: ExportData) {
    addCaption(sheet, 0, 0, "Date")
    addCaption(sheet, 1, 0, "Item")
    addCaption(sheet, 2, 0, "Quantity")
    addCaption(sheet, 3, 0, "Unit cost")
    addCaption(sheet, 4, 0, "Total")

    var row = 0
    data.sales.forEach {
      ++row
      addLabel(sheet, 0, row, it.date)
      addLabel(sheet, 1, row, it.item)
      addNumber(sheet, 2, row, it.quantity.toDouble())
      addNumber(sheet, 3, row, it.rate.toDouble())
      addNumber(sheet, 4, row, it.totalAmount.toDouble())
    }
  }

  /**
   * Same layout rule as createSales: captions in row 0, one expense per row from row 1, plain
   * format.
   */
  @Suppress("unused")
  private fun createExpenses(sheet: WritableSheet, data: ExportData) {
    addCaption(sheet, 0, 0, "Date")
    addCaption(sheet, 1, 0, "Category")
    addCaption(sheet, 2, 0, "Description")
    addCaption(sheet, 3, 0, "Amount")

    var row = 0
    data.expenses.forEach {
      ++row
      addLabel(sheet, 0, row, it.date)
      addLabel(sheet, 1, row, it.category)
      addLabel(sheet, 2, row, it.description)
      addNumber(sheet, 3, row, it.amount.toDouble())
    }
  }

  /**
   * With day k in row k+2, this is true for rows 8, 15, 22…, the rows of Day 7, Day 14 and so on;
   * row 1 would also match, but only captions go there.
   */
  private fun isWeek(row: Int) = row != 0 && (row - 1) % 7 == 0

  @Throws(WriteException::class, RowsExceededException::class)
  private fun addCaption(sheet: WritableSheet, column: Int, row: Int, s: String) {
    val label = Label(column, row, s, arialBold)
    sheet.addCell(label)
  }

  @Throws(WriteException::class, RowsExceededException::class)
  private fun addNumber(sheet: WritableSheet, column: Int, row: Int, value: Double) {
    val number = Number(column, row, value, arial)
    sheet.addCell(number)
  }

  @Throws(WriteException::class, RowsExceededException::class)
  private fun addRecordNumber(sheet: WritableSheet, column: Int, row: Int, value: Double) {
    Number(
      column,
      row,
      value,
      if (isWeek(row)) {
        // A fresh format object is built for each highlighted cell rather than shared like arial.
        WritableCellFormat().apply {
          setBackground(Colour.VERY_LIGHT_YELLOW)
          setFont(arial11pt)
          setBorder(Border.ALL, BorderLineStyle.THIN, Colour.GRAY_50)
          setWrap(true)
        }
      } else arial
    ).let { number ->
      sheet.addCell(number)
    }
  }

  @Throws(WriteException::class, RowsExceededException::class)
  private fun addLabel(sheet: WritableSheet, column: Int, row: Int, s: String) {
    val label = Label(column, row, s, arial)
    sheet.addCell(label)
  }

  @Throws(WriteException::class, RowsExceededException::class)
  private fun addRecordLabel(sheet: WritableSheet, column: Int, row: Int, s: String) {
    Label(
      column,
      row,
      s,
      if (isWeek(row)) {
        WritableCellFormat().apply {
          setBackground(Colour.VERY_LIGHT_YELLOW)
          setFont(arial11pt)
          setBorder(Border.ALL, BorderLineStyle.THIN, Colour.GRAY_50)
          setWrap(true)
        }
      } else arial
    ).let { label ->
      sheet.addCell(label)
    }
  }

  @Throws(WriteException::class)
  private fun formattingConfig() {
    // Body cells: 11pt Arial, thin grey border on every side, wrapped text, vertically centred.
    WritableCellFormat(arial11pt).apply {
      setBorder(Border.ALL, BorderLineStyle.THIN, Colour.GRAY_50)
      setWrap(true)
      setAlignment(Alignment.GENERAL)
      setVerticalAlignment(VerticalAlignment.CENTRE)
    }.let { t -> arial = t }

    // Caption cells: the same border, wrap and vertical centring, but bold and justified.
    WritableFont(WritableFont.ARIAL, 11, WritableFont.BOLD, false, UnderlineStyle.NO_UNDERLINE).let { wf ->
      WritableCellFormat(wf).apply {
        setAlignment(Alignment.JUSTIFY)
        setVerticalAlignment(VerticalAlignment.CENTRE)
        setBorder(Border.ALL, BorderLineStyle.THIN, Colour.GRAY_50)
        setWrap(true)
      }.let { t -> arialBold = t }
    }

    CellView().let { cv ->
      cv.format = arial
      cv.format = arialBold
      cv.isAutosize = true
    }
  }

  init {
    val ws = WorkbookSettings().apply { setLocale(Locale("en", "EN")) }
    // file must be assigned before createWorkbook, which targets this path.
    file = File(path)
    workbook = Workbook.createWorkbook(file, ws)
  }
}
