package com.renlavan.batchmanager.data;

import java.util.List;

/**
 * Contract shared by the record sources (deaths, eggs, expenses, feeding, sales). Written in Java
 * so that implementers may declare the callback types with or without nullability.
 */
public interface BaseDataSource<T> {

    void getAll(String batchId, DataLoadCallback<T> callback);

    void getOne(String id, String batchId, DataItemCallback<T> callback);

    void saveData(T data);

    void updateData(T data);

    void deleteDataItem(T item, String batchId);

    void deleteAllData(String batchId);

    void refreshData();

    void notifyDataChanged();

    void clearCache();

    void observeData(DataLoadCallback<T> callback, String... referenceIds);

    interface DataLoadCallback<T> {
        void onDataLoaded(List<T> data);

        void onEmptyData();

        void onError(String message);
    }

    interface DataItemCallback<T> {
        void onDataItemLoaded(T data);

        void onDataItemNotAvailable();

        void onError(String message);
    }
}
