/*
 * Exercises the spreadsheet export under Robolectric for a signed-in user. A batch is saved
 * through the batch repository, death, egg, expense and sale rows go straight into Room, and the
 * exported .xls file is read with jxl's Workbook to check sheet names and cell text. Export is
 * reached from BatchHomeActivity's menu or by starting ExportActivity directly. It then runs
 * either through the export button, which writes a file named after the batch in the Batch Manager
 * folder of external storage, or through ExportViewModel.export with a chosen file. The newBatch,
 * follow, idle, onDisk, app and db helpers come from SignedInTest.
 */
package com.renlavan.batchmanager.fragments.export

import android.content.Intent
import android.os.Environment
import android.view.View
import androidx.lifecycle.ViewModelProvider
import android.widget.ListView
import android.widget.TextView
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.SignedInTest
import com.renlavan.batchmanager.activities.batch.BatchHomeActivity
import com.renlavan.batchmanager.activities.farm.ExportActivity
import com.renlavan.batchmanager.data.BatchDataSource
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import com.renlavan.batchmanager.data.models.Death
import com.renlavan.batchmanager.data.models.Eggs
import com.renlavan.batchmanager.data.models.Expense
import com.renlavan.batchmanager.data.models.Sale
import com.renlavan.batchmanager.viewmodels.ExportViewModel
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.ui.components.BatchEditText
import jxl.Workbook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ExportTest : SignedInTest() {

    /**
     * Formats today minus the given days as yyyy-MM-dd, for example 10 days before 2024-05-11
     * gives 2024-05-01.
     */
    private fun daysAgo(days: Int) = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        .format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -days) }.time)

    // The batch is saved as the batch form saves it (locally and in the document store), so the
    // batch picker's load from the store keeps it.
    private fun withRecords(batch: Batch, recordDay: String) = batch.also {
        RepositoryUtils.getBatchRepo(app).saveBatch(batch, object : BatchDataSource.CreateBatchCallback {
            override fun onBatchCreated(batchId: String) {}
        })
        // Lets the repository's save settle before the record rows are inserted for this batch id.
        idle()
        onDisk {
            // The 7 deaths are what the Records sheet is later expected to contain.
            db.deathDao().insertDeath(Death(batch.id, recordDay, 7, "Heat"))
            db.eggsDao().insertEggs(Eggs(batch.id, recordDay, 2, 5, 1, 100))
            // Expense and sale ids are prefixed with the batch id so rows for different batches
            // never share an id.
            db.expenseDao().insertExpense(Expense("x-${batch.id}", batch.id, batch.farmId, recordDay, "Drugs", "Vitamins", 40f, 0, "normal", 0))
            db.salesDao().insertSale(Sale(id = "s-${batch.id}", batchId = batch.id, farmId = batch.farmId, date = recordDay, item = "Manure", rate = 10f, quantity = 3))
        }
    }

    private fun export(screen: ExportActivity, batch: Batch): File {
        // Creates the external storage directory in the Robolectric file system before the export
        // writes under it.
        Environment.getExternalStorageDirectory().mkdirs()
        screen.findViewById<View>(R.id.export_button).performClick()
        // Ten idle passes give the export work time to finish before the file path is built.
        repeat(10) { idle() }
        return File(Environment.getExternalStorageDirectory().path + "/Batch Manager", "${batch.name}.xls")
    }

    /**
     * Flattens each sheet's cells, row by row, into one list of strings keyed by sheet name;
     * associate keeps the workbook's sheet order, so keys.toList() checks the order too.
     */
    private fun sheets(file: File): Map<String, List<String>> = Workbook.getWorkbook(file).let { book ->
        book.sheets.associate { sheet -> sheet.name to (0 until sheet.rows).flatMap { r -> sheet.getRow(r).map { it.contents } } }
    }

    @Test
    fun aBroilerBatchExportsItsRecordsAndSharesTheFile() {
        val batch = withRecords(newBatch("Broiler House", daysAgo(10)), daysAgo(3))
        // visible() is needed so the options menu exists when its export item is clicked.
        val home = Robolectric.buildActivity(BatchHomeActivity::class.java, Intent().putExtra("batch_id", batch.id)).setup().visible().get()
        idle()
        shadowOf(home).clickMenuItem(R.id.action_batch_export)
        val screen = follow<ExportActivity>(home)
        val file = export(screen, batch)

        val book = sheets(file)
        assertEquals(listOf("Records", "Expenses", "Sales"), book.keys.toList())
        assertTrue(book.getValue("Records").contains("7"))
        assertTrue(book.getValue("Expenses").containsAll(listOf("Drugs", "Vitamins")))
        assertTrue(book.getValue("Sales").contains("Manure"))

        screen.findViewById<View>(R.id.export_share_button).performClick()
        // The share button starts a chooser that wraps an ACTION_SEND intent, whose stream must be
        // a content URI rather than a file path.
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("content", send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.scheme)
    }

    @Test
    fun aLayerBatchInLayGetsLayingAndRearingSheets() {
        // A layer batch started 150 days ago, with records two days old, is expected to get
        // separate Laying and Rearing sheets.
        val batch = withRecords(newBatch("Layer House", daysAgo(150), "Layers"), daysAgo(2))
        val screen = Robolectric.buildActivity(ExportActivity::class.java,
            Intent(app, ExportActivity::class.java).putExtra("farm_id", batch.id)).setup().visible().get()
        idle()
        val book = sheets(export(screen, batch))
        assertEquals(listOf("Laying", "Rearing", "Expenses", "Sales"), book.keys.toList())
        assertTrue(book.getValue("Laying").contains("65"))
    }

    @Test
    fun anExportIsWrittenToTheFileItIsGiven() {
        val batch = withRecords(newBatch("Chosen House", daysAgo(10)), daysAgo(3))
        val screen = Robolectric.buildActivity(ExportActivity::class.java,
            Intent(app, ExportActivity::class.java).putExtra("farm_id", batch.id)).setup().visible().get()
        idle()
        val chosen = File(app.filesDir, "chosen.xls")
        // ViewModelProvider on the activity returns the ViewModel the screen already holds, and
        // the export goes to the given file with no-op callbacks.
        ViewModelProvider(screen)[ExportViewModel::class.java].export(chosen, {}, {})
        repeat(10) { idle() }
        // The file passed in gets the same three sheets as a button export of a broiler batch.
        assertEquals(listOf("Records", "Expenses", "Sales"), sheets(chosen).keys.toList())
    }

    // The batch picker open while the screen turns closes; the field's next tap opens one that picks.
    @Test
    fun aBatchPickerOpenWhileTheScreenTurnsClosesAndTheNextOnePicks() {
        withRecords(newBatch("Turned House", daysAgo(10)), daysAgo(2))
        val turned = Robolectric.buildActivity(ExportActivity::class.java,
            Intent(app, ExportActivity::class.java).putExtra("farm_id", PreferenceUtils.getFarmId())).setup().visible()
        idle()
        turned.get().findViewById<View>(R.id.select_batch_input).performClick()
        idle()
        // recreate() destroys and rebuilds the activity, as a rotation does, while the picker is
        // open.
        turned.recreate()
        idle()
        // No picker dialog fragment is left in the fragment manager after the rebuild.
        assertTrue(turned.get().supportFragmentManager.fragments.none { it is BatchEditText.ExpenseCategoryDialog })
        turned.get().findViewById<View>(R.id.select_batch_input).performClick()
        idle()
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.options_list)
        // The row is found by its text, so other entries in the picker do not affect which
        // position is clicked.
        val at = (0 until list.adapter.count).first { list.adapter.getItem(it) == "Turned House" }
        // performItemClick needs a row view, so one is built from the adapter for that position.
        list.performItemClick(list.adapter.getView(at, null, list), at, at.toLong())
        idle()
        assertEquals("Turned House", turned.get().findViewById<TextView>(R.id.select_batch_input).text.toString())
    }
}
