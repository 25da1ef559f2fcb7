/*
 * Room queries for death records: a batch's list with the newest date first, lookups and deletes
 * by id or by batch, and the summed death count.
 */
package com.renlavan.batchmanager.data.local.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.renlavan.batchmanager.data.models.Death;

import java.util.List;

@Dao
public interface DeathDao {

    @Query("SELECT * FROM deaths WHERE batchId = :batchId ORDER BY date DESC")
    List<Death> listDeaths(String batchId);

    @Query("SELECT * FROM deaths WHERE id = :id")
    Death getDeathById(String id);

    /**
     * Saving a death whose primary key already exists replaces that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertDeath(Death death);

    @Update
    void updateDeath(Death death);

    @Query("DELETE FROM deaths WHERE id = :id")
    void deleteDeathById(String id);

    /**
     * Removes every death of the batch at once and keeps no deleted marker.
     */
    @Query("DELETE FROM deaths WHERE batchId = :batchId")
    void deleteDeaths(String batchId);

    /**
     * The number of dead birds of the batch, which the mortality screen shows as its total.
     */
    @Query("SELECT IFNULL(SUM(count), 0) FROM deaths WHERE batchId = :batchId")
    int getMortalityRate(String batchId);
}
