/*
 * Room queries for batches, their users and their per-day records, plus the lists a sync needs.
 * Reads of batches hide rows marked deleted, while the trash query and the highest-server-id query
 * still see them. Clearing a batch's records takes one call per table.
 */
package com.renlavan.batchmanager.data.local.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.renlavan.batchmanager.data.models.Batch;
import com.renlavan.batchmanager.data.models.BatchUser;
import com.renlavan.batchmanager.data.models.Death;
import com.renlavan.batchmanager.data.models.Eggs;
import com.renlavan.batchmanager.data.models.Feeds;
import com.renlavan.batchmanager.data.models.Water;
import com.renlavan.batchmanager.data.models.Weight;

import java.util.List;

/**
 * Batches, their users and the records deleted with them. A deleted batch stays as status
 * 'deleted' until the server has been told (getTrash).
 */
@Dao
public interface BatchDao {

    /**
     * IFNULL makes a row with no status count as not deleted; without it, NULL != 'deleted' yields
     * NULL and the row would drop out.
     */
    @Query("SELECT * FROM batches WHERE IFNULL(status, '') != 'deleted'")
    List<Batch> getAllBatches();

    /**
     * Returns only the closed batches of one farm; the equality test already excludes deleted
     * ones.
     */
    @Query("SELECT * FROM batches WHERE farmId = :farmId AND status = 'closed'")
    List<Batch> getArchivedBatches(String farmId);

    /**
     * A deleted batch reads as null here, the same as a missing one.
     */
    @Query("SELECT * FROM batches WHERE id = :id AND IFNULL(status, '') != 'deleted'")
    Batch getBatchById(String id);

    /**
     * REPLACE overwrites a batch whose primary key already exists instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertBatch(Batch batch);

    @Update
    void updateBatch(Batch batch);

    /** Rows marked deleted stay: they tell the next sync what to trash on the server. */
    @Query("DELETE FROM batches WHERE farmId = :farmId AND IFNULL(status, '') != 'deleted'")
    void deleteAllMyBatches(String farmId);

    /**
     * Clears cached batches of every farm except the given one, again keeping the deleted markers.
     */
    @Query("DELETE FROM batches WHERE farmId != :farmId AND IFNULL(status, '') != 'deleted'")
    void deleteAllOtherBatches(String farmId);

    @Query("DELETE FROM vaccination_checks WHERE batchId = :batchId")
    void deleteVaccinationChecks(String batchId);

    /**
     * The batch's records and users are not touched; the per-table deletes below handle those.
     */
    @Query("UPDATE batches SET status = 'deleted' WHERE id = :id")
    void deleteBatchById(String id);

    /**
     * This and the next four queries delete for good, leaving no deleted marker for a sync.
     */
    @Query("DELETE FROM deaths WHERE batchId = :batchId")
    void deleteDeaths(String batchId);

    @Query("DELETE FROM eggs WHERE batchId = :batchId")
    void deleteEggs(String batchId);

    @Query("DELETE FROM expenses WHERE batchId = :batchId")
    void deleteExpenses(String batchId);

    @Query("DELETE FROM feeds WHERE batchId = :batchId")
    void deleteFeeds(String batchId);

    @Query("DELETE FROM sales WHERE batchId = :batchId")
    void deleteSales(String batchId);

    /**
     * A batch user whose key already exists is overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void addBatchUser(BatchUser user);

    @Query("DELETE FROM batch_users WHERE batchId = :batchId AND userId = :userId")
    void removeBatchUser(String batchId, String userId);

    @Query("SELECT * FROM batch_users WHERE batchId = :batchId")
    List<BatchUser> getBatchUsers(String batchId);

    /**
     * LIMIT 1 returns a single row, or null when the user is not on the batch.
     */
    @Query("SELECT * FROM batch_users WHERE batchId = :batchId AND userId = :userId LIMIT 1")
    BatchUser getBatchUser(String batchId, String userId);

    @Update
    void updateBatchUser(BatchUser user);

    @Query("DELETE FROM batch_users WHERE batchId = :batchId")
    void deleteALlBatchUsers(String batchId);

    /**
     * Batches the server has not given an id yet.
     */
    @Query("SELECT * FROM batches WHERE serverId = 0 AND IFNULL(status, '') != 'deleted'")
    List<Batch> getNew();

    /**
     * Synced batches edited here since: an edit resets lastModified to 0.
     */
    @Query("SELECT * FROM batches WHERE serverId != 0 AND lastModified = 0 AND IFNULL(status, '') != 'deleted'")
    List<Batch> getUpdated();

    /**
     * Uses the same filter as getAllBatches.
     */
    @Query("SELECT * FROM batches WHERE IFNULL(status, '') != 'deleted'")
    List<Batch> getLocal();

    /**
     * Only batches that reached the server have an id to trash; a batch marked deleted with
     * serverId 0 never appears here.
     */
    @Query("SELECT serverId FROM batches WHERE status = 'deleted' AND serverId != 0")
    List<Long> getTrash();

    /**
     * Counts deleted rows too and gives 0 for an empty table; server ids 0, 12 and 40 give 40.
     */
    @Query("SELECT IFNULL(MAX(serverId), 0) FROM batches")
    long getLastServerId();

    /**
     * This is an exact text match, so today must be passed in the same format as the stored dates.
     * This and the next four queries find a batch's records for one day.
     */
    @Query("SELECT * FROM feeds WHERE batchId = :batchId AND date = :today")
    List<Feeds> todayFeeds(String batchId, String today);

    @Query("SELECT * FROM water WHERE batchId = :batchId AND date = :today")
    List<Water> todayWater(String batchId, String today);

    @Query("SELECT * FROM weight WHERE batchId = :batchId AND date = :today")
    List<Weight> todayWeight(String batchId, String today);

    @Query("SELECT * FROM deaths WHERE batchId = :batchId AND date = :today")
    List<Death> todayDeaths(String batchId, String today);

    @Query("SELECT * FROM eggs WHERE batchId = :batchId AND date = :today")
    List<Eggs> todayEggs(String batchId, String today);
}
