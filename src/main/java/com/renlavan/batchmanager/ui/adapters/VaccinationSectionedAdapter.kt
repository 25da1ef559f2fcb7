/*
 * Feeds a sticky-header list from a map of age in weeks to vaccinations: each map key becomes one
 * section with a header, and its list becomes that section's rows. mCategories holds the keys in a
 * list so a section index can be turned back into its key, and every lookup of rows goes through
 * that key. mCompleted is the shared set of checked vaccination ids: binding reads it, a tapped
 * check box writes it and tells the listener, and addChecks replaces it. updateData and addChecks
 * both end by asking the adapter to rebind every section.
 */
package com.renlavan.batchmanager.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.models.Vaccination
import com.renlavan.batchmanager.data.models.VaccinationCheck
import com.renlavan.batchmanager.ui.VaccinationContract
import com.renlavan.batchmanager.utils.DateUtils

import org.zakariya.stickyheaders.SectioningAdapter

/**
 * A batch's vaccinations in sticky sections by age in weeks, each with a check box that marks it
 * done. The section order follows the map's key order.
 */
class VaccinationSectionedAdapter(
    private var mVaccinations: Map<Int, List<Vaccination>>,
    private val dateOfBirth: String?,
    checks: ArrayList<VaccinationCheck>,
    private val mCheckListener: VaccinationContract.View.CheckListener,
    private val recyclerView: RecyclerView
) : SectioningAdapter() {

    /**
     * Section index to key, e.g. keys {0, 2, 6} give sections 0, 1 and 2 with headers for weeks 0,
     * 2 and 6.
     */
    private var mCategories: List<Int> = ArrayList(mVaccinations.keys)

    /**
     * Ids of the vaccinations that have a check for this batch.
     */
    private val mCompleted = HashSet<String>()

    init {
        // A set, so several checks for one vaccination count once.
        checks.forEach { mCompleted.add(it.vaccinationId) }
    }

    inner class ItemViewHolder(private val mView: View) : SectioningAdapter.ItemViewHolder(mView) {
        private val mCheck: CheckBox = mView.findViewById(R.id.vaccination_check)
        private val mInfection: TextView = mView.findViewById(R.id.vaccination_textView_infection)
        private val mVaccine: TextView = mView.findViewById(R.id.vaccination_textView_vaccine)
        private val mAge: TextView = mView.findViewById(R.id.vaccination_textView_age)
        /**
         * Read by the check box listener when it fires, so a recycled holder reports the item it
         * was last bound to.
         */
        private lateinit var mItem: Vaccination

        override fun toString(): String = "${super.toString()} '${mInfection.text}'"

        fun bind(section: Int, position: Int) {
            // section is the map key (age in weeks), not the section index; onBindItemViewHolder
            // converts it.
            mItem = (mVaccinations[section] ?: throw IllegalStateException(""))[position]

            mInfection.text = mItem.infection
            mVaccine.text = details(mItem)
            // The section header already shows the age.
            mAge.visibility = View.GONE

            // The listener is removed first, so setting the bound state reports nothing.
            mCheck.setOnCheckedChangeListener(null)
            mCheck.isChecked = mCompleted.contains(mItem.id)
            // The new state goes into mCompleted before the listener hears it, so a rebind caused
            // by the listener's work shows the box as the user left it.
            mCheck.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) mCompleted.add(mItem.id) else mCompleted.remove(mItem.id)
                mCheckListener.onChecked(isChecked, mItem)
            }
            // A tap anywhere on the row toggles the box, which runs the listener above.
            mView.setOnClickListener { mCheck.toggle() }
        }
    }

    override fun onCreateGhostHeaderViewHolder(parent: ViewGroup): GhostHeaderViewHolder {
        val view = View(parent.context)
        view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        return GhostHeaderViewHolder(view)
    }

    override fun getNumberOfSections(): Int = mCategories.size

    /**
     * Every section shows its age header, so there is one header per key.
     */
    override fun doesSectionHaveHeader(sectionIndex: Int): Boolean = true

    override fun getNumberOfItemsInSection(sectionIndex: Int): Int {
        // The key comes from the map's own key set, which the constructor and updateData keep in
        // step with mCategories.
        return (mVaccinations[mCategories[sectionIndex]] ?: throw IllegalStateException("")).size
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup, headerType: Int): SectioningAdapter.HeaderViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.section_header_item, parent, false)
        return HeaderViewHolder(view)
    }

    override fun onCreateItemViewHolder(parent: ViewGroup, itemType: Int): SectioningAdapter.ItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_vaccination, parent, false)
        return ItemViewHolder(view)
    }

    override fun onBindHeaderViewHolder(viewHolder: SectioningAdapter.HeaderViewHolder?, sectionIndex: Int, headerType: Int) {
        val holder = viewHolder as HeaderViewHolder
        val age = mCategories[sectionIndex]
        holder.titleTextView.text = holder.titleTextView.context.getString(R.string.age_week, age)
        // The date the batch reaches this age, e.g. week 2 of a batch born on 01 Jan 2020 is
        // 15 Jan 2020.
        holder.dateTextView.text = dateOfBirth?.let { DateUtils.dateFromAge(it, age) } ?: ""
    }

    override fun onBindItemViewHolder(viewHolder: SectioningAdapter.ItemViewHolder?, sectionIndex: Int, itemIndex: Int, itemType: Int) {
        val holder = viewHolder as ItemViewHolder
        holder.bind(mCategories[sectionIndex], itemIndex)
    }

    fun updateData(vaccinations: Map<Int, List<Vaccination>>) {
        mVaccinations = vaccinations
        // Rebuilt together with the map, so section indexes and keys never refer to different
        // data.
        mCategories = ArrayList(vaccinations.keys)
        notifyAllSectionsDataSetChanged()
    }

    /**
     * Takes the batch's whole check list, which replaces the one shown.
     */
    fun addChecks(checks: List<VaccinationCheck>) {
        // Cleared first, so a vaccination whose check was removed shows unchecked after the
        // rebind.
        mCompleted.clear()
        checks.forEach { mCompleted.add(it.vaccinationId) }
        notifyAllSectionsDataSetChanged()
    }

    private inner class HeaderViewHolder(itemView: View) : SectioningAdapter.HeaderViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.expenses_header_title)
        val dateTextView: TextView = itemView.findViewById(R.id.expenses_header_total)
    }

    companion object {
        /**
         * Vaccine and method, and how often a recurrent vaccination repeats.
         */
        fun details(vaccination: Vaccination): String {
            val details = "${vaccination.vaccine}, ${vaccination.method}"
            // E.g. vaccine X, method M, recurrent with thenEvery 4 gives "X, M, every 4 weeks"; a
            // one-off vaccination gives "X, M".
            return if (vaccination.recurrent) "$details, every ${vaccination.thenEvery} weeks" else details
        }
    }
}
