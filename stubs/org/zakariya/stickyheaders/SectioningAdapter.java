// Stand-in for StickyHeaders' SectioningAdapter (org.zakariya.stickyheaders), which no registry here
// serves: a RecyclerView.Adapter that lays out sections, each an optional header row followed by its
// item rows, and maps adapter positions to (section, item) and back.
package org.zakariya.stickyheaders;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public abstract class SectioningAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    /** The only header and item type there is: no subclass asks for more than one. */
    private static final int USER_TYPE = 0;

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    /** Stands where a pinned header was taken out of the list; headers here are never taken out. */
    public static class GhostHeaderViewHolder extends RecyclerView.ViewHolder {
        public GhostHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /** Adapter position of each section's first row, built from the counts on first use. */
    private int[] sectionStarts;
    private boolean[] sectionHeaders;
    private int rowCount;

    protected SectioningAdapter() {
        // Any data-set change (notifyDataSetChanged, notifyAllSectionsDataSetChanged) may change
        // the sections, so the position index is rebuilt on next use.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                sectionStarts = null;
            }
        });
    }

    public abstract int getNumberOfSections();

    public abstract int getNumberOfItemsInSection(int sectionIndex);

    public abstract boolean doesSectionHaveHeader(int sectionIndex);

    public abstract HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerType);

    public abstract ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemType);

    public abstract GhostHeaderViewHolder onCreateGhostHeaderViewHolder(ViewGroup parent);

    public abstract void onBindHeaderViewHolder(HeaderViewHolder viewHolder, int sectionIndex, int headerType);

    public abstract void onBindItemViewHolder(ItemViewHolder viewHolder, int sectionIndex, int itemIndex, int itemType);

    /** Call when sections or their contents changed: every row is laid out and bound again. */
    public void notifyAllSectionsDataSetChanged() {
        notifyDataSetChanged();
    }

    /** The adapter position of the section's header row, or NO_POSITION if it has no header. */
    public int getAdapterPositionForSectionHeader(int sectionIndex) {
        index();
        return sectionHeaders[sectionIndex] ? sectionStarts[sectionIndex] : RecyclerView.NO_POSITION;
    }

    private void index() {
        if (sectionStarts != null) return;
        int sections = getNumberOfSections();
        int[] starts = new int[sections];
        boolean[] headers = new boolean[sections];
        int position = 0;
        for (int s = 0; s < sections; s++) {
            starts[s] = position;
            headers[s] = doesSectionHaveHeader(s);
            position += (headers[s] ? 1 : 0) + getNumberOfItemsInSection(s);
        }
        sectionHeaders = headers;
        rowCount = position;
        sectionStarts = starts;
    }

    /** The section holding the adapter position: the last whose first row is at or before it. */
    private int sectionForPosition(int position) {
        index();
        if (position < 0 || position >= rowCount) {
            throw new IndexOutOfBoundsException("position " + position + " of " + rowCount);
        }
        int low = 0, high = sectionStarts.length - 1;
        while (low < high) {
            int mid = (low + high + 1) >>> 1;
            if (sectionStarts[mid] <= position) low = mid;
            else high = mid - 1;
        }
        return low;
    }

    @Override
    public int getItemCount() {
        index();
        return rowCount;
    }

    @Override
    public int getItemViewType(int position) {
        int section = sectionForPosition(position);
        return sectionHeaders[section] && sectionStarts[section] == position ? TYPE_HEADER : TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return viewType == TYPE_HEADER
                ? onCreateHeaderViewHolder(parent, USER_TYPE)
                : onCreateItemViewHolder(parent, USER_TYPE);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int section = sectionForPosition(position);
        int row = position - sectionStarts[section];
        if (sectionHeaders[section]) {
            if (row == 0) {
                onBindHeaderViewHolder((HeaderViewHolder) holder, section, USER_TYPE);
                return;
            }
            row--;
        }
        onBindItemViewHolder((ItemViewHolder) holder, section, row, USER_TYPE);
    }
}
