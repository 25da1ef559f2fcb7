/*
 * Shows vaccination schedules as rows, each with a title, a description and a toggle button that
 * marks one schedule as the chosen one. The chosen schedule is tracked only by mScheduleId. Every
 * bind compares a row's id with it, and every toggle changes it and redraws all rows, so at most
 * the matching rows show the unselect style. Taps, long taps and toggles go to the fragment's
 * listener, and updateSchedules replaces the list after sorting it by title.
 */
package com.renlavan.batchmanager.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.models.VaccinationSchedule
import com.renlavan.batchmanager.fragments.vaccination.ScheduleListFragment

import java.util.Collections

/**
 * [RecyclerView.Adapter] that can display a [VaccinationSchedule].
 */
class ScheduleRecyclerViewAdapter(
        private var mValues: List<VaccinationSchedule>,
        private var mScheduleId: String?,
        private val mListener: ScheduleListFragment.OnListFragmentInteractionListener?)
    : RecyclerView.Adapter<ScheduleRecyclerViewAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_schedule, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.mItem = mValues[position]
        // A row counts as current only when its id equals mScheduleId; a null mScheduleId matches
        // only a null id.
        holder.isCurrent = (mScheduleId == mValues[position].id)
        if (holder.isCurrent) {
            holder.mUseButton!!.text = "UnSelect"
            holder.mUseButton!!.setTextColor(ContextCompat.getColor(holder.mView.context, R.color.colorDirtyGreen))
            holder.mUseButton!!.setBackgroundResource(R.drawable.schedule_button_remove)
        } else {
            holder.mUseButton!!.text = "Select"
            holder.mUseButton!!.setTextColor(ContextCompat.getColor(holder.mView.context, R.color.colorWhite))
            holder.mUseButton!!.setBackgroundResource(R.drawable.schedule_button)
        }
        holder.mTitleView!!.text = mValues[position].title
        holder.mContentView!!.text = mValues[position].description

        // The listeners read holder.mItem at click time instead of capturing the item, so a
        // recycled holder reports whatever it was last bound to.
        holder.mView.setOnClickListener {
            mListener?.onListFragmentInteraction(holder.mItem!!)
        }
        holder.mView.setOnLongClickListener {
            mListener?.updateSchedule(holder.mItem!!)
            // Returning true consumes the long press, so the plain click listener does not also
            // fire.
            true
        }
        holder.mUseButton!!.setOnClickListener {
            // Unlike the row listeners, this path needs a non-null listener and, when unselecting,
            // a non-null schedule id.
            if (!holder.isCurrent) {
                mScheduleId = holder.mItem!!.id
                mListener!!.onUseSchedule(holder.mItem!!)
            } else {
                // From here on every row is compared with "0" until another schedule is selected.
                mScheduleId = "0"
                mListener!!.onRemoveSchedule(holder.mItem!!.id!!)
            }
            // A full refresh is needed because one toggle can restyle two rows: the old current
            // one and the new one.
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int = mValues.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mTitleView: TextView? = mView.findViewById(R.id.schedule_description)
        val mContentView: TextView? = mView.findViewById(R.id.schedule_content)
        val mUseButton: Button? = mView.findViewById(R.id.schedule_use_button)
        var mItem: VaccinationSchedule? = null
        var isCurrent: Boolean = false

        override fun toString(): String {
            return super.toString() + " '" + mContentView!!.text + "'"
        }
    }

    fun updateSchedules(schedule: List<VaccinationSchedule>) {
        // Sorts the caller's list in place, so that list must be mutable. String.compareTo orders
        // by character code, so "Zinc" sorts before "alpha".
        Collections.sort(schedule) { sch1: VaccinationSchedule, sch2: VaccinationSchedule -> sch1.title.compareTo(sch2.title) }
        mValues = schedule
        notifyDataSetChanged()
    }
}
