/*
 * Room queries for expense categories, listed per farm in name order and deleted by id or by farm.
 */
package com.renlavan.batchmanager.data.local.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.renlavan.batchmanager.data.models.ExpenseCategory;

import java.util.List;

@Dao
public interface ExpenseCategoryDao {

    @Query("SELECT * FROM expense_categories WHERE farmId = :farmId ORDER BY name")
    List<ExpenseCategory> listCategories(String farmId);

    /**
     * A category whose primary key already exists is overwritten rather than rejected.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertCategory(ExpenseCategory category);

    @Update
    void updateCategory(ExpenseCategory category);

    @Query("DELETE FROM expense_categories WHERE id = :id")
    void deleteCategory(String id);

    /**
     * A hard delete; nothing is kept for a later sync.
     */
    @Query("DELETE FROM expense_categories WHERE farmId = :farmId")
    void deleteCategories(String farmId);
}
