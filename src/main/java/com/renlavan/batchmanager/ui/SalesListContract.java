package com.renlavan.batchmanager.ui;

import com.renlavan.batchmanager.data.models.Sale;
import com.renlavan.batchmanager.data.repository.SalesRepository;
import com.renlavan.batchmanager.presenters.BasePresenter;

import java.util.List;
import java.util.Map;

/**
 * A batch's sales, in sections by date. Java, so that the row listener takes the sale with or
 * without null and the view's isActive() is also read as a property.
 */
public interface SalesListContract {

    interface View {

        boolean isActive();

        void setPresenter(Presenter presenter);

        void showSalesProgress(boolean show);

        void showSales(List<String> sections, Map<String, List<Sale>> sales);

        void showTotalSales(String total);

        void showNoSales();

        void showLoadingSalesError(String message);

        void showForm(String id);

        void showConfirmDelete(Sale sale, int mills);

        void applyPermissions(String role);

        /**
         * Taps on the rows of the list.
         */
        interface SalesItemInteractionListener {

            void onDelete(Sale sale);

            void onEdit(Sale sale);
        }
    }

    interface Presenter extends BasePresenter {

        void result(int requestCode, int resultCode);

        void editSale(Sale sale);

        void deleteSale(Sale sale);

        void delete(Sale sale);

        SalesRepository getRepository();

        String getBatchId();
    }
}
