package com.renlavan.batchmanager.ui

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Asks for the next page when the list is scrolled to within a few rows of its end. The first
 * request waits for the first page to arrive, and each later one for the list to grow or the user
 * to scroll on.
 */
abstract class EndlessRecyclerViewScrollListener(private val layoutManager: LinearLayoutManager) :
        RecyclerView.OnScrollListener() {

    private var page = 0
    private var lastItemCount = 0
    private var loading = true

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val itemCount = layoutManager.itemCount

        // A grown list ends the wait, and so does the user scrolling on after a page that added
        // nothing, so the next request can find the end.
        if (loading && (itemCount > lastItemCount || dy > 0)) {
            loading = false
        }
        lastItemCount = itemCount

        if (!loading && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= itemCount) {
            loading = true
            page++
            onLoadMore(page, itemCount, recyclerView)
        }
    }

    abstract fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView)

    companion object {
        private const val VISIBLE_THRESHOLD = 5
    }
}
