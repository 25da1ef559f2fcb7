package com.renlavan.batchmanager.data;

import com.renlavan.batchmanager.data.models.ExpenseCategory;

import java.util.List;

/**
 * Expense categories of the current farm. Written in Java so that implementers may take the
 * loaded list as List or MutableList.
 */
public interface ExpenseCategoriesDataSource {

    void getAllCategories(CategoriesLoadCallback callback);

    void saveCategory(ExpenseCategory category);

    void updateCategory(ExpenseCategory category);

    void deleteCategory(String id);

    void deleteAll();

    void clearCache();

    void observeData(CategoriesLoadCallback callback, String... referenceIds);

    interface CategoriesLoadCallback {
        void onCategoriesLoaded(List<ExpenseCategory> categories);

        void onCategoriesNotAvailable();
    }
}
