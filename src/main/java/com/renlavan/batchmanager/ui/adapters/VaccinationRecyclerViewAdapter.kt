package com.renlavan.batchmanager.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.models.Vaccination
import com.renlavan.batchmanager.ui.VaccinationContract

/**
 * [RecyclerView.Adapter] that can display the [Vaccination]s of a schedule. A tap opens the
 * vaccination for editing through the [VaccinationContract.View.ListInteractionListener].
 */
class VaccinationRecyclerViewAdapter(
        private var mValues: List<Vaccination>,
        private val mListener: VaccinationContract.View.ListInteractionListener?)
    : RecyclerView.Adapter<VaccinationRecyclerViewAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_vaccination, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        holder.mItem = item
        holder.mInfectionView.text = item.infection
        holder.mVaccineView.text = VaccinationSectionedAdapter.details(item)
        holder.mAgeView.text = holder.mView.context.getString(R.string.age_week, item.age)

        // The click handler reads holder.mItem when clicked, so a recycled holder reports the
        // item it shows now.
        holder.mView.setOnClickListener {
            mListener?.edit(holder.mItem!!.scheduleId, holder.mItem!!.id)
        }
    }

    override fun getItemCount(): Int = mValues.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mInfectionView: TextView = mView.findViewById(R.id.vaccination_textView_infection)
        val mVaccineView: TextView = mView.findViewById(R.id.vaccination_textView_vaccine)
        val mAgeView: TextView = mView.findViewById(R.id.vaccination_textView_age)
        var mItem: Vaccination? = null

        init {
            // A schedule's vaccinations are not done by anyone; only a batch checks them.
            mView.findViewById<CheckBox>(R.id.vaccination_check).visibility = View.GONE
        }

        override fun toString(): String {
            return super.toString() + " '" + mInfectionView.text + "'"
        }
    }

    fun updateData(vaccinations: List<Vaccination>) {
        mValues = vaccinations
        notifyDataSetChanged()
    }
}
