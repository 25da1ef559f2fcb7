// Stand-in for StickyHeaders' StickyHeaderLayoutManager (org.zakariya.stickyheaders), which no
// registry here serves: a vertical list layout for a SectioningAdapter. Headers are laid out as
// ordinary rows and scroll with their sections (they are not pinned at the top).
package org.zakariya.stickyheaders;

import androidx.recyclerview.widget.LinearLayoutManager;

public class StickyHeaderLayoutManager extends LinearLayoutManager {

    public StickyHeaderLayoutManager() {
        // LinearLayoutManager takes a context but does not use it.
        super(null, VERTICAL, false);
    }
}
