package com.renlavan.batchmanager.data.sync;

import org.json.JSONArray;

import java.util.List;

/**
 * A local store whose rows are kept in step with the backend by {@link Sync}. The reads give the
 * rows waiting to be sent; the handlers take the server's answer back.
 */
public interface Syncable<T> {

    String getTable();

    List<T> getNew();

    List<T> getUpdated();

    List<T> getLocalData();

    /** Server ids of rows deleted here since the last sync. */
    List<Long> getTrash();

    long getLastServerId();

    /** Rows other clients created since our last server id. */
    void handleNewData(JSONArray newData);

    /** Rows other clients changed since our last server id. */
    void handleModified(JSONArray modified);

    /** {id, serverId, lastModified} for each new row sent. */
    void handleSynced(JSONArray synced);

    /** {id, lastModified} for each updated row sent. */
    void handleUpdates(JSONArray updates);

    /** Ids of rows deleted on the server. */
    void handleTrash(String[] trash);

    void notifyRepository();
}
