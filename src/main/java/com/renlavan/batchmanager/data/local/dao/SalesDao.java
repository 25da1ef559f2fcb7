/*
 * Room access to the sales table, for both the screen reads and the queries a sync with the server
 * uses. The reads filter marked rows with status != 'deleted'. SQL treats that test as false for a
 * NULL status, so such rows are hidden too; only deleteFarmSales guards it with IFNULL. The sync
 * reads return plain lists on the calling thread.
 */
package com.renlavan.batchmanager.data.local.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.renlavan.batchmanager.data.models.Sale;

import java.util.List;

/**
 * Sales of farms and batches. A deleted sale stays as status 'deleted' until the server has been
 * told (getTrash, clearTrash).
 */
@Dao
public interface SalesDao {

    /**
     * IFNULL turns the SUM over no rows into 0. Example: sales of 3 at 100 and 2 at 50 give 400.
     */
    @Query("SELECT IFNULL(SUM(rate * quantity), 0) FROM sales WHERE batchId = :batchId AND status != 'deleted'")
    float totalSales(String batchId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertSale(Sale sale);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAllSales(List<Sale> sales);

    @Query("SELECT * FROM sales WHERE farmId = :farmId AND status != 'deleted' ORDER BY date DESC")
    LiveData<List<Sale>> listFarmSales(String farmId);

    /**
     * BETWEEN includes both ends and compares the stored date text in text order, so a sale dated
     * exactly from or to is listed.
     */
    @Query("SELECT * FROM sales WHERE farmId = :farmId AND date BETWEEN :from AND :to AND status != 'deleted' ORDER BY date DESC")
    LiveData<List<Sale>> filterSales(String farmId, String from, String to);

    @Query("SELECT * FROM sales WHERE batchId = :batchId AND date BETWEEN :from AND :to AND status != 'deleted' ORDER BY date DESC")
    LiveData<List<Sale>> filterBatchSales(String batchId, String from, String to);

    @Query("SELECT * FROM sales WHERE batchId = :batchId AND status != 'deleted' ORDER BY date DESC")
    LiveData<List<Sale>> listBatchSales(String batchId);

    @Query("SELECT * FROM sales WHERE id = :id AND status != 'deleted'")
    LiveData<Sale> getLiveSaleById(String id);

    @Update
    void updateSale(Sale sale);

    /**
     * Unlike deleteFarmSales, this and deleteSales also remove rows marked deleted, so their
     * serverIds never reach getTrash.
     */
    @Query("DELETE FROM sales WHERE batchId = :batchId")
    void deleteAllForBatch(String batchId);

    /** Rows marked deleted stay: they tell the next sync what to trash on the server. */
    @Query("DELETE FROM sales WHERE farmId = :farmId AND IFNULL(status, '') != 'deleted'")
    void deleteFarmSales(String farmId);

    @Query("SELECT * FROM sales WHERE batchId = :batchId AND status != 'deleted'")
    List<Sale> getSales(String batchId);

    @Query("SELECT * FROM sales WHERE id = :id AND status != 'deleted'")
    Sale getSaleById(String id);

    @Query("DELETE FROM sales WHERE batchId = :batchId")
    void deleteSales(String batchId);

    /**
     * Only the status changes; the row keeps its serverId for getTrash and is hidden from every
     * read that filters status.
     */
    @Query("UPDATE sales SET status = 'deleted' WHERE id = :id")
    void deleteSaleById(String id);

    /**
     * A sale counts as new while its serverId is still 0.
     */
    @Query("SELECT * FROM sales WHERE serverId = 0 AND status != 'deleted'")
    List<Sale> getNew();

    /**
     * Updated means the sale already has a serverId but its lastModified is back at 0.
     */
    @Query("SELECT * FROM sales WHERE serverId != 0 AND lastModified = 0 AND status != 'deleted'")
    List<Sale> getUpdated();

    @Query("SELECT * FROM sales WHERE status != 'deleted'")
    List<Sale> getLocal();

    @Query("SELECT serverId FROM sales WHERE status = 'deleted' AND serverId != 0")
    List<Long> getTrash();

    /**
     * Marked rows count too, and an empty table gives 0; the result is the highest serverId
     * stored, not a count.
     */
    @Query("SELECT IFNULL(MAX(serverId), 0) FROM sales")
    long getLastServerId();

    /**
     * Also removes marked rows with serverId 0, which getTrash never returns.
     */
    @Query("DELETE FROM sales WHERE status = 'deleted'")
    void clearTrash();
}
