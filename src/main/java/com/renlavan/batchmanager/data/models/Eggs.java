/*
 * Room entity for one egg collection. The 10-argument constructor folds full trays into eggs, so a
 * built object holds the whole count. getRemainderEggs reverses that folding, and getPercentage
 * divides eggs by count. The setters store values as given, with no tray arithmetic. The
 * statistics queries sum eggs and damage and take MAX(count) per date.
 */
package com.renlavan.batchmanager.data.models;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.UUID;

/**
 * The eggs collected from a batch on a day. eggs is the whole count, full trays included.
 * Written in Java so that the form may pass a possibly null id.
 */
@Entity(tableName = "eggs")
public class Eggs {

    public static final int EGGS_IN_A_TREY = 30;

    @PrimaryKey
    @NonNull
    private String id = UUID.randomUUID().toString();
    private String batchId;
    private String date;
    private int treys;
    private int eggs;
    private int damage;
    /**
     * Number of birds the eggs came from; getPercentage divides by it.
     */
    private int count;
    private long serverId;
    private String status = "normal";
    private long lastModified;

    public Eggs() {
    }

    /**
     * treys full trays and eggs loose eggs collected from count birds.
     */
    @Ignore
    public Eggs(String batchId, String date, int treys, int eggs, int damage, int count) {
        // Gives a new id, serverId 0, status "normal" and lastModified 0.
        this(UUID.randomUUID().toString(), batchId, date, treys, eggs, damage, count, 0, "normal", 0);
    }

    @Ignore
    public Eggs(String id, String batchId, String date, int treys, int eggs, int damage, int count,
                long serverId, String status, long lastModified) {
        this.id = id;
        this.batchId = batchId;
        this.date = date;
        this.treys = treys;
        // Example: 3 trays and 7 loose eggs store 97; getRemainderEggs then gives 97 - 90 = 7.
        this.eggs = treys * EGGS_IN_A_TREY + eggs;
        this.damage = damage;
        this.count = count;
        this.serverId = serverId;
        this.status = status;
        this.lastModified = lastModified;
    }

    /**
     * The loose eggs beyond the full trays.
     */
    public int getRemainderEggs() {
        // Holds while eggs and treys stay as the constructor set them; setEggs and setTreys each
        // change one side alone, which shifts the result.
        return eggs - treys * EGGS_IN_A_TREY;
    }

    /**
     * Eggs per bird, in percent.
     */
    public float getPercentage() {
        // The cast makes the division floating point: 97 eggs from 100 birds give 97.0. A count of
        // 0 does not throw; it yields Infinity, or NaN when eggs is also 0.
        return (float) eggs * 100 / count;
    }

    @NonNull
    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getTreys() {
        return treys;
    }

    public void setTreys(int treys) {
        this.treys = treys;
    }

    public int getEggs() {
        return eggs;
    }

    /**
     * Takes the whole count with trays included; no conversion happens here.
     */
    public void setEggs(int eggs) {
        this.eggs = eggs;
    }

    public int getDamage() {
        return damage;
    }

    public void setDamage(int damage) {
        this.damage = damage;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getServerId() {
        return serverId;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
}
