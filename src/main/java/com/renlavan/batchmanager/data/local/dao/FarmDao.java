/*
 * Room access to the farms table. getFarms and getFarm run their queries on the calling thread.
 * getAllFarms and getFarmById defer those queries into RxJava Singles, so nothing runs until
 * someone subscribes, and the work happens on the subscribing scheduler.
 */
package com.renlavan.batchmanager.data.local.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.renlavan.batchmanager.data.models.Farm;

import java.util.List;

import io.reactivex.Single;

/**
 * Farms of the signed-in user. The Rx reads wrap plain queries; a missing farm ends in onError.
 */
@Dao
public interface FarmDao {

    /**
     * A user with no farms gives an empty list, which getAllFarms emits as a normal success.
     */
    @Query("SELECT * FROM farms WHERE userId = :userId")
    List<Farm> getFarms(String userId);

    @Query("SELECT * FROM farms WHERE id = :id")
    Farm getFarm(String id);

    default Single<List<Farm>> getAllFarms(String userId) {
        return Single.fromCallable(() -> getFarms(userId));
    }

    default Single<Farm> getFarmById(String id) {
        return Single.fromCallable(() -> getFarm(id));
    }

    /**
     * REPLACE removes any row with the same primary key before inserting, so creating a farm under
     * an existing id overwrites it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void createFarm(Farm farm);

    @Update
    void updateFarm(Farm farm);

    @Query("DELETE FROM farms WHERE id = :id")
    void deleteFarmById(String id);
}
