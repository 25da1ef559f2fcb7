/*
 * Room access to the weight table, whose weight StatisticsDao reads as kg and averages per date.
 * Inserts replace rows with the same primary key, and update and delete match rows by that key.
 * The reads are LiveData that re-run on table change. listWeight gives the newest date first, and
 * getWeightById emits null when no row matches.
 */
package com.renlavan.batchmanager.data.local.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.renlavan.batchmanager.data.models.Weight;

import java.util.List;

@Dao
public interface WeightDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Weight weight);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Weight> weights);

    @Update
    void update(Weight weight);

    @Query("SELECT * FROM weight WHERE batchId = :batchId ORDER BY date DESC")
    LiveData<List<Weight>> listWeight(String batchId);

    @Query("SELECT * FROM weight WHERE id = :id")
    LiveData<Weight> getWeightById(String id);

    @Delete
    void deleteWeight(Weight weight);

    @Query("DELETE FROM weight WHERE batchId = :batchId")
    void deleteAllWeight(String batchId);
}
