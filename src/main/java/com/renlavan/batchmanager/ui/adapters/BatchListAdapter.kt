/*
 * Shows each batch as a row with its name, supplier, age and an icon for its bird type, and
 * reports a tap on the row to the listener with that batch. updateData swaps in a new list and
 * redraws every row.
 */
package com.renlavan.batchmanager.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.fragments.batch.BatchListFragment
import com.renlavan.batchmanager.utils.DateUtils

/**
 * [RecyclerView.Adapter] that can display a [Batch] and makes a call to the
 * specified [BatchListFragment.OnBatchListInteractionListener]. The flat twin of
 * [BatchSectionedAdapter].
 */
class BatchListAdapter(
        private var mValues: List<Batch>,
        private val mListener: BatchListFragment.OnBatchListInteractionListener?)
    : RecyclerView.Adapter<BatchListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_batch, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(mValues[position])
    }

    override fun getItemCount(): Int = mValues.size

    fun updateData(batches: List<Batch>) {
        mValues = batches
        notifyDataSetChanged()
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView), View.OnClickListener {
        private val mAgeTextView: TextView = mView.findViewById(R.id.batch_textView_supplier)
        private val mNameTextView: TextView = mView.findViewById(R.id.batch_textView_date)
        private val mSupplierTextView: TextView = mView.findViewById(R.id.batch_textView_quantity)
        private val mTypeImage: ImageView = mView.findViewById(R.id.chicken_type_icon)
        private lateinit var mItem: Batch

        override fun toString(): String {
            return "${super.toString()} '${mNameTextView.text}'"
        }

        /**
         * Each holder keeps the batch it last bound, and onClick reads that field. A recycled row
         * therefore reports the batch it shows now, not the one it was created for.
         */
        fun bind(batch: Batch) {
            mItem = batch
            // The date must be set: a batch with a null date throws here during binding.
            mAgeTextView.text = DateUtils.toAge(mItem.date!!)
            mSupplierTextView.text = mItem.supplier
            mNameTextView.text = mItem.name

            mView.setOnClickListener(this)
            // The match is exact. "Layers" gets the eggs icon and "Broilers" the broiler icon. Any
            // other type, including a different case such as "layers", gets the plain chicken
            // icon.
            val icon = when {
                mItem.type == "Layers" -> R.drawable.ic_type_eggs
                mItem.type == "Broilers" -> R.drawable.ic_type_broiler
                else -> R.drawable.ic_type_chicken
            }
            mTypeImage.setImageResource(icon)
        }

        override fun onClick(view: View) {
            mListener?.onBatchListFragmentInteraction(mItem)
        }
    }
}
