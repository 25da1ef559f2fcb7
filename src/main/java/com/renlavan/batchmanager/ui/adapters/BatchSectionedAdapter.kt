/*
 * Shows batches in a sticky-header list where each key of a map becomes one section and its list
 * of Batch values becomes the rows under it. Section order is the order in which the map yields
 * its keys, captured into mCategories at construction and again in updateData. Every lookup by
 * section index goes through that list back into the map. Each row shows age, name, supplier and a
 * type icon, and a tap hands the bound Batch to the listener.
 */
package com.renlavan.batchmanager.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.fragments.batch.BatchListFragment
import com.renlavan.batchmanager.utils.DateUtils
import org.zakariya.stickyheaders.SectioningAdapter

/**
 * Sectioned adapter that can display [Batch] items grouped by category.
 */
class BatchSectionedAdapter(private var mBatches: Map<String, List<Batch>>?, private val mListener: BatchListFragment.OnBatchListInteractionListener) : SectioningAdapter() {


    /**
     * Snapshot of the map keys. The !! throws at construction if a null map is passed, and the
     * list must be rebuilt whenever mBatches changes so section indices stay aligned with the map.
     */
    private var mCategories: List<String> = ArrayList(mBatches!!.keys)

    /**
     * Supplies an empty full-width view for the library's ghost header slot; it carries no
     * content.
     */
    override fun onCreateGhostHeaderViewHolder(parent: ViewGroup): SectioningAdapter.GhostHeaderViewHolder {
        val view = View(parent.context)
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return SectioningAdapter.GhostHeaderViewHolder(view)
    }

    override fun getNumberOfSections(): Int {
        return mCategories.size
    }

    override fun doesSectionHaveHeader(sectionIndex: Int): Boolean {
        return true
    }

    override fun getNumberOfItemsInSection(sectionIndex: Int): Int {
        // error("") throws IllegalStateException when a category from mCategories has no entry in
        // the map.
        return mBatches!![mCategories[sectionIndex]]?.size ?: error("")
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup, headerType: Int): SectioningAdapter.HeaderViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.section_header_item, parent, false)
        return HeaderViewHolder(view)
    }

    override fun onCreateItemViewHolder(parent: ViewGroup, itemType: Int): SectioningAdapter.ItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_batch, parent, false)
        return ItemViewHolder(view)
    }

    override fun onBindHeaderViewHolder(viewHolder: SectioningAdapter.HeaderViewHolder?, sectionIndex: Int, headerType: Int) {
        val header = viewHolder as HeaderViewHolder?
        val category = mCategories[sectionIndex]

        // Only a key equal to "Closed", ignoring case, gets the plain title; every other key is
        // labelled active with its row count, e.g. a key with 3 batches shows "Active Batches ( 3
        // )".
        header!!.titleTextView.text =
                if(category.equals("Closed",true))"Closed Batches"
                else "Active Batches ( ${mBatches!![category]!!.size} )"

    }

    override fun onBindItemViewHolder(viewHolder: SectioningAdapter.ItemViewHolder?, sectionIndex: Int, itemIndex: Int, itemType: Int) {
        val itemViewHolder = viewHolder as ItemViewHolder?
        itemViewHolder!!.bind(mCategories[sectionIndex], itemIndex)
    }

    /**
     * Replaces the map and rebuilds the key list before notifying, so the section and item counts
     * read during the refresh match the new data.
     */
    fun updateData(batches: Map<String, List<Batch>>) {
        mBatches = batches
        mCategories = ArrayList(batches.keys)
        notifyAllSectionsDataSetChanged()
    }

    inner class HeaderViewHolder(itemView: View) : SectioningAdapter.HeaderViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.expenses_header_title)

    }


    inner class ItemViewHolder(internal val mView: View) : SectioningAdapter.ItemViewHolder(mView), View.OnClickListener {
        private val mAgeTextView: TextView = mView.findViewById(R.id.batch_textView_supplier)
        private val mNameTextView: TextView = mView.findViewById(R.id.batch_textView_date)
        internal val mSupplierTextView: TextView = mView.findViewById(R.id.batch_textView_quantity)

        private val mTypeImage: ImageView = mView.findViewById(R.id.chicken_type_icon)

        /**
         * Set in bind before the click listener is attached, so onClick sees the batch from the
         * most recent bind.
         */
        internal lateinit var mItem: Batch

        override fun toString(): String {
            return "${super.toString()} '${mNameTextView.text}'"
        }

        fun bind(section: String, position: Int) {
            val batches = mBatches!![section] ?: error("")

            mItem = batches[position]
            // date!! throws if the batch has no date; DateUtils turns the date into the age text.
            mAgeTextView.text = DateUtils.toAge(mItem.date!!)


            mSupplierTextView.text = mItem.supplier
            mNameTextView.text = mItem.name

            mView.setOnClickListener(this)
            // Type matching is exact and case-sensitive; any type other than "Layers" or
            // "Broilers" falls back to the generic chicken icon.
            val icon = when {
                mItem.type == "Layers" -> R.drawable.ic_type_eggs
                mItem.type == "Broilers" -> R.drawable.ic_type_broiler
                else -> R.drawable.ic_type_chicken
            }
            mTypeImage.setImageResource(icon)
        }

        override fun onClick(view: View) {
            mListener.onBatchListFragmentInteraction(mItem)

        }
    }


}
