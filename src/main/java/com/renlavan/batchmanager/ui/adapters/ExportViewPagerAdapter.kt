/*
 * Provides a fixed two-page ViewPager2 export flow. Page 0 shows batch selection for the farm id
 * read from PreferenceUtils when the page is created, and page 1 shows the export completion page.
 */
package com.renlavan.batchmanager.ui.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.fragments.export.ExportComplete
import com.renlavan.batchmanager.fragments.export.SelectBatchFragment

class ExportViewPagerAdapter(fragmentActivity: FragmentActivity) : FragmentStateAdapter(fragmentActivity) {

    override fun getItemCount(): Int {
        // Must match the positions handled below; any other position falls back to the selection
        // page.
        return 2
    }

    override fun createFragment(position: Int): Fragment {
        return when (position) {
            0 -> SelectBatchFragment.newInstance(PreferenceUtils.getFarmId())
            1 -> ExportComplete.newInstance()
            else -> SelectBatchFragment.newInstance(PreferenceUtils.getFarmId())
        }
    }
}
