/*
 * Lists a batch's weeks of age, each labelled with the date the batch reaches it, and passes the
 * tapped week to the listener set with setWeekSelectedListener. newInstance stores the starting
 * week and the date of birth in the fragment arguments; onCreateView reads them, builds the sorted
 * weeks and their labels in the same order, and scrolls to the starting week. weeks is kept so a
 * tapped row position maps back to its week number.
 */
package com.renlavan.batchmanager.ui.components

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.utils.DateUtils

/**
 * Dialog listing the weeks of a batch's age, from its date of birth; the chosen week goes to the
 * listener.
 */
class WeekPickerDialogFragment : DialogFragment() {

    private var mListener: OnListFragmentInteractionListener? = null
    private var weeks: List<Int> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.options_list_view, container, false)
        // Without a date of birth the timeline is counted from today.
        val dateOfBirth = arguments?.getString(ARG_DATE_OF_BIRTH) ?: DateUtils.today()
        weeks = DateUtils.getWeeklyTimeline(dateOfBirth, null).sorted()

        val optionsList = view.findViewById<ListView>(R.id.options_list)
        optionsList.adapter = OptionsAdapter(activity, weeks.map {
            getString(R.string.age_week, it) + "  " + DateUtils.dateFromAge(dateOfBirth, it)
        }.toTypedArray())
        // Labels are built from weeks in the same order, so position indexes weeks; a starting
        // week missing from the list gives index -1, which the selection below raises to the first
        // row.
        optionsList.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            mListener?.onGoToWeek(weeks[position])
        }
        // Starts at the week the user tapped.
        optionsList.setSelection(weeks.indexOf(arguments?.getInt(ARG_WEEK) ?: 0).coerceAtLeast(0))

        dialog?.setTitle("Go to Week")
        // Hides the free-text input of the shared options layout.
        view.findViewById<View>(R.id.option_input_layout).visibility = View.GONE

        return view
    }

    fun setWeekSelectedListener(listener: OnListFragmentInteractionListener) {
        mListener = listener
    }

    interface OnListFragmentInteractionListener {
        fun onGoToWeek(week: Int?)
    }

    companion object {
        private const val ARG_WEEK = "week"
        private const val ARG_DATE_OF_BIRTH = "date_of_birth"

        @JvmStatic
        fun newInstance(week: Int, dateOfBirth: String): WeekPickerDialogFragment {
            val fragment = WeekPickerDialogFragment()
            val args = Bundle()
            args.putInt(ARG_WEEK, week)
            args.putString(ARG_DATE_OF_BIRTH, dateOfBirth)
            fragment.arguments = args
            return fragment
        }
    }
}
