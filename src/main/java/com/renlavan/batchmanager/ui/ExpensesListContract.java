package com.renlavan.batchmanager.ui;

import com.renlavan.batchmanager.data.models.Expense;
import com.renlavan.batchmanager.presenters.BasePresenter;

import java.util.List;
import java.util.Map;

/**
 * A batch's expenses, in sections by date. Java, so that the row listener takes the expense with
 * or without null and the view's isActive() is also read as a property.
 */
public interface ExpensesListContract {

    interface View {

        boolean isActive();

        void setPresenter(Presenter presenter);

        void showExpenseProgress(boolean show);

        void showForm(String id);

        void showConfirmDelete(Expense expense, int mills);

        void showCategorisedExpenses(List<String> sections, Map<String, List<Expense>> expenses);

        void showTotalExpenses(String total);

        void showNoExpenses();

        void showLoadingExpenseError(String message);

        void applyPermissions(String role);

        /**
         * Taps on the rows of the list.
         */
        interface ExpenseItemInteraction {

            void onDelete(Expense expense);

            void onEdit(Expense expense);
        }
    }

    interface Presenter extends BasePresenter {

        void result(int requestCode, int resultCode);

        void loadExpense(boolean forceUpdate, boolean showProgress);

        void editExpense(Expense expense);

        void deleteExpense(Expense expense);

        void delete(Expense expense);

        String getBatchId();
    }
}
