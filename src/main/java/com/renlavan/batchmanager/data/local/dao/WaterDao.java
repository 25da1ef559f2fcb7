/*
 * Room access to the water table, whose quantity StatisticsDao treats as litres. Inserts replace
 * rows with the same primary key, and update and delete match rows by that key. The reads are
 * LiveData that re-run on table change. listWater gives the newest date first, and getWaterById
 * emits null when no row matches.
 */
package com.renlavan.batchmanager.data.local.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.renlavan.batchmanager.data.models.Water;

import java.util.List;

@Dao
public interface WaterDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Water water);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Water> waters);

    @Update
    void update(Water water);

    @Query("SELECT * FROM water WHERE batchId = :batchId ORDER BY date DESC")
    LiveData<List<Water>> listWater(String batchId);

    @Query("SELECT * FROM water WHERE id = :id")
    LiveData<Water> getWaterById(String id);

    @Delete
    void deleteWater(Water water);

    @Query("DELETE FROM water WHERE batchId = :batchId")
    void deleteAllWater(String batchId);
}
