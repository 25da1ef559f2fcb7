/*
 * Room access to two feed tables: feeds, read and written as Feeds, and old_feeds, read and
 * written as Feeding. Every insert replaces a row with the same primary key. The list reads are
 * LiveData that re-run whenever their table changes, newest date first.
 */
package com.renlavan.batchmanager.data.local.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.renlavan.batchmanager.data.models.Feeding;
import com.renlavan.batchmanager.data.models.Feeds;

import java.util.List;

@Dao
public interface FeedsDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Feeds feeds);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Feeds> feeds);

    /**
     * Fills old_feeds. No method here copies rows between the two tables, and deleteAllFeeds
     * clears feeds alone.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAllOldFeeds(List<Feeding> feeds);

    @Update
    void update(Feeds feeds);

    @Query("SELECT * FROM feeds WHERE batchId = :batchId ORDER BY date DESC")
    LiveData<List<Feeds>> listFeeds(String batchId);

    @Query("SELECT * FROM old_feeds WHERE batchId = :batchId ORDER BY date DESC")
    LiveData<List<Feeding>> listOldFeeds(String batchId);

    @Query("SELECT * FROM feeds WHERE id = :id")
    LiveData<Feeds> getFeedsById(String id);

    @Delete
    void deleteFeeds(Feeds feeds);

    @Query("DELETE FROM feeds WHERE batchId = :batchId")
    void deleteAllFeeds(String batchId);
}
