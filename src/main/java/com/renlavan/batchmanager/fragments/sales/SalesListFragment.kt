/*
 * Shows sales in a RecyclerView fed by a SalesViewModel that is shared with the hosting activity.
 * onCreate gets the view model, and onViewCreated builds the adapters before it observes three
 * LiveData streams. The mode stream decides whether emissions from the full sales list or from the
 * filtered list reach the adapter. Delete and edit callbacks from the adapter either go through a
 * confirming Snackbar or hand the sale id and an editing flag to the view model.
 */
package com.renlavan.batchmanager.fragments.sales

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.snackbar.Snackbar
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.models.Sale
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import com.renlavan.batchmanager.fragments.BaseFragment
import com.renlavan.batchmanager.ui.SalesListContract
import com.renlavan.batchmanager.ui.adapters.SalesRecyclerAdapter
import com.renlavan.batchmanager.ui.adapters.SalesStickyHeaderAdapter
import com.renlavan.batchmanager.viewmodels.SalesViewModel
import com.renlavan.batchmanager.viewmodels.ViewModelFactory
import kotlinx.android.synthetic.main.fragment_sales_list.*

/**
 * Fragment that displays a list of Sales.
 */
class SalesListFragment : BaseFragment(), SalesListContract.View.SalesItemInteractionListener {

    private var mAdapter: SalesStickyHeaderAdapter? = null
    private var salesAdapter: SalesRecyclerAdapter? = null
    private val mSales = LinkedHashMap<String, List<Sale>>()
    private val categories = ArrayList<String>()
    private lateinit var viewModel: SalesViewModel

    //set the mode to all
    private var mode = "all"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoping to the activity lets other screens of the same activity share this view model
        // instance. activity!! and context!! throw if the fragment is not attached.
        viewModel = ViewModelProvider(
            activity!!,
            ViewModelFactory.SalesViewModelFactory(RepositoryUtils.getSalesLiveRepo(context!!))
        ).get(SalesViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sales_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This runs before the observers are registered, so salesAdapter already exists when
        // LiveData delivers its first value.
        initRecyclerView()


        // Observing with viewLifecycleOwner removes the observers when the view is destroyed, so a
        // recreated view does not add duplicates.
        viewModel.sales.observe(viewLifecycleOwner, Observer { sales ->
            if(mode == "all") {
                // Data reaches the adapter only while mode is "all". Switching mode does not
                // redisplay the other list by itself; the adapter keeps its last data until the
                // matching stream emits again.
                salesAdapter?.updateData(sales)
            }
        })

        viewModel.filteredSales.observe(viewLifecycleOwner, Observer { sales ->
            if(mode == "filter")
                salesAdapter?.updateData(sales)

        })

        // This only changes which later emissions are shown.
        viewModel.mode.observe(viewLifecycleOwner, Observer { newMode ->
            mode = newMode
        })

    }

    private fun initRecyclerView() {
        mAdapter = SalesStickyHeaderAdapter(mSales, categories, this, sales_list)
        // The adapter starts empty and gets its rows only from the observers.
        salesAdapter = SalesRecyclerAdapter(mutableListOf(), this, sales_list)

        sales_list.adapter = salesAdapter
        sales_list.layoutManager = LinearLayoutManager(context)
    }

    private fun showSales(categories: List<String>, sales: HashMap<String, List<Sale>>) {
        mAdapter!!.updateData(sales , categories)
    }

    override fun onDelete(sale: Sale?) {
        // A null sale throws here.
        showConfirmDelete(sale!!)
    }

    fun showConfirmDelete(sale: Sale, mills: Int = Snackbar.LENGTH_LONG) {
        // For example, a quantity of 3 and an item of apples gives "Do you want to remove 3
        // apples?".
        val snackbar = Snackbar.make(sales_list!!, "Do you want to remove ${sale.quantity} ${sale.item}?",
            mills
        )
        snackbar.setAction("Delete") {
            // The sale is deleted only if the user taps the action before the Snackbar times out.
            viewModel.deleteSale(sale)
            snackbar.dismiss()
        }.show()
    }

    // This throws if it is called before onViewCreated has created the adapter.
    fun applyPermissions(role : String) {
        // The plain adapter is the one the list shows (initRecyclerView).
        salesAdapter!!.applyPermissions(role)
    }

    override fun onEdit(sale: Sale) {
        viewModel.setSaleId(sale.id)
        // postValue delivers on the main thread later, after setSaleId has already run.
        viewModel.isEditing.postValue(true)

    }

    private fun getSortedSales(sales: List<Sale>): HashMap<String, List<Sale>> {
        val sortedSales = LinkedHashMap<String, List<Sale>>()
        val sections = getSections(sales)
        sections.forEach {
            sortedSales[it] = getSectionData(sales, it)
        }

        return sortedSales
    }
    private fun getSections(sales: List<Sale>): List<String> {
        //collect the distinct dates, newest first, to use as sections
        val sections = ArrayList<String>()
        sales.forEach {
            if (!sections.contains(it.date))
                sections.add(it.date)

        }

        sections.sortByDescending { it }

        return sections
    }
    private fun getSectionData(sales: List<Sale>, date: String) : List<Sale> {
        val sectionData = sales.filter {
            it.date == date
        }

        return sectionData.sortedByDescending { it.id }
    }

}
