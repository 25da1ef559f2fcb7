/*
 * Lays out a batch's life as a timeline, with one sticky-header section per week taken from
 * DateUtils.getTimeLine and one row per day, and shows the deaths recorded for each day.
 * updateData supplies deaths keyed by total age in days, which each row looks up after combining
 * its week and day offset. Rows can expand to reveal a nested list of those deaths, and
 * selectedItem holds the adapter position of the one expanded row. Days after today are faded and
 * refuse to expand. Header taps open a week picker that scrolls the list through goToWeek.
 */
package com.renlavan.batchmanager.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.models.Death
import com.renlavan.batchmanager.ui.DeathListContract
import com.renlavan.batchmanager.ui.components.WeekPickerDialogFragment
import com.renlavan.batchmanager.utils.DateUtils

import net.cachapa.expandablelayout.ExpandableLayout

import org.zakariya.stickyheaders.SectioningAdapter

/**
 * Marker for selectedItem meaning no row is expanded; adapter positions are never negative.
 */
private const val UNSELECTED = -1

class DeathTimelineAdapter(private val dateOfBirth: String, private val listener: DeathListContract.View.OnDeathItemInteraction, private val mRecyclerView: RecyclerView, private val weekPickerFragmentManager: FragmentManager, val closeDate:String? = null) :
    SectioningAdapter() {
    /**
     * Maps each week key to its day offsets; built once from the birth date and optional close
     * date, and not refreshed by updateData.
     */
    private var mTimeline: Map<Int, List<Int>> = DateUtils.getTimeLine(dateOfBirth,closeDate)
    /**
     * Deaths grouped by total age in days. It starts empty, so rows show the empty message until
     * updateData is called.
     */
    private var mDeaths: Map<Int, List<Death>> = HashMap()
    /**
     * Week keys sorted ascending, so section index n reads the n-th smallest week.
     */
    private var mCategories: List<Int> = ArrayList(mTimeline.keys).sortedBy { it }
    /**
     * Role passed to each nested death adapter; stays "Guest" until applyPermissions is called.
     */
    private var role: String = "Guest"
    var selectedItem: Int = UNSELECTED

    override fun onCreateGhostHeaderViewHolder(parent: ViewGroup): GhostHeaderViewHolder {
        val view = View(parent.context)

        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        return GhostHeaderViewHolder(view)
    }

    override fun getNumberOfSections(): Int = mCategories.size

    override fun getNumberOfItemsInSection(sectionIndex: Int): Int {
        val categoryId = mCategories[sectionIndex]
        // Throws when a week key has no day list in mTimeline.
        return mTimeline[categoryId]?.size ?: throw IllegalStateException("")
    }

    override fun doesSectionHaveHeader(sectionIndex: Int): Boolean = true


    override fun onCreateHeaderViewHolder(parent: ViewGroup?, headerType: Int): SectioningAdapter.HeaderViewHolder {
        val view = LayoutInflater.from(parent!!.context)
            .inflate(R.layout.timeline_section_header, parent, false)
        return HeaderViewHolder(view)
    }

    override fun onCreateItemViewHolder(parent: ViewGroup?, itemType: Int): SectioningAdapter.ItemViewHolder {
        val view = LayoutInflater.from(parent!!.context)
            .inflate(R.layout.fragment_timeline_item, parent, false)
        return ItemViewHolder(view)
    }

    override fun onBindHeaderViewHolder(
        viewHolder: SectioningAdapter.HeaderViewHolder?,
        sectionIndex: Int,
        headerType: Int
    ) {
        (viewHolder as HeaderViewHolder?)!!.bind(sectionIndex)
    }

    override fun onBindItemViewHolder(
        viewHolder: SectioningAdapter.ItemViewHolder?,
        sectionIndex: Int,
        itemIndex: Int,
        itemType: Int
    ) {
        (viewHolder as ItemViewHolder?)!!.bind(mCategories[sectionIndex],itemIndex)
    }

    inner class HeaderViewHolder(itemView: View) : SectioningAdapter.HeaderViewHolder(itemView) {
        private val titleTextView: TextView = itemView.findViewById(R.id.week_age_text)
        private val totalTextView: TextView = itemView.findViewById(R.id.week_header_date)

        fun bind(sectionIndex: Int) {
            val headerText = titleTextView.context.getString(R.string.age_week, mCategories[sectionIndex])
            titleTextView.text = headerText
            totalTextView.text = DateUtils.dateFromAge(this@DeathTimelineAdapter.dateOfBirth, mCategories[sectionIndex])
            titleTextView.setOnClickListener {
                // The picker opens with the tapped section index and the birth date. A chosen week
                // scrolls the list and closes the dialog, and a null week throws at week!!.
                val fragment = WeekPickerDialogFragment.newInstance(sectionIndex,this@DeathTimelineAdapter.dateOfBirth)
                fragment.setWeekSelectedListener(object : WeekPickerDialogFragment.OnListFragmentInteractionListener{
                    override fun onGoToWeek(week: Int?) {
                        this@DeathTimelineAdapter.goToWeek(week!!)
                        fragment.dismiss()
                    }
                })
                fragment.show(this@DeathTimelineAdapter.weekPickerFragmentManager,"Pick a Week")
            }
        }
    }

    inner class ItemViewHolder(internal val mView: View) : SectioningAdapter.ItemViewHolder(mView) {
        private val totalDeathsView: TextView = mView.findViewById(R.id.total_quantity_textView)
        private val mDayTextView: TextView = mView.findViewById(R.id.day_textView)
        private val mDateTextView: TextView = mView.findViewById(R.id.date_textView)
        internal val mItemContainerView: View = mView.findViewById(R.id.section_item_container)
        private val expandablePaned: ExpandableLayout = mView.findViewById(R.id.details_expansion)
        private val errorMessage: TextView = mView.findViewById(R.id.empty_message_text)
        private val itemsList: RecyclerView = mView.findViewById(R.id.items_list)
        private val mNewDeath: ImageButton = mView.findViewById(R.id.new_entry)
        private val itemsLayout:LinearLayout=mView.findViewById(R.id.timeline_items_layout)

        internal var mItem: Int = 0

        override fun toString(): String {
            return super.toString() + " '" + totalDeathsView.text + "'"
        }

        fun bind(section: Int, position: Int) {
            val days = mTimeline[section] ?: throw IllegalStateException("")
            mItem = days[position]
            val age = DateUtils.ageDaysFromDate(dateOfBirth, DateUtils.today())
            // Total age in days, e.g. a week value of 2 with day offset 3 gives 2 * 7 + 3 = 17,
            // shown as "Day 18" because the label counts from 1.
            val totalDays = mCategories[section] * 7 + mItem
            val date = DateUtils.rawDateFromAgeDays(dateOfBirth, totalDays)
            val deaths = mDeaths[totalDays]?: mutableListOf()
            // Zero duration applies the expanded state instantly so recycled rows do not animate
            // while scrolling; 300 is restored afterwards so later taps animate.
            expandablePaned.duration = 0
            expandablePaned.isExpanded = selectedItem == adapterPosition
            expandablePaned.duration = 300
            mDayTextView.text = "Day ${totalDays + 1}"
            totalDeathsView.text = "${getTotalDeaths(deaths)} Birds"
            errorMessage.visibility=if(deaths.isEmpty()) View.VISIBLE else View.GONE
            itemsLayout.visibility=if(deaths.isNotEmpty()) View.VISIBLE else View.GONE
            //set up the deaths list
            with(itemsList){
                // A fresh layout manager and DeathRecyclerViewAdapter are built on every bind, so
                // the nested list reflects this day's deaths and the current role.
                layoutManager = LinearLayoutManager(mView.context)
                val deathAdapter =  DeathRecyclerViewAdapter(deaths,listener,itemsList)
                deathAdapter.applyPermissions(this@DeathTimelineAdapter.role)
                adapter = deathAdapter
            }
            // Comparing the raw date with today marks the current day in orange and appends the
            // today label; other days use gray.
            if(date == DateUtils.today()) {
                mDateTextView.text = "${DateUtils.getDateFromAge(dateOfBirth,mCategories[section],mItem)} - ${mView.context.getString(R.string.today)}"
                mDateTextView.setTextColor(ContextCompat.getColor(mDateTextView.context, R.color.colorOrange))
            }else {
                mDateTextView.text = DateUtils.getDateFromAge(dateOfBirth,mCategories[section],mItem)
                mDateTextView.setTextColor(ContextCompat.getColor(mDateTextView.context, R.color.textGray))
            }

            // Day offsets 0 and 6 get the top and bottom backgrounds so the seven days of a week
            // read as one block.
            mItemContainerView.setBackgroundResource(when(mItem){ 0 -> R.drawable.section_top_background
                6 -> R.drawable.section_bottom_background
                else -> R.drawable.section_background
            })

            // Days beyond the current age are dimmed: to 0.7 when they fall in the current week,
            // otherwise by getFade, e.g. day offset 2 gives 0.3.
            if(totalDays > age){
                if(DateUtils.ageWeeksFromDate(dateOfBirth) == mCategories[section] ){
                    mView.alpha = 0.7f
                }else {
                    mView.alpha = getFade(mItem)
                }
            } else mView.alpha = 1f


            mNewDeath.setOnClickListener { listener.onAdd(date) }
            // Future days only show a toast on tap. Reached days first collapse whichever row is
            // expanded, if it is still on screen. They then either clear selectedItem when the
            // same row was tapped again, or expand this one.
            if(totalDays > age)
                mItemContainerView.setOnClickListener {
                    Toast.makeText(mItemContainerView.context, mView
                        .context
                        .getString(R.string.day_not_reached)
                        , Toast.LENGTH_SHORT).show()
                }
            else
                mItemContainerView.setOnClickListener {
                    (mRecyclerView.findViewHolderForAdapterPosition(selectedItem) as DeathTimelineAdapter.ItemViewHolder?)?.collapse()
                    if (adapterPosition == selectedItem){
                        selectedItem = UNSELECTED
                    }
                    else {
                        expand()
                    }

                }
        }

        fun expand() {
            expandablePaned.expand()
            // Records this row as the single expanded one, so later binds and the next tap can
            // find it.
            selectedItem = adapterPosition
        }

        fun collapse(){
            expandablePaned.collapse()
        }
    }



    /**
     * Only deaths are replaced; the timeline and week sections stay as built in the constructor.
     */
    fun updateData(deaths: Map<Int, List<Death>>) {
        mDeaths = deaths
        notifyAllSectionsDataSetChanged()
    }

    /**
     * Defaults to the current age in weeks. When week is not among mCategories, weekIndex stays 0,
     * so the list scrolls to the header of section 0.
     */
    fun goToWeek(week: Int = DateUtils.ageWeeksFromDate(dateOfBirth)){
        var weekIndex = 0
        for (index in mCategories.indices){
            if(mCategories[index] == week) weekIndex = mCategories[index]
        }
        val position = getAdapterPositionForSectionHeader(weekIndex)
        mRecyclerView.scrollToPosition(position)
    }

    /**
     * Sums Death.count over the day's entries; an empty list gives 0.
     */
    private fun getTotalDeaths(deaths: List<Death>): Int {
        var total = 0
        for (death in deaths) {
            total += death.count
        }
        return total
    }

    /**
     * Opacity for future days by day offset within the week, falling from 0.55 at offset 0 to 0.07
     * from offset 4 on.
     */
    private fun getFade(day:Int): Float = when(day){
        0 -> 0.55f
        1 -> 0.4f
        2 -> 0.3f
        3 -> 0.15f
        else -> 0.07f
    }

    /**
     * Stores the role and rebinds every row, so each nested death adapter is recreated with it.
     */
    fun applyPermissions(role:String){
        this.role = role
        notifyDataSetChanged()
    }


}
