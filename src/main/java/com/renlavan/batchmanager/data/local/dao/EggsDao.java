/*
 * Room queries for egg records: per-batch lists with the newest date first, lookups, deletes, and
 * the per-batch sums of eggs and damage.
 */
package com.renlavan.batchmanager.data.local.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.renlavan.batchmanager.data.models.EggCount;
import com.renlavan.batchmanager.data.models.Eggs;

import java.util.List;

@Dao
public interface EggsDao {

    @Query("SELECT * FROM eggs WHERE batchId = :batchId ORDER BY date DESC")
    List<Eggs> listEggs(String batchId);

    @Query("SELECT * FROM eggs WHERE id = :id")
    Eggs getEggsById(String id);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertEggs(Eggs eggs);

    @Update
    void updateEggs(Eggs eggs);

    @Query("DELETE FROM eggs WHERE id = :id")
    void deleteEggsById(String id);

    @Query("DELETE FROM eggs WHERE batchId = :batchId")
    void deleteEggs(String batchId);

    /**
     * Both sums come from one pass and map by alias onto EggCount's total and damage; IFNULL turns
     * a batch with no rows into 0 and 0 instead of nulls.
     */
    @Query("SELECT IFNULL(SUM(eggs), 0) AS total, IFNULL(SUM(damage), 0) AS damage FROM eggs WHERE batchId = :batchId")
    EggCount getTotalEggs(String batchId);
}
