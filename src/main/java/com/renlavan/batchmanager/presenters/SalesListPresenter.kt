/*
 * Drives a sales list screen for one batch: start loads that batch's sales through the repository
 * and looks up the current user's role to set permissions. Loaded sales are grouped by their date
 * string into sections, ordered by descending string value, and handed to the view together with a
 * total fetched afterwards. In init the presenter registers itself as the view's presenter and as
 * the repository's update listener, so any later data change reloads the list without showing the
 * progress indicator. Edit and delete requests only ask the view to show a form or a confirmation;
 * the record is removed only when delete is called.
 */
package com.renlavan.batchmanager.presenters

import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.BatchDataSource
import com.renlavan.batchmanager.data.SalesDataSource
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.data.models.BatchUser
import com.renlavan.batchmanager.data.models.Sale
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.data.repository.BatchRepository
import com.renlavan.batchmanager.data.repository.SalesRepository
import com.renlavan.batchmanager.ui.SalesListContract
import com.renlavan.batchmanager.utils.Currency
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.HashMap
import java.util.LinkedHashMap

class SalesListPresenter(val mBatchId:String, val mRepository: SalesRepository,
                         val mBatchRepo: BatchRepository,
                         val mView:SalesListContract.View): SalesListContract.Presenter, SalesDataSource.DataUpdatedListener {

    init {
        mView.setPresenter(this)
        mRepository.setDataUpdatedListener(this)
    }

    companion object {
        /**
         * Passed unchanged to the view's delete confirmation; this presenter does no timing with
         * it.
         */
        private var DELETE_DELAY_TIME:Int = 4000
    }

    override fun start() {
        loadData(false, true)
        getUser(mBatchId)
    }

    override fun result(requestCode: Int, resultCode: Int) {

    }

    override fun editSale(sale: Sale) {
        mView.showForm(sale.id)
    }

    /**
     * Only asks for confirmation; nothing is removed until the view calls delete.
     */
    override fun deleteSale(sale: Sale) {
        mView.showConfirmDelete(sale, DELETE_DELAY_TIME)
    }

    override fun delete(sale: Sale) {
        mRepository.deleteDataItem(sale, mBatchId)
    }


    override fun getRepository(): SalesRepository = mRepository


    override fun getBatchId(): String = mBatchId


    /**
     * forceRefresh makes refreshData run before getAll; showLoading only decides whether the
     * indicator is turned on, while each callback branch turns it off when the view is active.
     */
    private fun loadData(forceRefresh: Boolean, showLoading: Boolean){
        if (showLoading) {
            mView.showSalesProgress(true)
        }
        if (forceRefresh) {
            mRepository.refreshData()
        }

        mRepository.getAll(mBatchId,
            object : BaseDataSource.DataLoadCallback<Sale>{
                override fun onDataLoaded(data: List<Sale>) {
                    // Results that arrive after the view is no longer active are dropped, and so
                    // is the request for the total.
                    if (mView.isActive) {
                        mView.showSalesProgress(false)
                        mView.showSales(getSections(data), getSortedSales(data))
                        // The total is requested only after the sales are shown, so it follows a
                        // non-empty load only.
                        mRepository.getTotalSales(mBatchId, object: SalesDataSource.OnTotalSales{
                            override fun onTotal(total: Float) {
                                mView.showTotalSales(Currency.format(total))
                            }
                        })
                    }

                }

                override fun onEmptyData() {
                    if (mView.isActive) {
                        mView.showNoSales()
                        mView.showSalesProgress(false)
                    }
                }

                override fun onError(message: String) {
                    if (mView.isActive) {
                        mView.showLoadingSalesError(message)
                        mView.showSalesProgress(false)
                    }
                }

            }
        )

    }


    /**
     * Called through the listener registered in init; reloads without refreshData and without
     * turning the indicator on.
     */
    override fun onDataUpdated() {
        loadData(false, false)
    }

    /**
     * The LinkedHashMap keeps insertion order, so iterating the map yields sections in the same
     * descending order that getSections returns.
     */
    internal fun getSortedSales(sales:List<Sale>):HashMap<String,List<Sale>>{
        val sortedSales = LinkedHashMap<String, List<Sale>>()
        val sections=getSections(sales)
        for (section in sections) {
            sortedSales[section] = getSectionData(sales, section)
        }

        return sortedSales
    }

    internal fun getSections(sales: List<Sale>): List<String>{
        val list=ArrayList<String>()

        // Keeps only the first occurrence of each date, so dates "b", "a", "b" give ["b", "a"]
        // before sorting.
        for (sale in sales){
            if (!list.contains(sale.date)) list.add(sale.date)
        }

        // Reverse natural string order, so ["a", "c", "b"] becomes ["c", "b", "a"]; dates sort
        // chronologically only if their text does.
        Collections.sort(list, object :Comparator<String>{
            override fun compare(o1: String?, o2: String?): Int {
                return o2!!.compareTo(o1!!)
            }
        })
        return list
    }

    private fun getSectionData(sales: List<Sale>, section:String):List<Sale>{
        val list=ArrayList<Sale>()

        for (sale in sales){
            if (sale.date == section )
                list.add(sale)
        }

        // Within a section, sales are ordered by id, descending, using the id's own compareTo.
        Collections.sort(list, object : Comparator<Sale>{
            override fun compare(o1: Sale?, o2: Sale?): Int {
                return o2!!.id.compareTo(o1!!.id)
            }
        })
        return list
    }

    private fun getUser(batchId: String) {
        mBatchRepo.getBatch(batchId, object: BatchDataSource.GetBatchCallback{
            override fun onBatchLoaded(batch: Batch) {
                if (batch.userId == PreferenceUtils.getUserId()){
                    // The user is the owner of the batch
                    mView.applyPermissions("Admin")
                } else {
                    // Get the details of the contributor
                    mBatchRepo.getBatchUser(batchId, PreferenceUtils.getUserId(),
                        object : BaseDataSource.DataItemCallback<BatchUser>{
                            // The role from the batch-user record goes straight to
                            // applyPermissions; a missing record or an error leaves permissions
                            // unchanged.
                            override fun onDataItemLoaded(data: BatchUser) {
                                if (mView.isActive) mView.applyPermissions(data.role)
                            }

                            override fun onDataItemNotAvailable() {
                            }

                            override fun onError(message: String) {
                            }

                        }
                    )
                }
            }

            override fun onDataNotAvailable() {

            }

        })
    }


}
