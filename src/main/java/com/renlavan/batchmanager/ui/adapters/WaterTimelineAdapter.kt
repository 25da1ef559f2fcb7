/*
 * Lays out the days since dateOfBirth as a timeline, with one sticky section per week and one row
 * per day, using SectioningAdapter. DateUtils.getTimeLine supplies the weeks and days up to an
 * optional closeDate, and water entries arrive separately through updateData, keyed by day of age.
 * Each day row shows an average, a date and a fade for future days. It expands into a nested
 * WaterRecyclerViewAdapter that lists that day's entries under the current role's permissions. One
 * expanded row is tracked in selectedItem, and section headers open a week picker that scrolls to
 * the chosen week.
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
import com.renlavan.batchmanager.data.models.Water
import com.renlavan.batchmanager.fragments.water.WaterFragment
import com.renlavan.batchmanager.ui.components.WeekPickerDialogFragment
import com.renlavan.batchmanager.utils.DateUtils

import net.cachapa.expandablelayout.ExpandableLayout

import org.zakariya.stickyheaders.SectioningAdapter

private const val UNSELECTED = -1

class WaterTimelineAdapter(
    val dateOfBirth:String,
    val listener: WaterFragment.OnWaterItemInteraction,
    val mRecyclerView: RecyclerView,
    val weekFragmentManager: FragmentManager,
    closeDate:String? = null
): SectioningAdapter(){

    /**
     * Maps each week number to the day indexes shown for it. It is built once from the
     * constructor's closeDate, which is not kept afterwards.
     */
    private var mTimeline:Map<Int, List<Int>> = DateUtils.getTimeLine(dateOfBirth, closeDate)
    /**
     * Water entries keyed by day of age, as computed in bind. The map is empty until updateData is
     * called, so at first every row shows no entries.
     */
    private var mWaters:Map<Int, List<Water>> = HashMap()
    private var role:String = "Guest"
    /**
     * Adapter position of the expanded day row, or NO_POSITION; it is public.
     */
    var selectedItem:Int = RecyclerView.NO_POSITION
    /**
     * Week numbers in ascending order. A section index is a position in this list, so section 0 is
     * the earliest week.
     */
    private var mCategories:List<Int> = ArrayList(mTimeline.keys).sortedBy { it }

    /**
     * The ghost header is a bare view that fills the width and wraps its height.
     */
    override fun onCreateGhostHeaderViewHolder(parent: ViewGroup): GhostHeaderViewHolder {
        val view:View = View(parent.context)
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return GhostHeaderViewHolder(view)
    }

    override fun getNumberOfSections(): Int {
        return mCategories.size
    }

    override fun getNumberOfItemsInSection(sectionIndex: Int): Int {
        // Every mCategories value is a key of mTimeline, so the lookup succeeds and the exception
        // is not reached.
        mTimeline[mCategories[sectionIndex]]?.let {
            return it.size
        }
        throw IllegalStateException("")
    }

    override fun doesSectionHaveHeader(sectionIndex: Int): Boolean {
        // Every week gets a header row, which goToWeek scrolls to.
        return true
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup?, headerType: Int): SectioningAdapter.HeaderViewHolder {
        return HeaderViewHolder(
            LayoutInflater.from(parent!!.context)
                .inflate(R.layout.timeline_section_header, parent,false))
    }

    override fun onCreateItemViewHolder(parent: ViewGroup?, itemType: Int): SectioningAdapter.ItemViewHolder {
        return ItemViewHolder(LayoutInflater.from(parent!!.context)
            .inflate(R.layout.fragment_timeline_item, parent,false))
    }

    override fun onBindHeaderViewHolder(
        viewHolder: SectioningAdapter.HeaderViewHolder?,
        sectionIndex: Int,
        headerType: Int
    ) {
        (viewHolder as HeaderViewHolder?)!!.let {vh->
            vh.titleTextView.text = vh.titleTextView.context.getString(R.string.age_week, mCategories[sectionIndex])
            vh.totalTextView.text = DateUtils.dateFromAge(dateOfBirth, mCategories[sectionIndex])

            vh.titleTextView.setOnClickListener {
                // The picker is given the section index, not the week number, together with
                // dateOfBirth.
                val fragment = WeekPickerDialogFragment.newInstance(sectionIndex, dateOfBirth)
                fragment.setWeekSelectedListener(object : WeekPickerDialogFragment.OnListFragmentInteractionListener{
                    override fun onGoToWeek(week: Int?) {
                        // Scrolls to the chosen week, then closes the dialog.
                        goToWeek(week!!)
                        fragment.dismiss()
                    }
                })
                fragment.show(weekFragmentManager, "week_picker")
            }
        }

    }

    override fun onBindItemViewHolder(
        viewHolder: SectioningAdapter.ItemViewHolder?,
        sectionIndex: Int,
        itemIndex: Int,
        itemType: Int
    ) {
        (viewHolder as ItemViewHolder?)!!.bind(mCategories[sectionIndex],itemIndex)
    }

    inner class HeaderViewHolder(itemView: View):SectioningAdapter.HeaderViewHolder(itemView){
        val titleTextView:TextView = itemView.findViewById(R.id.week_age_text)
        val totalTextView:TextView = itemView.findViewById(R.id.week_header_date)
    }


    inner class ItemViewHolder(internal val mView: View): SectioningAdapter.ItemViewHolder(mView){

        internal var mItem = 0
        private val mWaterTextView: TextView = mView.findViewById(R.id.total_quantity_textView)
        private val mDayTextView:TextView = mView.findViewById(R.id.day_textView)
        private val mDateTextView:TextView = mView.findViewById(R.id.date_textView)
        val mItemContainerView:View = mView.findViewById(R.id.section_item_container)
        private val mAimView:TextView = mView.findViewById(R.id.weight_aim_text)
        val expandablePaned:ExpandableLayout = mView.findViewById(R.id.details_expansion)
        private val errorMessage: TextView = mView.findViewById(R.id.empty_message_text)
        private val mNewEntry:ImageButton = mView.findViewById(R.id.new_entry)
        private val itemsList:RecyclerView = mView.findViewById(R.id.items_list)
        private val totalLayout:LinearLayout = mView.findViewById(R.id.total_layout)
        private val totalView:TextView = mView.findViewById(R.id.timeline_item_total)
        private val itemsLayout:LinearLayout = mView.findViewById(R.id.timeline_items_layout)


        override fun toString(): String {
            return super.toString() + " '" + mWaterTextView.text + "'"
        }

        fun bind(section: Int, position: Int){
            // Looks up the day index by week number and position; a missing entry throws.
            mItem = mTimeline[section]?.get(position)?: throw IllegalStateException("")
            val todayInDays = DateUtils.ageDaysFromDate(dateOfBirth, DateUtils.today())
            // Day of age is the mCategories value at section times seven plus mItem. For example,
            // 3 and 2 give day 23, which is shown as "Day 24" and used as the key into mWaters.
            val day = mCategories[section].times(7).plus(mItem)
            val date = DateUtils.rawDateFromAgeDays(dateOfBirth, day)
            val waters = mWaters[day]?: mutableListOf()
            val average = getAverage(waters)
            // Duration drops to zero while the saved expanded state is restored, so a rebound row
            // opens or closes without animating. It goes back to 300 ms for taps.
            expandablePaned.duration = 0
            expandablePaned.isExpanded = selectedItem == adapterPosition
            expandablePaned.duration =300
            mDayTextView.text = mView.context.getString(R.string.day_number_string, (day+1).toString())
            mWaterTextView.text = mView.context.getString(R.string.avg_ml, average)
            mAimView.text = mView.context.getString(R.string.aim_ml, 0.0f)
            // The items block appears only when the day has entries, and the total line only when
            // it has two or more.
            if (waters.isNotEmpty()){
                // getTotalQuantity sums the quantities, so 1.5 and 2.0 give "3.5 Ltr".
                totalView.text = "${getTotalQuantity(waters)} Ltr"
                itemsLayout.visibility = View.VISIBLE
                if(waters.size>1){
                    totalLayout.visibility = View.VISIBLE
                }else{
                    totalLayout.visibility = View.GONE
                }
            }else{
                itemsLayout.visibility = View.GONE
            }
            mNewEntry.setOnClickListener { listener.onAdd(date) }
            errorMessage.visibility = if (waters.isNotEmpty()) View.GONE else View.VISIBLE
            // Every bind creates a fresh layout manager and nested adapter, holding this day's
            // entries and the adapter's current role.
            itemsList.layoutManager = LinearLayoutManager(mView.context)
            itemsList.adapter = WaterRecyclerViewAdapter(waters, listener, itemsList).apply {
                applyPermissions(role)
            }
            if (day > todayInDays){
                mItemContainerView.setOnClickListener {
                    Toast.makeText(mItemContainerView.context, "This day has not reached", Toast.LENGTH_SHORT).show()
                }
            }else{
                mItemContainerView.setOnClickListener {
                    if (expandablePaned.isExpanded){
                        expandablePaned.collapse()
                    }else{
                        expandablePaned.expand()
                    }
                }
            }

            if (date == DateUtils.today()){
                mDateTextView.text = DateUtils.getDateFromAge(dateOfBirth, mCategories[section], mItem)+
                        " - "+mView.context.getString(R.string.today)
                mDateTextView.setTextColor(ContextCompat.getColor(mDateTextView.context, R.color.colorOrange))
            }else {
                mDateTextView.text = DateUtils.getDateFromAge(dateOfBirth, mCategories[section], mItem)
                mDateTextView.setTextColor(ContextCompat.getColor(mDateTextView.context, R.color.textGray))
            }

            // mItem 0 gets the top background and 6 the bottom one, so a full week's first and
            // last days close off the section.
            mItemContainerView.setBackgroundResource(
                when(mItem) {
                    0 -> R.drawable.section_top_background
                    6 -> R.drawable.section_bottom_background
                    else -> R.drawable.section_background
                })
            // Future days in the current week of age stay at 0.7 alpha. In later weeks they fade
            // by day index through getFade, so mItem 2 gives 0.3.
            if(day>todayInDays) {
                if (DateUtils.ageWeeksFromDate(dateOfBirth)== mCategories[section]) {
                    mView.alpha = 0.7f
                }else{
                    mView.alpha = getFade(mItem)
                }
            }else{
                mView.alpha = 1.0f
            }

            // These listeners replace the ones set earlier in bind, so a tap on a past or current
            // day goes through the single-selection logic below.
            if (day > todayInDays){
                mItemContainerView.setOnClickListener {
                    Toast.makeText(mItemContainerView.context, "This day has not reached", Toast.LENGTH_SHORT).show()
                }
            }else{
                mItemContainerView.setOnClickListener {
                    // Returns null when nothing is selected or the expanded row is off screen.
                    // That row then closes when rebound, since bind expands only the holder at
                    // selectedItem.
                    val viewHolder = (mRecyclerView.findViewHolderForAdapterPosition(selectedItem)) as ItemViewHolder?
                    viewHolder?.collapse()

                    // Tapping the expanded row leaves it collapsed and clears the selection
                    // instead of reopening it.
                    if (adapterPosition== selectedItem){
                        selectedItem = RecyclerView.NO_POSITION
                    }else {
                        this.expand()
                    }
                }
            }
        }


        private fun getTotalQuantity(items:List<Water>):Float{
            var sum = 0.0f
            for(item in items){
                sum+= item.quantity
            }
            return sum
        }

        /**
         * Adds each entry's average and scales the sum by 1000, so 0.25 and 0.5 give 750, shown
         * through the avg_ml string.
         */
        private fun getAverage(items:List<Water>):Float{
            var sum = 0.0f
            for(item in items){
                sum+= item.average
            }
            return sum*1000
        }

        fun expand() {
            expandablePaned.expand()
            // The stored position lets the next tap find and collapse this holder, and lets bind
            // reopen it after it scrolls back into view.
            selectedItem = adapterPosition
        }

        fun collapse() {
            expandablePaned.collapse()

        }
    }

    /**
     * Replaces all entries at once and rebinds every section, which rebuilds each row's nested
     * list.
     */
    fun updateData(waters: Map<Int, List<Water>>) {
        this.mWaters = waters
        notifyAllSectionsDataSetChanged()
    }
    /**
     * With no argument, it scrolls to the current week of age.
     */
    fun goToWeek(week: Int = DateUtils.ageWeeksFromDate(dateOfBirth)){
        val weekPosition = getWeekPosition(week)
        mRecyclerView.scrollToPosition(getAdapterPositionForSectionHeader(weekPosition))
    }

    /**
     * Returns the week itself when mCategories contains it, and 0 otherwise.
     */
    private fun getWeekPosition(week: Int): Int {
        var position = 0
        for (i in 0 until mCategories.size) {
            if (mCategories[i] == week){
                position = mCategories[i]
            }
        }
        return position
    }

    /**
     * Stores the role and rebinds everything, so each nested list is rebuilt with the new role's
     * edit and delete rules.
     */
    fun applyPermissions(role: String) {
        this.role = role
        notifyDataSetChanged()
    }

    // Future days fade out more the later they are in the week
    private fun getFade(day: Int): Float {
        // mItem 0 gives 0.55, and mItem 4 or later gives 0.07.
        return when(day){
            0 -> 0.55f
            1 -> 0.4f
            2 -> 0.3f
            3 -> 0.15f
            else -> 0.07f
        }
    }
}
