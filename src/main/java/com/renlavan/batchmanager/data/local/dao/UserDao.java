/*
 * Each method runs an unfiltered DELETE on one table, so it removes the rows of every user and
 * farm stored, not only the signed-in one. The methods are independent calls with no transaction
 * here. A caller that stops part way leaves some tables emptied and others full.
 */
package com.renlavan.batchmanager.data.local.dao;

import androidx.room.Dao;
import androidx.room.Query;

/**
 * Empties the tables of the signed-in user's farm data when they log out.
 */
@Dao
public interface UserDao {

    @Query("DELETE FROM deaths")
    void clearDeaths();

    @Query("DELETE FROM batches")
    void clearBatches();

    @Query("DELETE FROM expenses")
    void clearExpenses();

    @Query("DELETE FROM feeds")
    void clearFeeds();

    @Query("DELETE FROM sales")
    void clearSales();

    @Query("DELETE FROM vaccination_checks")
    void clearVaccinationChecks();

    @Query("DELETE FROM expense_categories")
    void clearExpensesCategories();

    @Query("DELETE FROM vaccinations")
    void clearVaccinations();

    @Query("DELETE FROM vaccination_schedules")
    void clearVaccinationSchedules();

    @Query("DELETE FROM eggs")
    void clearEggs();

    @Query("DELETE FROM farms")
    void clearFarms();
}
