package com.renlavan.batchmanager.ui.adapters

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.models.ActivityLog
import com.renlavan.batchmanager.utils.DateUtils

import java.text.ParseException

/**
 * [RecyclerView.Adapter] that can display the farm's [ActivityLog]s, newest first. The first
 * mNewCount rows are the ones not seen yet and are shown in bold.
 */
class ActivityLogAdapter(
        private var mValues: List<ActivityLog>,
        private var mNewCount: Int)
    : RecyclerView.Adapter<ActivityLogAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_batch, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        // e.g. "John added 20 deaths".
        holder.mActionView.text = "${item.user ?: ""} ${item.action} ${item.description}".trim()
        holder.mActionView.setTypeface(null, if (position < mNewCount) Typeface.BOLD else Typeface.NORMAL)
        holder.mBatchView.text = item.batchName
        // A time in neither of the formats DateUtils reads is shown as stored.
        holder.mTimeView.text = try {
            DateUtils.parseDateToddMMyyyyTT(item.time)
        } catch (e: ParseException) {
            item.time
        }
    }

    override fun getItemCount(): Int = mValues.size

    /**
     * Time of the oldest log shown, where the next page starts; "" while the list is empty.
     */
    fun getLastDate(): String = if (mValues.isEmpty()) "" else mValues[mValues.size - 1].time

    /**
     * Shows the given logs in place of the current ones, with the first newCount marked new.
     */
    fun addItems(logs: List<ActivityLog>, newCount: Int) {
        mValues = logs
        mNewCount = newCount
        notifyDataSetChanged()
    }

    /**
     * Takes the whole list after a further page was loaded: the loader hands back the logs
     * already shown followed by the new page.
     */
    fun topUp(logs: List<ActivityLog>) {
        mValues = logs
        notifyDataSetChanged()
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mActionView: TextView = mView.findViewById(R.id.batch_textView_date)
        val mBatchView: TextView = mView.findViewById(R.id.batch_textView_quantity)
        val mTimeView: TextView = mView.findViewById(R.id.batch_textView_supplier)

        override fun toString(): String {
            return super.toString() + " '" + mActionView.text + "'"
        }
    }
}
