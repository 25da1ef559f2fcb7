/*
 * Builds a sticky-header timeline of a batch: one section per week and one item per day. Each day
 * row shows the average fed against a target and can open to list that day's entries. mTimeline is
 * computed once from the birth date and optional close date, and it sets the weeks and the day
 * offsets inside each. Entries come through updateData, keyed by day number. Headers open a week
 * picker that scrolls through goToWeek. Every bind of a day builds its own
 * FeedingRecyclerViewAdapter with the current role, which is why applyPermissions rebinds all
 * rows.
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
import com.renlavan.batchmanager.data.models.Feeds
import com.renlavan.batchmanager.fragments.feeds.FeedingListFragment
import com.renlavan.batchmanager.ui.components.WeekPickerDialogFragment
import com.renlavan.batchmanager.utils.DateUtils
import com.renlavan.batchmanager.utils.Standards

import net.cachapa.expandablelayout.ExpandableLayout

import org.zakariya.stickyheaders.SectioningAdapter

/**
 * Marker for "no open day row". Real adapter positions are zero or more.
 */
private const val UNSELECTED = -1

class FeedingTimelineAdapter(
    private val dateOfBirth: String,
    private val listener: FeedingListFragment.OnFeedsItemInteraction,
    private val mRecyclerView: RecyclerView,
    private val weekPickerFragmentManager: FragmentManager,
    closeDate: String? = null,
    private val batchType: String
) :
    SectioningAdapter() {

    /**
     * Maps each week number to the day offsets listed under it. Nothing shown here reassigns it
     * after construction.
     */
    private var mTimeline: Map<Int, List<Int>> = DateUtils.getTimeLine(dateOfBirth, closeDate)
    /**
     * Empty until updateData runs, so every day renders with no entries before then.
     */
    private var mFeeds: Map<Int, List<Feeds>> = HashMap()
    private var role: String = "Guest"
    /**
     * Flat adapter position of the open day row, counting header rows as RecyclerView does.
     */
    private var selectedItem: Int = UNSELECTED
    /**
     * Week numbers in ascending order. A section index is turned into a week through this list.
     */
    private var mCategories: List<Int> = ArrayList(mTimeline.keys).sortedBy { it }

    override fun onCreateItemViewHolder(parent: ViewGroup?, itemType: Int): SectioningAdapter.ItemViewHolder {
        return ItemViewHolder(
            LayoutInflater.from(
                parent!!.context
            ).inflate(R.layout.fragment_timeline_item, parent, false)
        )
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup?, headerType: Int): SectioningAdapter.HeaderViewHolder {
        return HeaderViewHolder(
            LayoutInflater
                .from(parent!!.context)
                .inflate(R.layout.timeline_section_header, parent, false)
        )
    }

    override fun onBindItemViewHolder(
        viewHolder: SectioningAdapter.ItemViewHolder?,
        sectionIndex: Int,
        itemIndex: Int,
        itemType: Int
    
    ) {
        val vh = viewHolder as ItemViewHolder?
        vh!!.bind(mCategories[sectionIndex], itemIndex)
    }

    override fun onBindHeaderViewHolder(
        viewHolder: SectioningAdapter.HeaderViewHolder?,
        sectionIndex: Int,
        headerType: Int
    ) {
        // Header shows the week label and the date that week begins from the birth date. Tapping
        // it opens a picker seeded with the section index. A null week from the picker makes
        // week!! throw.
        val vh = viewHolder as HeaderViewHolder?
        vh!!.titleTextView.text =
            vh.titleTextView.context.getString(R.string.age_week, mCategories[sectionIndex])
        vh.totalTextView.text = DateUtils.dateFromAge(dateOfBirth, mCategories[sectionIndex])

        vh.titleTextView.setOnClickListener {
            val fragment = WeekPickerDialogFragment.newInstance(sectionIndex, dateOfBirth)
            fragment.setWeekSelectedListener(object :
                WeekPickerDialogFragment.OnListFragmentInteractionListener {
                override fun onGoToWeek(week: Int?) {
                    goToWeek(week!!)
                    fragment.dismiss()
                }
            })
            fragment.show(weekPickerFragmentManager, "Pick a Week")
        }
    }

    /**
     * The ghost header is a blank view that spans the full width and wraps its height.
     */
    override fun onCreateGhostHeaderViewHolder(parent: ViewGroup): GhostHeaderViewHolder =
        GhostHeaderViewHolder(View(parent.context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        })

    override fun getNumberOfSections(): Int {
        return mCategories.size
    }

    override fun doesSectionHaveHeader(sectionIndex: Int): Boolean = true

    /**
     * mCategories is built from mTimeline's keys, so the lookup finds a list. checkNotNull would
     * raise IllegalStateException on an absent key.
     */
    override fun getNumberOfItemsInSection(sectionIndex: Int): Int {
        //number of items in section
        return checkNotNull(mTimeline[mCategories[sectionIndex]]) { "" }.size
    }

    /**
     * The map is keyed by day number from birth, the same value bind computes for each row. All
     * sections rebind afterwards.
     */
    fun updateData(feeds: Map<Int, List<Feeds>>) {
        mFeeds = feeds
        notifyAllSectionsDataSetChanged()
    }

    /**
     * With no argument it scrolls to the week matching today's age.
     */
    fun goToWeek(week: Int = DateUtils.ageWeeksFromDate(dateOfBirth)) {

        mRecyclerView.scrollToPosition(getAdapterPositionForSectionHeader(getWeekPosition(week)))
    }

    fun applyPermissions(role: String) {
        this.role = role
        notifyDataSetChanged()
    }

    /**
     * Returns the matching week value itself, not its index in mCategories, and 0 when no week
     * matches. With weeks 0 to 8, week 5 gives 5 and week 20 gives 0. goToWeek passes the result
     * on as a section index.
     */
    private fun getWeekPosition(week: Int): Int {
        var position: Int = 0
        for (p in mCategories.indices) {
            if (mCategories[p] == week) {
                position = mCategories[p]
            }
        }
        return position
    }

    /**
     * Sums each entry's average field and multiplies by 1000 before it is shown with a g suffix.
     * Averages 0.05 and 0.07 give 120.
     */
    private fun getAverage(items: List<Feeds>): Float {
        var average = 0.0f
        for (feed in items) {
            average += feed.average
        }

        return average * 1000
    }

    /**
     * Plain sum of the quantities, shown with a Kg suffix. An empty list gives 0.
     */
    private fun getTotalFeeding(feeds: List<Feeds>): Float {
        var total = 0.0f
        feeds.forEach {
            total += it.quantity
        }
        return total
    }

    inner class HeaderViewHolder(itemView: View) :
        SectioningAdapter.HeaderViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.week_age_text)
        val totalTextView: TextView = itemView.findViewById(R.id.week_header_date)
    }

    inner class ItemViewHolder(internal val mView: View) : SectioningAdapter.ItemViewHolder(mView) {


        private val mAverageTextView: TextView =
            mView.findViewById(R.id.total_quantity_textView)
        private val mDayTextView: TextView = mView.findViewById(R.id.day_textView)
        private val mDateTextView: TextView = mView.findViewById(R.id.date_textView)
        private val mItemContainerView: View =
            mView.findViewById(R.id.section_item_container)

        private val expandablePaned: ExpandableLayout =
            mView.findViewById(R.id.details_expansion)

        private val mAimTextView: TextView = mView.findViewById(R.id.weight_aim_text)
        private val errorMessage: TextView = mView.findViewById(R.id.empty_message_text)
        private val itemsList: RecyclerView = mView.findViewById(R.id.items_list)
        private val mNewEntry: ImageButton = mView.findViewById(R.id.new_entry)
        private val totalLayout: LinearLayout = mView.findViewById(R.id.total_layout)
        private val totalView: TextView = mView.findViewById(R.id.timeline_item_total)
        private val itemsLayout: LinearLayout = mView.findViewById(R.id.timeline_items_layout)

        internal var mItem: Int = 0

        override fun toString(): String {
            return super.toString() + " '" + mAverageTextView.text + "'"
        }

        fun bind(
            section: Int,
            position: Int
        ) {
            // section is the week key passed from onBindItemViewHolder. mTimeline[section] yields
            // that week's day offset at position.
            mItem = checkNotNull(mTimeline[section]) { "" }[position]
            val currentDays = DateUtils.ageDaysFromDate(dateOfBirth, DateUtils.today())
            // With weeks keyed from 0, week 2 offset 3 gives day 17. The row shows "Day 18" and
            // looks up entries under 17.
            val day = mCategories[section] * 7 + mItem
            val thisDate = DateUtils.rawDateFromAgeDays(dateOfBirth, day)
            val items: List<Feeds> = mFeeds[day] ?: ArrayList()
            val average = getAverage(items)
            val target = Standards.getDailyFeedsTarget(day, batchType)
            // A zero duration makes a reused row snap to its open or closed state without
            // animating. Resetting to 300 afterwards lets taps animate.
            expandablePaned.setDuration(0)
            expandablePaned.isExpanded = selectedItem == adapterPosition

            expandablePaned.setDuration(300)
            mDayTextView.text = "Day ${day + 1}"
            mAverageTextView.text = String.format("Avg %.0f %s", average, "g")
            mAimTextView.text = String.format("Aim %.0f %s", target, "g")

            // The total row appears only with more than one entry, since a single entry already
            // shows its own quantity.
            if (items.isNotEmpty()) {

                totalView.text = "${getTotalFeeding(items)} Kg"
                itemsLayout.visibility = View.VISIBLE

                if (items.size > 1) totalLayout.visibility = View.VISIBLE else totalLayout.visibility =
                    View.GONE

            } else itemsLayout.visibility = View.GONE


            mNewEntry.setOnClickListener {
                listener.onAdd(thisDate)
            }

            errorMessage.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE

            // A fresh layout manager and nested adapter are built on every bind, so the inner list
            // picks up the day's current items and role.
            itemsList.layoutManager = LinearLayoutManager(mView.context)
            val feedingAdapter = FeedingRecyclerViewAdapter(items, listener, itemsList)
            feedingAdapter.applyPermissions(role)
            itemsList.adapter = feedingAdapter

            // A row whose raw date equals today gets a "today" suffix and orange text. Other rows
            // use grey.
            if (thisDate == DateUtils.today()) {
                mDateTextView.text =
                    "${DateUtils.getDateFromAge(
                        dateOfBirth,
                        mCategories[section],
                        mItem
                    )} - ${mView.context.getString(
                        R.string.today
                    )}"
                mDateTextView.setTextColor(
                    ContextCompat.getColor(
                        mDateTextView.context,
                        R.color.colorOrange
                    )
                )
            } else {
                mDateTextView.text =
                    DateUtils.getDateFromAge(dateOfBirth, mCategories[section], mItem)
                mDateTextView.setTextColor(
                    ContextCompat.getColor(
                        mDateTextView.context,
                        R.color.textGray
                    )
                )
            }


            // Offsets 0 and 6 get the top and bottom backgrounds so a full week reads as one card.
            // Other offsets get the middle background.
            val sectionBg: Int = when (mItem) {
                0 -> R.drawable.section_top_background
                6 -> R.drawable.section_bottom_background
                else -> R.drawable.section_background
            }
            mItemContainerView.setBackgroundResource(sectionBg)

            // Future days fade. Those in the current week use 0.7, and those in later weeks follow
            // getFade by their offset. Past days and today stay opaque.
            if (day > currentDays) {
                val ageWeeksFromDate = DateUtils.ageWeeksFromDate(dateOfBirth)
                if (ageWeeksFromDate == mCategories[section]) {
                    mView.alpha = 0.7f
                } else mView.alpha =
                    getFade(
                        mItem
                 )
            } else {
                mView.alpha = 1f
            }

            // Future days only show a toast. Past days and today toggle through the shared
            // selection. With day row 12 open, tapping row 15 collapses 12 and expands 15, while
            // tapping 12 again just clears the selection.
            if (day > currentDays) {
                mItemContainerView.setOnClickListener {
                    Toast
                        .makeText(mItemContainerView.context, "This day has not reached", Toast.LENGTH_SHORT)
                        .show()
                }
            } else {
                mItemContainerView.setOnClickListener {
                    val currentItem: ItemViewHolder? =
                        mRecyclerView.findViewHolderForAdapterPosition(selectedItem) as ItemViewHolder?


                    currentItem?.collapse()

                    if (adapterPosition == selectedItem)
                        selectedItem = UNSELECTED
                    else expand()
                }
            }
        }

        fun expand() {
            expandablePaned.expand()
            // expand stores this row's position. collapse leaves selectedItem alone, so click
            // handlers reset it themselves.
            selectedItem = adapterPosition
        }

        fun collapse() {
            expandablePaned.collapse()
        }

    }

    /**
     * Maps a day offset to an alpha: offset 0 gives 0.55, falling to 0.07 for offset 4 or above.
     */
    private fun getFade(day: Int): Float {
        return when (day) {
            0 -> 0.55f
            1 -> 0.4f
            2 -> 0.3f
            3 -> 0.15f
            else -> 0.07f
        }
    }
}
