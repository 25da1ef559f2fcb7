/*
 * Shows one group of batch statistics, chosen by a type string passed in through the fragment
 * arguments. newInstance stores the type in a Bundle, and onCreate reads it back. onCreate also
 * gets the BatchViewModel scoped to the host activity, so the values come from the model the
 * activity shares. onViewCreated then makes only the matching LinearLayout section visible and
 * observes its LiveData, writing formatted text into that section's fields on every change. An
 * empty or unknown type changes no visibility and observes nothing.
 */
package com.renlavan.batchmanager.fragments.stats

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.textfield.TextInputEditText
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.viewmodels.BatchViewModel

open class StatsDetailsFragment : Fragment() {

    /**
     * Assigned in onCreate, so reading it earlier throws UninitializedPropertyAccessException.
     */
    protected lateinit var viewModel: BatchViewModel
    /**
     * Picks the branch in onViewCreated; it stays empty when no arguments were set, and empty
     * matches no branch.
     */
    private var type = ""

    companion object {
        private const val TYPE = "type"

        @JvmStatic
        fun newInstance(type: String): StatsDetailsFragment {
            // Passing the type through arguments rather than a constructor lets the framework
            // restore it when it re-creates the fragment.
            val args = Bundle()
            args.putString(TYPE, type)
            val frag = StatsDetailsFragment()
            frag.arguments = args
            return frag
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity is the ViewModelStoreOwner, so every fragment in the same activity gets the
        // same BatchViewModel; if the fragment has no activity, this throws.
        viewModel = activity?.run { ViewModelProvider(this).get(BatchViewModel::class.java) }
                ?: throw NullPointerException()

        // A missing key falls back to an empty string rather than null.
        arguments?.let { bundle->
            type = bundle.getString(TYPE,"")
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_stats_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observers are bound to viewLifecycleOwner, so they are dropped when the view is
        // destroyed and registered again for each new view.
        when(type){
            "water" -> {
                requireView().findViewById<LinearLayout>(R.id.water_stats).visibility = View.VISIBLE
                viewModel.totalWater.observe(viewLifecycleOwner, Observer {
                    // One decimal place, so a total of 12.34 becomes "12.3 Ltr".
                    requireView().findViewById<TextInputEditText>(R.id.stats_total_water).setText("%.1f Ltr".format(it))
                })

                viewModel.aveTotalWater.observe(viewLifecycleOwner, Observer {
                    requireView().findViewById<TextInputEditText>(R.id.stats_avg_water).setText("%.0f ml/bird".format(it))
                })

                requireView().findViewById<TextInputEditText>(R.id.stats_feed_water_ratio).setText("--")
            }

            "feeds" -> {
                requireView().findViewById<LinearLayout>(R.id.feeds_stats).visibility = View.VISIBLE
                viewModel.totalFeeds.observe(viewLifecycleOwner, Observer {
                    requireView().findViewById<TextInputEditText>(R.id.stats_total_feeds).setText("%.1f Kg".format(it))
                })

                viewModel.aveTotalFeeds.observe(viewLifecycleOwner, Observer {
                    requireView().findViewById<TextInputEditText>(R.id.stats_avg_feeds).setText("%.0f gm".format(it))
                })

                viewModel.feedConversion.observe(viewLifecycleOwner, Observer {
                    // A null conversion value is skipped, and the field keeps whatever it showed
                    // before.
                    it?.let {
                        requireView().findViewById<TextInputEditText>(R.id.stats_fcr).setText("%.1f".format(it))
                    }
                })
            }

            "eggs" -> {
                requireView().findViewById<LinearLayout>(R.id.eggs_stats).visibility = View.VISIBLE
                viewModel.eggCount.observe(viewLifecycleOwner, Observer {
                    // The total shown is good plus damaged eggs, so total 95 and damage 5 display
                    // as 100, 95 and 5.
                    requireView().findViewById<TextInputEditText>(R.id.stats_total_eggs).setText("${it.total + it.damage}")
                    requireView().findViewById<TextInputEditText>(R.id.stats_good_eggs).setText("${it.total}")
                    requireView().findViewById<TextInputEditText>(R.id.stats_damaged_eggs).setText("${it.damage}")
                })

                viewModel.eggsPercentage.observe(viewLifecycleOwner, Observer {
                    // The value is printed with its default toString and no rounding, then a
                    // percent sign is appended.
                    requireView().findViewById<TextInputEditText>(R.id.stats_laying_percentage).setText("${it}%")
                })
            }

            "weight" -> {
                requireView().findViewById<LinearLayout>(R.id.weight_stats).visibility = View.VISIBLE
                viewModel.avgWeight.observe(viewLifecycleOwner, Observer {
                    requireView().findViewById<TextInputEditText>(R.id.stats_avg_weight).setText("%.0f gm".format(it))
                })

                viewModel.weightUniformity.observe(viewLifecycleOwner, Observer {
                    // Rounded to one decimal place before the percent sign, so 87.26 shows as
                    // "87.3%".
                    requireView().findViewById<TextInputEditText>(R.id.stats_weight_uniformity).setText("%.1f".format(it) + "%")
                })

                viewModel.avgDailyGain.observe(viewLifecycleOwner, Observer {
                    requireView().findViewById<TextInputEditText>(R.id.stats_avg_daily_gain).setText("%.0f gm".format(it))
                })

            }

            "deaths" -> {
                requireView().findViewById<LinearLayout>(R.id.death_stats).visibility = View.VISIBLE
                viewModel.batchCount.observe(viewLifecycleOwner, Observer {
                    requireView().findViewById<TextInputEditText>(R.id.stats_total_deaths).setText(it.dead.toString())
                    requireView().findViewById<TextInputEditText>(R.id.stats_birds_alive).setText(it.remaining.toString())
                    // Dead and remaining counts are printed as they are, while the mortality rate
                    // is cut to one decimal place.
                    requireView().findViewById<TextInputEditText>(R.id.stats_mortality_rate).setText("%.1f".format(it.mortalityRate) + "%")
                })
            }
        }
    }


}
