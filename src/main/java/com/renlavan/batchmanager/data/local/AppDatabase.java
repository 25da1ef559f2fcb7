/*
 * Room database holding the fifteen entity tables listed in @Database, with thirteen DAO accessors
 * whose implementations Room generates. Field types Room can't store by itself are mapped through
 * Converters. getInstance builds the database lazily, once for the process, in a file named
 * batchmanager.db, and returns that same instance to every later caller.
 */
package com.renlavan.batchmanager.data.local;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import com.renlavan.batchmanager.data.local.dao.BatchDao;
import com.renlavan.batchmanager.data.local.dao.DeathDao;
import com.renlavan.batchmanager.data.local.dao.EggsDao;
import com.renlavan.batchmanager.data.local.dao.ExpenseCategoryDao;
import com.renlavan.batchmanager.data.local.dao.ExpenseDao;
import com.renlavan.batchmanager.data.local.dao.FarmDao;
import com.renlavan.batchmanager.data.local.dao.FeedsDao;
import com.renlavan.batchmanager.data.local.dao.SalesDao;
import com.renlavan.batchmanager.data.local.dao.StatisticsDao;
import com.renlavan.batchmanager.data.local.dao.UserDao;
import com.renlavan.batchmanager.data.local.dao.VaccinationDao;
import com.renlavan.batchmanager.data.local.dao.WaterDao;
import com.renlavan.batchmanager.data.local.dao.WeightDao;
import com.renlavan.batchmanager.data.models.Batch;
import com.renlavan.batchmanager.data.models.BatchUser;
import com.renlavan.batchmanager.data.models.Death;
import com.renlavan.batchmanager.data.models.Eggs;
import com.renlavan.batchmanager.data.models.Expense;
import com.renlavan.batchmanager.data.models.ExpenseCategory;
import com.renlavan.batchmanager.data.models.Farm;
import com.renlavan.batchmanager.data.models.Feeding;
import com.renlavan.batchmanager.data.models.Feeds;
import com.renlavan.batchmanager.data.models.Sale;
import com.renlavan.batchmanager.data.models.Vaccination;
import com.renlavan.batchmanager.data.models.VaccinationCheck;
import com.renlavan.batchmanager.data.models.VaccinationSchedule;
import com.renlavan.batchmanager.data.models.Water;
import com.renlavan.batchmanager.data.models.Weight;

/**
 * The device's copy of the farm data, built once from the application context.
 */
@Database(entities = {Batch.class, BatchUser.class, Death.class, Eggs.class, Expense.class,
        ExpenseCategory.class, Farm.class, Feeding.class, Feeds.class, Sale.class, Vaccination.class,
        VaccinationCheck.class, VaccinationSchedule.class, Water.class, Weight.class}, version = 1)
@TypeConverters(Converters.class)
public abstract class AppDatabase extends RoomDatabase {

    // volatile, so a thread that reads a non-null INSTANCE outside the lock also sees the fully
    // built database; the field is written only inside the lock.
    private static volatile AppDatabase INSTANCE;

    // Each abstract accessor is implemented by Room's generated subclass.
    public abstract BatchDao batchDao();

    public abstract ExpenseDao expenseDao();

    public abstract SalesDao salesDao();

    public abstract FarmDao farmDao();

    public abstract FeedsDao feedsDao();

    public abstract WaterDao waterDao();

    public abstract WeightDao weightDao();

    public abstract UserDao userDao();

    public abstract DeathDao deathDao();

    public abstract EggsDao eggsDao();

    public abstract ExpenseCategoryDao expenseCategoryDao();

    public abstract VaccinationDao vaccinationDao();

    public abstract StatisticsDao statisticsDao();

    public static AppDatabase getInstance(Context context) {
        // Fast path: once the database is built, callers return without taking the lock.
        if (INSTANCE == null) {
            synchronized (AppDatabase.class) {
                // Checked again inside the lock, because two threads can both pass the first
                // check; only the first one to enter builds the database.
                if (INSTANCE == null) {
                    // The application context keeps the singleton from holding on to the Activity
                    // or other context passed in; build does not open the file, which happens on
                    // first database access.
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                            AppDatabase.class, "batchmanager.db").build();
                }
            }
        }
        return INSTANCE;
    }
}
