/*
 * Room queries for farm and batch expenses, with LiveData lists for screens and blocking reads for
 * totals and sync. Reads skip rows marked deleted. getNew, getUpdated and getTrash pick out what a
 * sync would send, and clearTrash drops the marked rows.
 */
package com.renlavan.batchmanager.data.local.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.renlavan.batchmanager.data.models.Expense;

import java.util.List;

/**
 * Expenses of farms and batches. A deleted expense stays as status 'deleted' until the server
 * has been told (getTrash, clearTrash).
 */
@Dao
public interface ExpenseDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertExpense(Expense expense);

    /**
     * The bulk form of insertExpense; rows whose keys already exist are overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAllExpenses(List<Expense> expenses);

    @Query("SELECT * FROM expenses WHERE farmId = :farmId AND status != 'deleted' ORDER BY date DESC")
    LiveData<List<Expense>> listFarmExpenses(String farmId);

    @Query("SELECT * FROM expenses WHERE batchId = :batchId AND status != 'deleted' ORDER BY date DESC")
    LiveData<List<Expense>> listBatchExpenses(String batchId);

    /**
     * Takes the first seven characters of each date, one entry per distinct value, newest first;
     * for year-month-day text, that is one entry per month.
     */
    @Query("SELECT DISTINCT substr(date, 1, 7) FROM expenses WHERE farmId = :farmId AND status != 'deleted' ORDER BY 1 DESC")
    LiveData<List<String>> listExpensesMonths(String farmId);

    @Query("SELECT * FROM expenses WHERE id = :id AND status != 'deleted'")
    LiveData<Expense> getLiveExpenseById(String id);

    @Update
    void updateExpense(Expense expense);

    /**
     * BETWEEN includes both ends and compares the stored dates as text against from and to.
     */
    @Query("SELECT * FROM expenses WHERE farmId = :farmId AND date BETWEEN :from AND :to AND status != 'deleted' ORDER BY date DESC")
    LiveData<List<Expense>> filterFarmExpenses(String farmId, String from, String to);

    @Query("SELECT * FROM expenses WHERE batchId = :batchId AND date BETWEEN :from AND :to AND status != 'deleted' ORDER BY date DESC")
    LiveData<List<Expense>> filterBatchExpenses(String batchId, String from, String to);

    /** Rows marked deleted stay: they tell the next sync what to trash on the server. */
    @Query("DELETE FROM expenses WHERE farmId = :farmId AND IFNULL(status, '') != 'deleted'")
    void deleteFarmExpenses(String farmId);

    @Query("SELECT * FROM expenses WHERE batchId = :batchId AND status != 'deleted'")
    List<Expense> listExpenses(String batchId);

    @Query("SELECT * FROM expenses WHERE id = :id AND status != 'deleted'")
    Expense getExpenseById(String id);

    /**
     * Unlike deleteExpenseById, this removes the batch's rows outright, marked ones included.
     */
    @Query("DELETE FROM expenses WHERE batchId = :batchId")
    void deleteExpenses(String batchId);

    @Query("UPDATE expenses SET status = 'deleted' WHERE id = :id")
    void deleteExpenseById(String id);

    /**
     * IFNULL gives 0 for a batch with no live expenses; amounts of 10.5 and 4.5 give 15.0.
     */
    @Query("SELECT IFNULL(SUM(amount), 0) FROM expenses WHERE batchId = :batchId AND status != 'deleted'")
    float getTotalExpenses(String batchId);

    /**
     * Expenses the server has not yet given an id.
     */
    @Query("SELECT * FROM expenses WHERE serverId = 0 AND status != 'deleted'")
    List<Expense> getNew();

    /**
     * Synced expenses whose lastModified has been reset to 0.
     */
    @Query("SELECT * FROM expenses WHERE serverId != 0 AND lastModified = 0 AND status != 'deleted'")
    List<Expense> getUpdated();

    @Query("SELECT * FROM expenses WHERE status != 'deleted'")
    List<Expense> getLocal();

    /**
     * Marked rows with no server id are left out, since there is nothing to trash on the server.
     */
    @Query("SELECT serverId FROM expenses WHERE status = 'deleted' AND serverId != 0")
    List<Long> getTrash();

    /**
     * Includes marked rows, and gives 0 for an empty table.
     */
    @Query("SELECT IFNULL(MAX(serverId), 0) FROM expenses")
    long getLastServerId();

    /**
     * Drops every marked row; calling it before getTrash leaves that query nothing to return.
     */
    @Query("DELETE FROM expenses WHERE status = 'deleted'")
    void clearTrash();
}
