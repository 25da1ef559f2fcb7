/*
 * Declares the batch store: loading, observing, creating, updating, closing and deleting a farm's
 * batches, plus the users attached to each batch. Batch lists and single batches answer through
 * this interface's own callbacks, which report no data through onDataNotAvailable, while batch
 * users reuse BaseDataSource's load and item callbacks.
 */
package com.renlavan.batchmanager.data;

import com.renlavan.batchmanager.data.models.Batch;
import com.renlavan.batchmanager.data.models.BatchRecords;
import com.renlavan.batchmanager.data.models.BatchUser;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Batches and their users. Written in Java so that the local and remote sources may declare the
 * callback types with or without nullability.
 */
public interface BatchDataSource {

    void getAllBatches(String farmId, LoadBatchesCallback callback);

    void observeMyBatches(String farmId, LoadBatchesCallback callback);

    void observeOtherBatches(String farmId, LoadBatchesCallback callback);

    void getArchivedBatches(String farmId, LoadBatchesCallback callback);

    void getBatch(String batchId, GetBatchCallback callback);

    /**
     * Creation reports only the new batch's id through CreateBatchCallback, not the Batch.
     */
    void saveBatch(Batch batch, CreateBatchCallback callback);

    void updateBatch(Batch batch);

    void closeBatch(String batchId);

    void deleteBatch(String batchId);

    void deleteAllMyBatches(String farmId);

    void deleteAllOtherBatches(String farmId);

    void deleteAllBatchUsers(String batchId);

    void refreshBatches();

    /**
     * Adding and removing a batch user answer with a String result through DataItemCallback, not
     * with the BatchUser.
     */
    void addUser(BatchUser user, BaseDataSource.DataItemCallback<String> callback);

    void removeUser(BatchUser user, BaseDataSource.DataItemCallback<String> callback);

    void getBatchUsers(String batchId, BaseDataSource.DataLoadCallback<BatchUser> callback);

    void observeBatchesUsers(String batchId, BaseDataSource.DataLoadCallback<BatchUser> callback);

    void getBatchUser(String batchId, String userId, BaseDataSource.DataItemCallback<BatchUser> callback);

    void updateBatchUser(BatchUser user, BaseDataSource.DataItemCallback<BatchUser> callback);

    /**
     * Takes a Kotlin Function1, so Kotlin callers can pass a lambda; a Java caller must return
     * Unit.INSTANCE.
     */
    void getTodayRecords(Function1<BatchRecords, Unit> onResults);

    /**
     * SettingsActivity calls this with notify false while logging out.
     */
    void clearMemoryCache(boolean notify);

    void notifyDataChanged();

    interface LoadBatchesCallback {
        void onBatchesLoaded(List<Batch> batches);

        void onDataNotAvailable();
    }

    interface GetBatchCallback {
        void onBatchLoaded(Batch batch);

        void onDataNotAvailable();
    }

    interface CreateBatchCallback {
        void onBatchCreated(String batchId);
    }

    interface DataUpdatedListener {
        void onDataUpdated();
    }
}
