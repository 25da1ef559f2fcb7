/*
 * Shows a farm's activity log as a list that loads older entries as the user scrolls. onCreate
 * builds an empty adapter and reads the farm id from the arguments. onResume asks Logger for the
 * first page and either fills the adapter or shows an empty-state message. Scrolling near the end
 * calls Logger.loadMore with the adapter's last date and appends what comes back. lastDate holds
 * the date of the previous load-more request, so a repeated date is taken as the end of the log.
 * onPause stores the current time as the last time the log was seen.
 */
package com.renlavan.batchmanager.fragments.batch

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.ActivityLogDataSource
import com.renlavan.batchmanager.data.models.ActivityLog
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.data.utils.Logger
import com.renlavan.batchmanager.fragments.BaseFragment
import com.renlavan.batchmanager.ui.EndlessRecyclerViewScrollListener
import com.renlavan.batchmanager.ui.adapters.ActivityLogAdapter
import com.renlavan.batchmanager.utils.DateUtils

/**
 * A fragment representing a list of Items.
 * Activities in this fragment are contextual to the batch.
 * Contains a list of activities
 */
class ActivityLogFragment : BaseFragment() {

    /**
     * Date sent with the most recent load-more request; if the adapter's last date has not moved
     * since then, nothing older was added and further requests are skipped.
     */
    private var lastDate: String = ""

    /**
     * Farm id read from the arguments; it stays null unless the fragment was built through
     * newInstance.
     */
    private var mFarmId: String? = null

    /**
     * Set in onCreate, which runs before the view and scroll callbacks exist, so the later !! uses
     * rely on that order.
     */
    private var adapter: ActivityLogAdapter? = null
    /**
     * Assigned in onViewCreated; the load-more callbacks touch it, so they must not run before the
     * view is created.
     */
    internal lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created here and not with the view, so the loaded items stay with the fragment instance
        // when only its view is rebuilt.
        adapter = ActivityLogAdapter(ArrayList(), 0)
        arguments?.let {
            mFarmId = it.getString(ARG_FARM_ID)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_activitylog_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        progressBar = view.findViewById(R.id.activity_loading_progress)
        val linearLayoutManager = LinearLayoutManager(view.context)

        // Bound to the same layout manager that is given to the RecyclerView below, so it reads
        // scroll positions from the list it watches.
        val scrollListener = object : EndlessRecyclerViewScrollListener(linearLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // Triggered only when new data needs to be appended to the list
                if (lastDate == adapter!!.getLastDate()) {
                    Toast.makeText(context, "End of Logs", Toast.LENGTH_LONG).show()
                    return
                }
                // Recorded before the request starts, so a second scroll while it is pending sees
                // equal dates and does not send a duplicate request.
                lastDate = adapter!!.getLastDate()
                progressBar.visibility = (View.VISIBLE)
                // Throws if the fragment was created without the farm id argument, so construct
                // it through newInstance.
                Logger.loadMore(mFarmId!!, adapter!!.getLastDate(), object :
                    ActivityLogDataSource.LogsCallBack {
                    override fun onLoad(logs: List<ActivityLog>, newCount: Int) {
                        // topUp appends the older entries below the current ones; newCount plays
                        // no part in paging.
                        adapter!!.topUp(logs)
                        progressBar.visibility = (View.GONE)
                    }

                    override fun onError(message: String) {
                        // The spinner is hidden on both success and error, so a failed page does
                        // not leave it showing.
                        progressBar.visibility = (View.GONE)
                    }
                })
            }
        }

        // Inside this scope, a plain adapter means the RecyclerView's property, so the fragment's
        // field has to be named through the qualified this.
        with(view.findViewById<RecyclerView>(R.id.list)) {
            layoutManager = linearLayoutManager
            adapter = this@ActivityLogFragment.adapter
            addOnScrollListener(scrollListener)
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so the first page is fetched again each time the user
        // returns. An error leaves the list and message as they were.
        Logger.getLogs(mFarmId!!, object : ActivityLogDataSource.LogsCallBack {
            override fun onLoad(logs: List<ActivityLog>, newCount: Int) {
                if (logs.isNotEmpty()) {
                    showLogs(logs, newCount)
                } else {
                    showEmpty()
                }
            }

            override fun onError(message: String) {

            }

        })

    }

    override fun onPause() {
        super.onPause()
        // The user has seen the log up to now: later entries count as new next time.
        PreferenceUtils.setLastLogTime(DateUtils.now())
    }

    private fun showLogs(logs: List<ActivityLog>, newCount: Int) {
        // The callback can arrive after the fragment is detached, when requireView would throw, so
        // updates happen only while it is added.
        if (isAdded) {
            adapter!!.addItems(logs, newCount)
            val messageView = requireView().findViewById<LinearLayout>(R.id.message_view)
            messageView.visibility = View.GONE

        }
    }

    /**
     * Reuses the shared message layout and fills in its image, title and description for the empty
     * case.
     */
    private fun showEmpty() {
        if (isAdded) {
            val messageView = requireView().findViewById<LinearLayout>(R.id.message_view)
            messageView.visibility = View.VISIBLE
            val image = requireView().findViewById<ImageView>(R.id.message_image)
            image.setImageResource(R.drawable.calendar)
            val title = requireView().findViewById<TextView>(R.id.message_title)
            title.setText(R.string.no_activities)
            val description = requireView().findViewById<TextView>(R.id.message_description)
            description.setText(R.string.no_activities_message)

        }
    }

    companion object {
        private const val ARG_FARM_ID = "farm_id"

        /**
         * This is the only place the farm id argument is set; onResume's mFarmId!! throws for an
         * instance made any other way.
         */
        fun newInstance(farmId: String) =
            ActivityLogFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_FARM_ID, farmId)
                }
            }
    }
}
