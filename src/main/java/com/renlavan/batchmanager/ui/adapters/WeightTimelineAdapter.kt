/*
 * Lays out a batch's life as a sticky-header timeline, where each section is an age week taken
 * from the sorted keys of the timeline map and each item is one day of that week. A row's absolute
 * age day, week × 7 plus the day index, is the key into the weights map for that day's entries.
 * The row shows their average against the daily target and lists them through a nested
 * WeightRecyclerViewAdapter that carries the current role. Only one row can be expanded at a time,
 * tracked through selectedItem. Future days are faded and only show a toast when tapped, and
 * tapping a header opens a week picker that scrolls through goToWeek.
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
import com.renlavan.batchmanager.data.models.Weight
import com.renlavan.batchmanager.fragments.weight.WeightFragment
import com.renlavan.batchmanager.ui.components.WeekPickerDialogFragment
import com.renlavan.batchmanager.utils.DateUtils
import com.renlavan.batchmanager.utils.Standards

import net.cachapa.expandablelayout.ExpandableLayout

import org.zakariya.stickyheaders.SectioningAdapter

/**
 * File-private marker for "no expanded row"; bind compares selectedItem with each row's adapter
 * position.
 */
private const val UNSELECTED = -1

class WeightTimelineAdapter(
    private val dateOfBirth: String,
    private val listener: WeightFragment.OnWeightItemInteraction,
    private val mRecyclerView: RecyclerView,
    private val weekFragmentManager: FragmentManager,
    closeDate: String? = null,
    private val batchType: String
) : SectioningAdapter() {

    /**
     * Maps each age week to the day indices shown in that week, built from the birth date and the
     * optional close date.
     */
    private var mTimeLine: Map<Int, List<Int>> = DateUtils.getTimeLine(dateOfBirth, closeDate)
    /**
     * Sorted week numbers; section index i shows week mCategories[i].
     */
    private var mCategories: List<Int> = mTimeLine.keys.sorted()
    /**
     * Entries per absolute age day, e.g. key 17 is day index 3 of week 2. The map stays empty
     * until updateData is called.
     */
    private var mWeights: Map<Int, List<Weight>> = HashMap()

    private var role: String = "Guest"

    /**
     * Adapter position of the one expanded day row. bind reads it so the expanded state survives
     * view recycling.
     */
    var selectedItem = UNSELECTED

    inner class HeaderViewHolder(itemView: View) : SectioningAdapter.HeaderViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.week_age_text)
        val totalTextView: TextView = itemView.findViewById(R.id.week_header_date)
    }

    inner class ItemViewHolder(internal val mView: View) : SectioningAdapter.ItemViewHolder(mView) {
        private val mWeightTextView: TextView = mView.findViewById(R.id.total_quantity_textView)
        private val mDayTextView: TextView = mView.findViewById(R.id.day_textView)
        private val mDateTextView: TextView = mView.findViewById(R.id.date_textView)
        val mItemContainerView: View = mView.findViewById(R.id.section_item_container)
        private val mAimText: TextView = mView.findViewById(R.id.weight_aim_text)
        internal var mItem: Int = 0
        val expandablePaned: ExpandableLayout = mView.findViewById(R.id.details_expansion)
        private val errorMessage: TextView = mView.findViewById(R.id.empty_message_text)
        private val mNewEntry: ImageButton = mView.findViewById(R.id.new_entry)
        private val itemsList: RecyclerView = mView.findViewById(R.id.items_list)
        private val itemsLayout: LinearLayout = mView.findViewById(R.id.timeline_items_layout)

        override fun toString(): String {
            return super.toString() + " '" + mWeightTextView.text + "'"
        }

        fun bind(section: Int, position: Int) {
            mItem = mTimeLine[section]!![position]
            // Today's age in days. Any day above it lies in the future and gets the toast and fade
            // handling below.
            val ageDays = DateUtils.ageDaysFromDate(dateOfBirth, DateUtils.today())

            // Absolute age day: week 2 with day index 3 gives 17, which is shown below as "Day
            // 18".
            val day = mCategories[section] * 7 + mItem

            // Calendar date of this age day. It is passed to onAdd and compared with today further
            // down.
            val date = DateUtils.rawDateFromAgeDays(dateOfBirth, day)
            val historyOfSingleDay: List<Weight> = mWeights[day] ?: ArrayList()


            val target = Standards.getDailyWeightTarget(day, batchType)
            // Average in grams of the day's entries, or 0 when the day has none.
            val average = getAverageWeight(historyOfSingleDay)


            // Applies the expanded state with no animation while binding, then restores the 300 ms
            // animation for user taps.
            expandablePaned.setDuration(0)
            expandablePaned.setExpanded(selectedItem == adapterPosition)
            expandablePaned.setDuration(300)

            mWeightTextView.text = String.format("Avg %.0f %s", average, "g")
            mDayTextView.text = "Day ${day + 1}"
            mAimText.text = String.format("Aim %.0f %s", target, "g")
            if (!historyOfSingleDay.isEmpty()) {
                itemsLayout.visibility = View.VISIBLE
            } else {
                itemsLayout.visibility = View.GONE
            }

            mNewEntry.setOnClickListener {
                listener.onAdd(date)
            }

            errorMessage.visibility = if(!historyOfSingleDay.isEmpty()) View.GONE else View.VISIBLE

            itemsList.layoutManager = LinearLayoutManager(mView.context)
            // A fresh nested adapter is created on each bind with this day's entries and the
            // current role, so the inner list always matches the row it is bound to.
            val adapter = WeightRecyclerViewAdapter(
                historyOfSingleDay,
                listener,
                itemsList
            )
            adapter.applyPermissions(role)
            itemsList.adapter = adapter

            if (day > ageDays) {

                mItemContainerView.setOnClickListener {
                    Toast.makeText(
                        mItemContainerView.context,
                        "This day has not reached",
                        Toast.LENGTH_SHORT
                    ).show()
                }

            } else {
                mItemContainerView.setOnClickListener {
                    if(expandablePaned.isExpanded){
                        expandablePaned.collapse()
                    }else{
                        expandablePaned.expand()
                    }
                }
            }

            // Today's row gets the "today" suffix and orange text; every other row uses gray.
            if (date == DateUtils.today()) {
                mDateTextView.text = DateUtils.getDateFromAge(
                    dateOfBirth,
                    mCategories[section],
                    mItem
                ) + " - " + mView.context.getString(R.string.today)
                mDateTextView.setTextColor(ContextCompat.getColor(mDateTextView.context, R.color.colorOrange))
            } else {
                mDateTextView.text = DateUtils.getDateFromAge(
                    dateOfBirth,
                    mCategories[section],
                    mItem
                )
                mDateTextView.setTextColor(ContextCompat.getColor(mDateTextView.context, R.color.textGray))
            }
            // Set section background to be contiguous and nice looking
            mItemContainerView.setBackgroundResource(
                when (mItem) {
                    // Index 0 and 6 are the first and last days of a seven-day week, so those rows
                    // get the top and bottom background pieces.
                    0 -> R.drawable.section_top_background
                    6 -> R.drawable.section_bottom_background
                    else -> R.drawable.section_background
                }
            )

            // Future days in the current age week are dimmed to 0.7. Future days in later weeks
            // fade by day index through getFade, e.g. index 2 gives 0.30. Past days and today are
            // fully opaque.
            if (day > ageDays) {
                if(DateUtils.ageWeeksFromDate(dateOfBirth) == mCategories[section]){
                    mView.alpha = 0.7F
                }else{
                    mView.alpha = getFade(mItem)
                }
            } else {
                mView.alpha = 1F
            }

            if (day > ageDays) {

                mItemContainerView.setOnClickListener {
                    Toast.makeText(
                        mItemContainerView.context,
                        "This day has not reached",
                        Toast.LENGTH_SHORT
                    ).show()
                }

            } else {

                // Same single-selection toggle as the nested list. It collapses the holder at
                // selectedItem if that row is on screen, then clears the selection when the tapped
                // row was that one, or expands this row otherwise.
                mItemContainerView.setOnClickListener {

                    val viewHolder =
                        mRecyclerView.findViewHolderForAdapterPosition(selectedItem) as ItemViewHolder?
                    viewHolder?.collapse()
                    if (adapterPosition == selectedItem)
                        selectedItem = UNSELECTED
                    else
                        expand()
                }
            }
        }

        fun expand() {
            expandablePaned.expand()
            selectedItem = adapterPosition
        }

        fun collapse(){
            expandablePaned.collapse()
        }
    }

    /**
     * An empty full-width view that the sectioning library places in the list where a header goes.
     */
    override fun onCreateGhostHeaderViewHolder(parent: ViewGroup): GhostHeaderViewHolder {
        val view = View(parent.context)
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return GhostHeaderViewHolder(view)
    }

    override fun getNumberOfSections(): Int {
        return mCategories.size
    }

    override fun getNumberOfItemsInSection(sectionIndex: Int): Int {
        // A week missing from the timeline throws an IllegalStateException rather than reporting
        // zero items.
        return mTimeLine[mCategories[sectionIndex]]?.size ?: error("")
    }

    /**
     * Every week gets a header showing its week number and start date.
     */
    override fun doesSectionHaveHeader(sectionIndex: Int): Boolean {
        return true
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup, headerUserType: Int): SectioningAdapter.HeaderViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.timeline_section_header, parent, false)
        return HeaderViewHolder(view)
    }

    override fun onCreateItemViewHolder(parent: ViewGroup, itemUserType: Int): SectioningAdapter.ItemViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.fragment_timeline_item, parent, false)
        return ItemViewHolder(view)
    }

    override fun onBindHeaderViewHolder(
        viewHolder: SectioningAdapter.HeaderViewHolder,
        sectionIndex: Int,
        headerUserType: Int
    ) {
        val vh = viewHolder as HeaderViewHolder
        vh.titleTextView.text = vh.titleTextView.context.getString(
            R.string.age_week, mCategories[sectionIndex]
        )
        vh.totalTextView.text = DateUtils.dateFromAge(
            dateOfBirth,
            mCategories[sectionIndex]
        )
        // Opens a week picker for this section. The chosen week scrolls the list through goToWeek
        // and then closes the dialog; a null week throws at the !!.
        vh.titleTextView.setOnClickListener {
            val fragment = WeekPickerDialogFragment.newInstance(
                sectionIndex, dateOfBirth
            )
            fragment.setWeekSelectedListener(object : WeekPickerDialogFragment.OnListFragmentInteractionListener{
                override fun onGoToWeek(week: Int?) {
                    goToWeek(week!!)
                    fragment.dismiss()
                }
            })
            fragment.show(weekFragmentManager, "week_picker")

        }
    }

    override fun onBindItemViewHolder(
        viewHolder: SectioningAdapter.ItemViewHolder,
        sectionIndex: Int,
        itemIndex: Int,
        itemType: Int
    ) {
        val vh = viewHolder as ItemViewHolder
        vh.bind(sectionIndex, itemIndex)
    }

    /**
     * Takes entries keyed by absolute age day and rebinds every section. Unlike the nested
     * adapter's updateData, this keeps selectedItem.
     */
    fun updateData(weights: Map<Int, List<Weight>>) {
        mWeights = weights
        notifyAllSectionsDataSetChanged()
    }

    /**
     * Defaults to the batch's current age week and scrolls to bring that section's header into
     * view.
     */
    fun goToWeek(week: Int = DateUtils.ageWeeksFromDate(dateOfBirth)){
        mRecyclerView.scrollToPosition(getAdapterPositionForSectionHeader(getWeekPosition(week)))
    }

    /**
     * Stores the role for the nested adapters created in bind, then rebinds all rows.
     */
    fun applyPermissions(role: String){
        this.role = role
        notifyDataSetChanged()
    }

    /**
     * Returns week itself when it is among the timeline's weeks and 0 otherwise, e.g. 5 gives 5 if
     * week 5 exists, while 40 gives 0 if it does not.
     */
    private fun getWeekPosition(week: Int): Int{
        var position = 0
        for(i in mCategories.indices){
            if(mCategories[i] == week)
                position = mCategories[i]
        }
        return position
    }

    /**
     * Mean of the stored values times 1000, e.g. entries of 1.2 and 1.4 give 1300. An empty list
     * gives 0 without dividing.
     */
    private fun getAverageWeight(items: List<Weight>): Float{
        var value = 0f
        for(item in items)
            value += item.weight
        return (if(items.isNotEmpty()) value/items.size else 0f) * 1000
    }

    /**
     * Opacity by day index within a future week: 0.55, 0.40, 0.30 and 0.15 for indices 0 to 3, and
     * 0.07 for any later index.
     */
    private fun getFade(day: Int): Float{
        return when(day){
            0 -> 0.55f
            1 -> 0.40f
            2 -> 0.30f
            3 -> 0.15f
            else -> 0.07f
        }
    }


}
