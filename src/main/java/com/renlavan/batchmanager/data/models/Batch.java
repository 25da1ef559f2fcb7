/*
 * Room entity for the batches table. Room builds it through the no-arg constructor and setters;
 * code uses the two @Ignore constructors. The full constructor copies its arguments as given. The
 * short one adds a new UUID, zero serverId and lastModified, an empty schedule, status "normal"
 * and the owner as the sole user. The getters and setters read and write the fields directly.
 */
package com.renlavan.batchmanager.data.models;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A batch of birds. Written in Java so that callers may read it with getX() and as properties,
 * and pass possibly null values to its constructors.
 */
@Entity(tableName = "batches")
public class Batch {

    /**
     * The random default gives the no-arg path a key before Room fills in the fields.
     */
    @PrimaryKey
    @NonNull
    private String id = UUID.randomUUID().toString();
    private long serverId;
    private String date;
    private String name;
    private String supplier;
    private int quantity;
    private double rate;
    private String type;
    private String age;
    /**
     * These defaults hold only when the no-arg constructor is used; the full constructor stores
     * what it is passed, null included. The statistics queries hide a batch whose status is
     * 'deleted'.
     */
    private String vaccinationSchedule = "";
    private String status = "normal";
    private long lastModified;
    private String userId;
    private String farmId;
    /**
     * Starts empty, so a default-built batch never has null users; setUsers can still store null.
     */
    private List<String> users = new ArrayList<>();
    /**
     * No default, so it is null until set.
     */
    private String closeDate;

    public Batch() {
    }

    /**
     * Copies each argument as given; users keeps its empty list and closeDate stays null.
     */
    @Ignore
    public Batch(@NonNull String id, long serverId, String date, String name, String supplier, int quantity,
                 double rate, String type, String age, String vaccinationSchedule, String status,
                 long lastModified, String userId, String farmId) {
        this.id = id;
        this.serverId = serverId;
        this.date = date;
        this.name = name;
        this.supplier = supplier;
        this.quantity = quantity;
        this.rate = rate;
        this.type = type;
        this.age = age;
        this.vaccinationSchedule = vaccinationSchedule;
        this.status = status;
        this.lastModified = lastModified;
        this.userId = userId;
        this.farmId = farmId;
    }

    /**
     * A new batch with a fresh id, owned by userId, who is also its first user.
     */
    @Ignore
    public Batch(String date, String name, String supplier, int quantity, double rate, String type,
                 String age, String userId, String farmId) {
        // this(...) must come first, so the list is filled only after delegation returns.
        this(UUID.randomUUID().toString(), 0, date, name, supplier, quantity, rate, type, age, "",
                "normal", 0, userId, farmId);
        // users already holds the empty list from its initializer here, so the batch ends with
        // exactly one user, userId, even when userId is null.
        users.add(userId);
    }

    @NonNull
    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    public long getServerId() {
        return serverId;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSupplier() {
        return supplier;
    }

    public void setSupplier(String supplier) {
        this.supplier = supplier;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public double getRate() {
        return rate;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getVaccinationSchedule() {
        return vaccinationSchedule;
    }

    public void setVaccinationSchedule(String vaccinationSchedule) {
        this.vaccinationSchedule = vaccinationSchedule;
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

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFarmId() {
        return farmId;
    }

    public void setFarmId(String farmId) {
        this.farmId = farmId;
    }

    /**
     * Returns the stored list itself, so a caller's changes to it change this batch.
     */
    public List<String> getUsers() {
        return users;
    }

    /**
     * Keeps the reference passed in, so later changes made by the caller show through.
     */
    public void setUsers(List<String> users) {
        this.users = users;
    }

    public String getCloseDate() {
        return closeDate;
    }

    public void setCloseDate(String closeDate) {
        this.closeDate = closeDate;
    }
}
